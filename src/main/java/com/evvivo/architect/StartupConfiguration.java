/*
 * Names the camera position a preview can be asked to open.
 */
package com.evvivo.architect;

public class StartupConfiguration {

    public enum CameraPosition {
        DEFAULT, BACK, FRONT
    }
}
