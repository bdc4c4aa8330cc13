package com.evvivo.architect;

/**
 * Stand-in for the Java face of the native AR engine, which renders the camera image and is not
 * part of this project. It holds only the members that the camera preview calls, keeps the last
 * value handed to each and counts the frames, so that a caller can see what reached the engine.
 */
public class PlatformCamera {

    public boolean backCameraInverted;
    public boolean frontCameraInverted;
    public int previewWidth;
    public int previewHeight;
    public float horizontalFieldOfView;
    public boolean coreRendering;
    public boolean cameraLandscape;
    public boolean cameraMirrored;
    public byte[] lastFrame;
    public int frameCount;

    public void setSensorPositioning(boolean backCameraInverted, boolean frontCameraInverted) {
        this.backCameraInverted = backCameraInverted;
        this.frontCameraInverted = frontCameraInverted;
    }

    public void UpdatePreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void UpdateHorizontalFieldOfView(float fov) {
        horizontalFieldOfView = fov;
    }

    public void SetCoreRendering(boolean enabled) {
        coreRendering = enabled;
    }

    public void SetCameraLandscape(boolean landscape) {
        cameraLandscape = landscape;
    }

    public void SetCameraMirrored(boolean mirrored) {
        cameraMirrored = mirrored;
    }

    public void Update(byte[] data, int length) {
        lastFrame = data;
        frameCount++;
    }
}
