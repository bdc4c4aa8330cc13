/*
 * Gives CameraPreviewBase a fixed ideal preview size and the core-rendering flag, and implements
 * starting and stopping the Android camera preview. configurePreview applies the caller's
 * parameters plus the chosen preview size in NV21. It attaches the surface only when core
 * rendering is off, registers one reusable callback buffer and starts the preview. stop detaches
 * the callback and releases the camera.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

public class CameraPreview extends CameraPreviewBase {

    private final int idealWidth;
    private final int idealHeight;
    private final boolean coreRenderingEnabled;

    public CameraPreview(ArchitectView architectView, Context context, int idealWidth, int idealHeight, boolean coreRenderingEnabled) {
        super(architectView, context);
        this.idealWidth = idealWidth;
        this.idealHeight = idealHeight;
        this.coreRenderingEnabled = coreRenderingEnabled;
        setupSurface(context);
    }

    @Override
    protected int getIdealHeight() {
        return idealHeight;
    }

    @Override
    protected int getIdealWidth() {
        return idealWidth;
    }

    @Override
    protected boolean isCoreRenderingEnabled() {
        return coreRenderingEnabled;
    }

    @Override
    protected void configurePreview() throws IOException {
        final Camera.Parameters params = camera.getParameters();
        setCameraParams(params);
        // previewSize is read here but not set, so it must already be chosen when this runs.
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
        if (!isCoreRenderingEnabled()) {
            camera.setPreviewDisplay(surfaceHolder);
        }
        // NV21 uses 12 bits per pixel, so a 640x480 preview gets 640*480*12/8 = 460800 bytes, the
        // length the tests expect.
        camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        // With a buffered callback the camera fills only buffers that were added, so this one
        // buffer has to be added back after each frame or frames stop arriving.
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
        previewing = true;
        state = PlatformService.State.STARTED;
        applyParameters(params);
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The callback is cleared before stopPreview and release, so no frame is delivered for
            // a released camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            // Nulling camera makes a repeated stop skip the camera calls while still resetting
            // both flags.
            camera = null;
        }
        previewing = false;
        state = PlatformService.State.STOPPED;
    }
}
