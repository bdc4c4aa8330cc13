/*
 * Drives one whole CameraPreview session under Robolectric and prints each outcome instead of
 * asserting it. The session starts on the back camera, takes a frame, switches to the front
 * camera, then tries zoom, focus and torch before pausing. The shadow camera registry, the shared
 * PlatformCamera and the view's plugin list are read back after each step. The order matters,
 * because the later steps use preview.camera, which the surface calls open.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * The example: an app shows the camera preview in an Activity, with one plugin that reports the
 * frames it gets. Robolectric plays the host: two cameras, the surface callbacks and the frames.
 * Run it with: mvn -q test -Dtest=CameraPreviewExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewExample {

    @Test
    public void run() {
        // The host's part: a back and a front camera.
        ShadowCamera.clearCameraInfo();
        // Id 0 is the back camera and id 1 the front one; clearing first leaves exactly these two
        // in the static registry.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }

        // The app's part.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArchitectView architectView = new ArchitectView(activity);
        architectView.registerPlugin(frame -> System.out.println("plugin got a frame of "
                + frame.getSize().getWidth() + "x" + frame.getSize().getHeight() + ", " + frame.getData().length + " bytes"));
        PlatformCamera platformCamera = new PlatformCamera();
        // 600x450 is the ideal preview size; false keeps core rendering off, so configurePreview
        // draws onto the surface holder.
        CameraPreview preview = new CameraPreview(architectView, activity, 600, 450, false);
        // Set before the surface calls so that start-up can hand this object the preview size and
        // field of view printed below.
        preview.setPlatformCamera(platformCamera);
        architectView.addView(preview);
        activity.setContentView(architectView);

        // The host creates the surface.
        preview.surfaceCreated(preview.surfaceHolder);
        // surfaceChanged with the ideal 600x450 size is the step after which isStarted reports
        // true and camera 0 is open.
        preview.surfaceChanged(preview.surfaceHolder, 0, 600, 450);
        System.out.println("cameras: " + Arrays.toString(preview.getAvailableCameraPositions()));
        System.out.println("started: " + preview.isStarted() + ", camera " + ShadowCamera.getLastOpenedCameraId()
                + " (" + architectView.getCurrentCamera() + "), preview size " + platformCamera.previewWidth + "x"
                + platformCamera.previewHeight + ", field of view " + platformCamera.horizontalFieldOfView);
        // The first frame goes to the engine, which counts it, and to the plugin, which prints its
        // size and byte count.
        frame(preview);

        // Releases the back camera and opens id 1; the current position becomes FRONT.
        preview.setCameraPosition(StartupConfiguration.CameraPosition.FRONT);
        // The frame from the front camera is what sets the mirrored flag printed next.
        frame(preview);
        System.out.println("switched: camera " + ShadowCamera.getLastOpenedCameraId() + " (" + architectView.getCurrentCamera()
                + "), mirrored " + architectView.isCameraMirrored() + ", engine got " + platformCamera.frameCount + " frames");

        // This is the preview's live parameter object, so the values set on it below are what the
        // zoom calls read.
        Camera.Parameters params = preview.getCameraParameter();
        params.set("zoom-supported", "true");
        // Ratios are hundredths, so 100,200,400 mean levels 1, 2 and 4 and the maximum printed is
        // 4; the request of 1.8 lies between 1 and 2.
        params.set("zoom-ratios", "100,200,400");
        params.set("zoom", "0");
        preview.setZoomLevel(1.8f);
        System.out.println("zoom: " + preview.getZoomLevel() + " of " + preview.getMaxZoomLevel());

        // The supported modes are seeded on the shadow of these same live parameters before the
        // focus and flash calls, which skip modes that are not offered.
        ShadowCamera.ShadowParameters shadowParams = Shadow.extract(params);
        shadowParams.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        shadowParams.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // CONTINUOUS is offered here only because continuous-video is among the supported modes.
        preview.setFocusMode(ArchitectView.CameraFocusMode.CONTINUOUS);
        preview.setFlashEnabled(true);
        System.out.println("focus: " + preview.getFocusMode() + " of " + Arrays.toString(preview.getAvailableCameraFocusModes())
                + ", flash mode " + preview.getCameraParameter().getFlashMode());

        // The shadow is taken before onPause so the released camera can still be checked
        // afterwards, since stop sets preview.camera to null.
        ShadowCamera camera = Shadow.extract(preview.camera);
        preview.onPause();
        System.out.println("paused: started " + preview.isStarted() + ", camera released " + camera.isReleased());
    }

    /**
     * get(0) throws when the current camera has no added buffer, so this works only after the
     * preview is configured.
     */
    private static void frame(CameraPreview preview) {
        ShadowCamera camera = Shadow.extract(preview.camera);
        camera.invokePreviewCallback(camera.getAddedCallbackBuffers().get(0));
    }
}
