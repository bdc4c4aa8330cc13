/*
 * Tests CameraPreview under Robolectric with a simulated back camera 0 and front camera 1. Each
 * test gets an ArchitectView whose plugin collects frames and a 640x480 preview with core
 * rendering off, wired to a PlatformCamera that records what it is handed. start runs the surface
 * callbacks that open the camera. shadowCamera reads whichever camera the preview holds at that
 * moment. The tests cover the lifecycle, camera switching, frame delivery, zoom, focus, torch,
 * overlays, preview size choice, the field-of-view fallback and modes the camera does not offer.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.plugin.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /**
     * Filled by the registered plugin with one entry per delivered frame, in delivery order.
     */
    private final List<Frame> frames = new ArrayList<>();
    /**
     * JUnit 4 builds a new test instance for each test, so this object and its frame count start
     * fresh every time.
     */
    private final PlatformCamera platformCamera = new PlatformCamera();
    private ArchitectView architectView;
    private CameraPreview preview;

    @Before
    public void setUp() {
        // Camera info lives in static shadow state, so it is cleared before the two cameras are
        // added.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        architectView = new ArchitectView(activity);
        architectView.registerPlugin(frames::add);
        preview = new CameraPreview(architectView, activity, 640, 480, false);
        preview.setPlatformCamera(platformCamera);
        architectView.addView(preview);
        activity.setContentView(architectView);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void start() {
        preview.surfaceCreated(preview.surfaceHolder);
        // Passes the same 640x480 as the ideal size, so the expected preview size is exactly
        // 640x480.
        preview.surfaceChanged(preview.surfaceHolder, 0, 640, 480);
    }

    private ShadowCamera shadowCamera() {
        // Reads preview.camera at call time: after a switch or restart it returns the new camera's
        // shadow, while a result kept earlier still points at the old camera.
        return Shadow.extract(preview.camera);
    }

    @Test
    public void startsAndStopsThePreview() {
        start();
        assertTrue(preview.isStarted());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowCamera().isPreviewing());
        assertSame(preview.surfaceHolder, shadowCamera().getPreviewDisplay());
        // NV21 is 12 bits per pixel: 640*480*3/2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, shadowCamera().getAddedCallbackBuffers().get(0).length);
        assertEquals(640, platformCamera.previewWidth);
        assertEquals(480, platformCamera.previewHeight);
        // 54 degrees is also the fallback asserted in fieldOfViewFallsBackForAnAngleOutOfRange;
        // here no view angle has been set by the test.
        assertEquals(54f, platformCamera.horizontalFieldOfView, 0f);
        assertFalse(platformCamera.cameraMirrored);

        // Kept before pausing, because after the restart shadowCamera returns a different camera.
        ShadowCamera first = shadowCamera();
        preview.onPause();
        assertFalse(preview.isStarted());
        assertTrue(first.isReleased());

        // Restarts without new surface callbacks; the camera shadowCamera now returns is open, not
        // the released one.
        preview.startCameraIfReady();
        assertTrue(preview.isStarted());
        assertFalse(shadowCamera().isReleased());
    }

    @Test
    public void switchesToTheFrontCamera() {
        start();
        // Positions come back as the enum names BACK and FRONT for the two cameras.
        assertArrayEquals(new String[]{"BACK", "FRONT"}, preview.getAvailableCameraPositions());
        ShadowCamera back = shadowCamera();

        // The switch releases the back camera, opens id 1, records FRONT on the view and
        // reattaches the same surface holder.
        preview.setCameraPosition(StartupConfiguration.CameraPosition.FRONT);
        assertTrue(back.isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(StartupConfiguration.CameraPosition.FRONT, architectView.getCurrentCamera());
        assertSame(preview.surfaceHolder, shadowCamera().getPreviewDisplay());

        // Reset so the assertions prove that a frame from the front camera sets mirroring, not
        // start-up.
        platformCamera.cameraMirrored = false;
        shadowCamera().invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(platformCamera.cameraMirrored);
        assertTrue(architectView.isCameraMirrored());
    }

    @Test
    public void handsFramesToTheEngineAndPlugins() {
        start();
        byte[] data = new byte[640 * 480 * 3 / 2];
        // One callback carries this array; assertSame and contains then check that the engine, the
        // plugin frame and the added buffers all hold this very array.
        shadowCamera().invokePreviewCallback(data);

        assertEquals(1, platformCamera.frameCount);
        assertSame(data, platformCamera.lastFrame);
        assertEquals(1, frames.size());
        assertSame(data, frames.get(0).getData());
        assertEquals(640, frames.get(0).getSize().getWidth());
        assertEquals(480, frames.get(0).getSize().getHeight());
        // The delivered buffer is added back so the camera can fill it for the next frame.
        assertTrue(shadowCamera().getAddedCallbackBuffers().contains(data));
    }

    @Test
    public void zoomsToTheNearestRatio() {
        start();
        Camera.Parameters params = preview.getCameraParameter();
        params.set("zoom-supported", "true");
        // Ratios are hundredths, meaning levels 1, 1.5, 2 and 3, so the maximum is 3.
        params.set("zoom-ratios", "100,150,200,300");
        params.set("zoom", "0");

        // 2.2 is 0.2 from 2 and 0.8 from 3, so 2 is expected.
        preview.setZoomLevel(2.2f);
        assertEquals(2f, preview.getZoomLevel(), 0f);
        assertEquals(3f, preview.getMaxZoomLevel(), 0f);
        // 0.5 is below every ratio, so the lowest level, 1, is expected.
        preview.setZoomLevel(0.5f);
        assertEquals(1f, preview.getZoomLevel(), 0f);
    }

    @Test
    public void focusesOnceOrContinuously() {
        start();
        // The shadow of the live parameters is seeded, so the preview sees these supported modes.
        ShadowCamera.ShadowParameters params = Shadow.extract(preview.getCameraParameter());
        params.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // auto yields ONCE and continuous-video yields CONTINUOUS, in that order.
        assertArrayEquals(new String[]{"ONCE", "CONTINUOUS"}, preview.getAvailableCameraFocusModes());

        preview.setFocusMode(ArchitectView.CameraFocusMode.ONCE);
        // ONCE issues a one-shot autofocus request on the camera.
        assertTrue(shadowCamera().hasRequestedAutoFocus());
        assertEquals(ArchitectView.CameraFocusMode.ONCE, preview.getFocusMode());

        preview.setFocusMode(ArchitectView.CameraFocusMode.CONTINUOUS);
        // After CONTINUOUS no one-shot autofocus request is left pending.
        assertFalse(shadowCamera().hasRequestedAutoFocus());
        assertEquals(ArchitectView.CameraFocusMode.CONTINUOUS, preview.getFocusMode());
    }

    @Test
    public void switchesTheTorch() {
        start();
        ShadowCamera.ShadowParameters params = Shadow.extract(preview.getCameraParameter());
        // Both modes are offered, so true is expected to give torch and false to give off.
        params.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);

        preview.setFlashEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.getCameraParameter().getFlashMode());
        preview.setFlashEnabled(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCameraParameter().getFlashMode());
    }

    @Test
    public void putsOverlaysOverThePreview() {
        start();
        View overlay = new View(preview.getContext());
        // The overlay becomes a child of the preview, which is also the view the service reports.
        preview.addViewToLayout(overlay);

        assertSame(preview, overlay.getParent());
        assertSame(preview, preview.getView());
        assertEquals("camera", preview.getName());
        // The preview size can also be read back through the live parameters.
        assertEquals(640, preview.getCameraParameter().getPreviewSize().width);
    }

    @Test
    public void picksTheNearestPreviewSize() {
        // Only needed to build Camera.Size values, since Size is an inner class of Camera.
        Camera camera = Camera.open(0);
        Camera.Size exact = camera.new Size(1280, 720);
        Camera.Size near = camera.new Size(1280, 768);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1024, 768), near, exact);

        assertSame(exact, CameraPreviewBase.findBestPreviewSize(sizes, 1280, 720));
        // Without the exact size, 1280x768 is expected over 1024x768: it differs from 1280x720
        // only in height, by 48, while 1024x768 is also 256 narrower.
        assertSame(near, CameraPreviewBase.findBestPreviewSize(sizes.subList(0, 2), 1280, 720));
        // Null and empty lists give null rather than throwing, so a caller must handle having no
        // size.
        assertNull(CameraPreviewBase.findBestPreviewSize(null, 1280, 720));
        assertNull(CameraPreviewBase.findBestPreviewSize(new ArrayList<>(), 1280, 720));
    }

    @Test
    public void fieldOfViewFallsBackForAnAngleOutOfRange() {
        start();
        Camera.Parameters params = preview.getCameraParameter();
        params.set("vertical-view-angle", "45");
        // 62.5 is in range and reaches the engine unchanged.
        params.set("horizontal-view-angle", "62.5");
        preview.applyParameters(params);
        assertEquals(62.5f, platformCamera.horizontalFieldOfView, 0f);

        // 180 is treated as out of range, so the engine gets the 54-degree fallback.
        params.set("horizontal-view-angle", "180");
        preview.applyParameters(params);
        assertEquals(54f, platformCamera.horizontalFieldOfView, 0f);
    }

    @Test
    public void opensTheFirstCameraForDefaultOrAMissingFacing() {
        ShadowCamera.clearCameraInfo();
        // Both cameras face front, so no back camera exists.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The first camera is opened and its facing, FRONT, replaces the DEFAULT the view started
        // with.
        assertEquals(StartupConfiguration.CameraPosition.FRONT, architectView.getCurrentCamera());

        preview.setCameraPosition(StartupConfiguration.CameraPosition.DEFAULT);
        // Neither DEFAULT nor a BACK request with no back camera leads away from camera 0, and
        // FRONT stays recorded.
        preview.setCameraPosition(StartupConfiguration.CameraPosition.BACK);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(StartupConfiguration.CameraPosition.FRONT, architectView.getCurrentCamera());
    }

    @Test
    public void leavesFocusAndTorchThatTheCameraDoesNotOffer() {
        start();
        // No supported modes were seeded, so both calls leave the parameters unchanged.
        preview.setFocusMode(ArchitectView.CameraFocusMode.CONTINUOUS);
        preview.setFlashEnabled(true);

        // Auto focus and auto flash are the values these parameters already held before the two
        // calls.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, preview.getCameraParameter().getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, preview.getCameraParameter().getFlashMode());
        // With only auto focus supported, ONCE is the only mode offered.
        assertArrayEquals(new String[]{"ONCE"}, preview.getAvailableCameraFocusModes());
    }
}
