/*
 * Holds the state that a camera preview shares with its host view: the frame plugins registered on
 * it, the chosen camera position and whether the image is mirrored. Its setters only store values
 * and never open, restart or read a camera.
 */
package com.evvivo.architect;

import android.content.Context;
import android.widget.FrameLayout;

import com.evvivo.architect.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

public class ArchitectView extends FrameLayout {

    public enum CameraFocusMode {
        ONCE, CONTINUOUS
    }

    /**
     * Plugins are kept in registration order. add does no check, so duplicates and null are
     * accepted.
     */
    private final List<Plugin> registeredPlugins = new ArrayList<>();
    private StartupConfiguration.CameraPosition currentCamera = StartupConfiguration.CameraPosition.DEFAULT;
    private boolean cameraMirrored;

    public ArchitectView(Context context) {
        super(context);
    }

    public void registerPlugin(Plugin plugin) {
        registeredPlugins.add(plugin);
    }

    public List<Plugin> getRegisteredPlugins() {
        // Returns the field itself, so changes a caller makes to this list change the registered
        // set.
        return registeredPlugins;
    }

    public StartupConfiguration.CameraPosition getCurrentCamera() {
        return currentCamera;
    }

    /**
     * Stores the position without restarting the camera.
     */
    public void setCameraPositionSimple(StartupConfiguration.CameraPosition position) {
        currentCamera = position;
    }

    public void setCameraMirroring(boolean mirrored) {
        cameraMirrored = mirrored;
    }

    public boolean isCameraMirrored() {
        return cameraMirrored;
    }
}
