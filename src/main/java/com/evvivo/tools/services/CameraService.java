/*
 * Declares the camera operations a service offers on top of the lifecycle in PlatformService.
 * These cover hooking up parameters and the rendering engine, flash, zoom as a float level, focus,
 * camera choice and the view that holds the preview. Available focus modes and camera positions
 * are reported as string arrays rather than enums.
 */
package com.evvivo.tools.services;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.PlatformCamera;

public interface CameraService extends PlatformService {

    void setCameraParams(Camera.Parameters params);

    void setPlatformCamera(PlatformCamera platformCamera);

    void setFlashEnabled(boolean enabled);

    void setZoomLevel(float zoomLevel);

    float getZoomLevel();

    float getMaxZoomLevel();

    void restartCamera();

    Camera.Parameters getCameraParameter();

    View getView();

    void addViewToLayout(View view);

    void setPreviewCamera(Camera camera);

    boolean applyParameters(Object parameters);

    void setFocusMode(ArchitectView.CameraFocusMode mode);

    ArchitectView.CameraFocusMode getFocusMode();

    String[] getAvailableCameraFocusModes();

    String[] getAvailableCameraPositions();

    void startCameraIfReady();
}
