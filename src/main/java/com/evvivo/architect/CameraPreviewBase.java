/*
 * Hosts an Android camera preview inside a FrameLayout and feeds each preview frame to a platform
 * camera object and to the view's registered plugins. Surface callbacks drive startup:
 * surfaceCreated marks the surface available and calls startCameraIfReady, which takes a camera
 * from getCamera and hands it to the subclass's configurePreview. applyParameters and
 * restartCamera push preview size, field of view, orientation and mirroring into the platform
 * camera; after a restart, mirroring is deferred to the next preview frame through a flag. The
 * zoom, focus and flash setters read, change and write back the open camera's Camera.Parameters,
 * and do nothing while no camera is open.
 */
package com.evvivo.architect;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.plugin.Frame;
import com.evvivo.architect.plugin.FrameSize;
import com.evvivo.architect.plugin.Plugin;
import com.evvivo.tools.services.CameraService;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the ideal preview dimensions, whether core rendering is on, and the preview
 * configuration that runs after a camera is opened.
 */
public abstract class CameraPreviewBase extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback, CameraService {

    protected static final String TAG = CameraPreviewBase.class.getSimpleName();

    /**
     * Set by restartCamera once a preview size and platform camera are known; the next
     * onPreviewFrame applies front-camera mirroring to both the platform camera and the view, then
     * clears it.
     */
    private boolean mirroringPending;

    protected final ArchitectView architectView;
    protected SurfaceHolder surfaceHolder;
    protected Camera camera = null;
    /**
     * Camera handed in through setPreviewCamera; getCamera prefers it over opening one,
     * startCameraIfReady clears it once taken, and restartCamera clears it before reopening.
     */
    protected Camera pendingCamera;

    protected PlatformService.State state = PlatformService.State.STOPPED;
    private StartupConfiguration.CameraPosition cameraPosition = StartupConfiguration.CameraPosition.BACK;

    /**
     * surfaceReady is set by surfaceChanged; surfaceAvailable is true from surfaceCreated until
     * surfaceDestroyed and gates startCameraIfReady.
     */
    protected boolean surfaceReady;
    protected boolean previewing;
    protected boolean surfaceAvailable;
    protected Camera.Size previewSize;
    protected List<Camera.Size> supportedPreviewSizes;

    protected SurfaceView surfaceView;
    protected PlatformCamera platformCamera;


    public CameraPreviewBase(ArchitectView architectView, Context context) {
        super(context);
        this.architectView = architectView;
    }

    protected abstract int getIdealHeight();
    protected abstract int getIdealWidth();
    protected abstract boolean isCoreRenderingEnabled();
    protected abstract void configurePreview() throws IOException;

    /**
     * With core rendering enabled the SurfaceView is still created and its holder still reports to
     * this class, but it is not added to the layout, and startCameraIfReady does not attach it as
     * the preview display.
     */
    protected void setupSurface(Context context) {
        surfaceView = new SurfaceView(context);
        if (!isCoreRenderingEnabled()) {
            addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Camera preview on older Android versions needs push buffers; newer versions ignore this
        // setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Any back camera reporting 270 degrees or front camera reporting 90 degrees marks that facing
     * as inverted, so one match among several same-facing cameras is enough. platformCamera must
     * be non-null here; applyParameters checks that before calling.
     */
    private void configureSensorPositioning() {
        boolean backCameraInverted = false;
        boolean frontCameraInverted = false;

        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraInfo.orientation == 270 ) {
                backCameraInverted = true;
            }
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraInfo.orientation == 90 ) {
                frontCameraInverted = true;
            }
        }

        platformCamera.setSensorPositioning(backCameraInverted, frontCameraInverted);
    }

    /**
     * Chooses the supported preview size nearest the subclass's ideal size. Null params leave
     * previewSize unchanged; a null size list makes it null.
     */
    @Override
    public void setCameraParams(final Camera.Parameters params) {
        if (params != null) {
            int w = getIdealWidth();
            int h = getIdealHeight();
            supportedPreviewSizes = params.getSupportedPreviewSizes();
            previewSize = findBestPreviewSize(supportedPreviewSizes, w, h);
        }
    }

    /**
     * Acts only on a change. The view gets the position before the restart, and openCamera picks
     * the device from the view's current camera.
     */
    public void setCameraPosition(StartupConfiguration.CameraPosition position ) {
        if( position != this.cameraPosition ) {
            this.cameraPosition = position;
            architectView.setCameraPositionSimple(position);
            restartCamera();
        }
    }

    public StartupConfiguration.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public void setPlatformCamera(PlatformCamera platformCamera) {
        this.platformCamera = platformCamera;
    }

    /**
     * Torch is applied only when the camera reports a flash mode and lists torch as supported;
     * otherwise the call is ignored.
     */
    @Override
    public void setFlashEnabled(boolean enabled) {
        if (camera != null) {
            final Camera.Parameters params = camera.getParameters();
            // Check if Camera supports Flash
            if (params.getFlashMode() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        }
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        if (camera != null) {
            final Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                final List<Integer> zoomRatios = params.getZoomRatios();

                // Zoom ratios are in hundredths (100 means 1x). Each delta is the larger of
                // ratio/target and target/ratio, so it is at least 1 and equals 1 on an exact
                // match. Example: target 2 with ratios 100, 150, 200, 300 gives 2, 1.33, 1, 1.5,
                // so index 2 wins. Index 0 is the starting choice, and another ratio replaces it
                // only if its delta is below zoomLevel.
                float closestDelta = zoomLevel;
                int zoomIdx = 0;
                for (int i = 0; i < zoomRatios.size(); i++) {
                    final float delta = Math.max(zoomRatios.get(i) / zoomLevel / 100f, (zoomLevel // compare in upper range
                                                                                            * 100f) / zoomRatios.get(i)); // compare in lower range

                    if (delta < closestDelta) {
                        closestDelta = delta;
                        zoomIdx = i;
                    }
                }
                params.setZoom(zoomIdx);
                camera.setParameters(params);
            }
        }
    }

    /**
     * pendingCamera is cleared before reopening, so getCamera opens a device through openCamera.
     * If no camera is open on entry, none is opened, but the platform camera is still updated.
     */
    @Override
    public void restartCamera() {
        if (camera != null) {
            // The callback is removed first so that no more frames reach onPreviewFrame for a
            // camera that is about to be released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            previewing = false;
            pendingCamera = null;
            camera.release();

            try {
                camera = getCamera();
                configurePreview();
            } catch (final Exception e) {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                Log.e(TAG, "Exception on setting up Camera", e);
            }
        }

        if (previewSize != null && platformCamera != null) {
            platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
            platformCamera.SetCoreRendering(isCoreRenderingEnabled());
            platformCamera.SetCameraLandscape(OrientationUtil.isLandscape(getContext()));
            mirroringPending = true;
        }
    }

    @Override
    public Camera.Parameters getCameraParameter() {
        return camera.getParameters();
    }

    /**
     * Lifecycle Resume/Pause is automatically done via Surface View listeners
     */
    @Override
    public void onResume() {
    }

    /**
     * stop() runs only if started. surfaceAvailable is set true here, so a later
     * startCameraIfReady can open a camera without waiting for surfaceCreated.
     */
    @Override
    public void onPause() {
        if (isStarted()) {
            stop();
        }

        previewing = false;
        surfaceReady = false;
        surfaceAvailable = true;
    }

    @Override
    public boolean isStarted() {
        return this.state == PlatformService.State.STARTED;
    }

    @Override
    public String getName() {
        return "camera";
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addViewToLayout(View view) {
        addView(view);
    }

    @Override
    public void setPreviewCamera(Camera camera) {
        pendingCamera = camera;
    }

    /**
     * Requires previewSize, platformCamera and non-null parameters, and parameters must be a
     * Camera.Parameters, otherwise the cast throws. Mirroring is applied at once here, unlike in
     * restartCamera. Returns false without touching anything when a precondition fails.
     */
    @Override
    public boolean applyParameters(Object parameters) {
        if (previewSize != null && platformCamera != null && parameters != null) {
            platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
            Camera.Parameters params = (Camera.Parameters) parameters;
            platformCamera.UpdateHorizontalFieldOfView(calculateFov(params));
            platformCamera.SetCoreRendering(isCoreRenderingEnabled());
            platformCamera.SetCameraLandscape(OrientationUtil.isLandscape(getContext()));
            platformCamera.SetCameraMirrored(architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
            configureSensorPositioning();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the horizontal field of view in degrees, or 54 if the angles cannot be read or are
     * out of range.
     */
    private float calculateFov(Camera.Parameters params) {
        float hFoV = 0;

        boolean useParams = false;
        if (params != null ) {
            try {
                // Both getters are called only to probe them; a NullPointerException from either
                // sends the method to the default.
                params.getHorizontalViewAngle();
                params.getVerticalViewAngle();
                useParams = true;
            } catch ( NullPointerException e ) {
                useParams = false;
            }
        }

        if ( useParams == true ) {
            float measuredHFoV;
            try {
                hFoV = params.getHorizontalViewAngle();
                Log.d(TAG, "calculateFov: params.getHorizontalViewAngle() " + hFoV);
                measuredHFoV = hFoV;

                if ( params.isZoomSupported() ) {

                    /*
                     * calculate the hFoV' = 2*arctan(tan(hFoV/2) * zoomFactor/100)
                     * hFoV angles need to be converted to radians
                     */
                    float zoomFactor = 100;

                    hFoV = (float) Math.toDegrees(2*Math.atan(Math.tan(Math.toRadians(hFoV)/2) * zoomFactor/100));
                }
            } catch ( Exception e ) {
                Log.d("Gameplay3dView", "Error getting FoV angles");
                measuredHFoV = hFoV;
                hFoV  = -1;
            }


            // An exception sets hFoV to -1, which fails this test. A measured angle outside 1 to
            // 179, such as 0, also falls back to the default.
            useParams = hFoV != -1 && measuredHFoV >= 1 && measuredHFoV <= 179;
        }

        /*
         * if parsing the params was not successful use default FoV but still pass to the sdk
         */
        if ( useParams == false ) {
            hFoV = 54.0f;
        }

        Log.d(TAG, "calculateFov: "+hFoV);

        return hFoV;
    }

    /**
     * CONTINUOUS maps to continuous-video focus; ONCE and any other mode map to auto. ONCE clears
     * focus areas when the device supports them and starts one autofocus cycle. CONTINUOUS cancels
     * any autofocus in progress. A mode the device does not list is ignored, and errors are
     * logged.
     */
    @Override
    public void setFocusMode(ArchitectView.CameraFocusMode mode) {
        if (camera != null) {
            final Camera.Parameters params = camera.getParameters();

            String focusValue = Camera.Parameters.FOCUS_MODE_AUTO;
            if (mode == ArchitectView.CameraFocusMode.ONCE) {
                focusValue = Camera.Parameters.FOCUS_MODE_AUTO;
            } else if (mode == ArchitectView.CameraFocusMode.CONTINUOUS) {
                focusValue = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }

            if (params.getSupportedFocusModes().contains(focusValue)) {
                try {
                    params.setFocusMode(focusValue);
                    if (mode == ArchitectView.CameraFocusMode.ONCE) {
                        if (params.getMaxNumFocusAreas() > 0) {
                            params.setFocusAreas(null);
                        }

                        camera.setParameters(params);
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Log.i(TAG, "Autofocus Ok");
                            }
                        });
                    } else {
                        camera.setParameters(params);
                        camera.cancelAutoFocus();
                    }
                } catch (final Exception e) {
                    Log.w(TAG, "Could not set focus mode", e);
                }
            }
        }
    }

    /**
     * An exact match returns at once. Otherwise the size with the smallest sum of width and height
     * differences wins, and the earlier size keeps ties. Example: for 1280x720, 1920x1080 scores
     * 640+360=1000 and 1024x768 scores 256+48=304, so 1024x768 is chosen. A null or empty list
     * gives null.
     */
    protected static Camera.Size findBestPreviewSize(List<Camera.Size> sizes, final int w, final int h) {
        Camera.Size best = null;
        if (sizes != null) {
            for (final Camera.Size s : sizes) {
                if (s.width == w && s.height == h) {
                    return s;
                }
                if (best == null) {
                    best = s;
                } else {
                    final int currentScore = Math.abs(s.width - w) + Math.abs(s.height - h);
                    final int bestScore = Math.abs(best.width - w) + Math.abs(best.height - h);
                    if (currentScore < bestScore) {
                        best = s;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Any mode other than auto, including fixed or infinity, is reported as CONTINUOUS. Without a
     * camera the result is ONCE.
     */
    @Override
    public ArchitectView.CameraFocusMode getFocusMode() {
        if (camera != null) {
            String focusMode = camera.getParameters().getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                return ArchitectView.CameraFocusMode.ONCE;
            } else {
                return ArchitectView.CameraFocusMode.CONTINUOUS;
            }
        }
        return ArchitectView.CameraFocusMode.ONCE;
    }

    @Override
    public float getZoomLevel() {
        float level = 1f;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // getZoom is an index into the ratio list, so a ratio of 150 gives 1.5.
            level = params.getZoomRatios().get(params.getZoom()) / 100f;
        }
        return level;
    }

    /**
     * The largest zoom ratio divided by 100, never below 1, which is also the result without a
     * camera.
     */
    @Override
    public float getMaxZoomLevel() {
        float maxZoom = 1f;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            for (final Integer zoom : params.getZoomRatios()) {
                if (zoom / 100f > maxZoom) {
                    maxZoom = zoom / 100f;
                }
            }
        }
        return maxZoom;
    }

    /**
     * Lists at most the two focus mode names the device supports, in the order ONCE, CONTINUOUS.
     */
    @Override
    public String[] getAvailableCameraFocusModes() {
        List<String> names = new ArrayList<>(2);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                names.add(ArchitectView.CameraFocusMode.ONCE.name());
            }
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                names.add(ArchitectView.CameraFocusMode.CONTINUOUS.name());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Adds one name per camera in index order, so two back cameras produce BACK twice. Cameras
     * facing neither way add nothing.
     */
    @Override
    public String[] getAvailableCameraPositions() {
        List<String> names = new ArrayList<>(2);
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                names.add(StartupConfiguration.CameraPosition.BACK.name());
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                names.add(StartupConfiguration.CameraPosition.FRONT.name());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * A failure to attach the preview display is only logged; the surface is still marked
     * available and startup is still attempted.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (final IOException e) {
            Log.e(TAG, "can't start preview display", e);
            e.printStackTrace();
        }
        surfaceAvailable = true;
        startCameraIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
    }

    /**
     * Returns the externally supplied camera if there is one, otherwise opens a device.
     */
    protected Camera getCamera() {
        return pendingCamera != null ? pendingCamera : openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
    }

    /**
     * Runs only while the surface is available and no camera is open. pendingCamera is cleared so
     * an external camera is used once. On failure the camera is released and nulled, so a later
     * call retries.
     */
    @Override
    public void startCameraIfReady() {
        if (surfaceAvailable && camera == null) {
            try {
                camera = getCamera();
                pendingCamera = null;
                if (!isCoreRenderingEnabled()) {
                    camera.setPreviewDisplay(surfaceHolder);
                }
                configurePreview();
            } catch (final Exception e) {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                Log.e(TAG, "Exception on setting up Camera", e);
            }
        }
    }

    /**
     * Plugins each get a new Frame wrapping the same byte array, and previewSize must be set while
     * plugins are registered. The array then goes back to the camera's buffer queue, so later
     * frames can overwrite it.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (platformCamera != null) {
            if (mirroringPending) {
                platformCamera.SetCameraMirrored(architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
                architectView.setCameraMirroring(architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
                mirroringPending = false;
            }
            platformCamera.Update(data, data.length);

            for(final Plugin plugin : architectView.getRegisteredPlugins()) {
                plugin.cameraFrameAvailable(new Frame(data, new FrameSize(previewSize.width, previewSize.height)));
            }
        }

        this.camera.addCallbackBuffer(data);
    }

    /**
     * Uses index 0 for DEFAULT or when there is at most one camera; otherwise takes the first
     * camera with the wanted facing, or index 0 if none has it. The view's position is then set
     * from the chosen camera's actual facing, so DEFAULT becomes FRONT or BACK. Both callers catch
     * exceptions from Camera.open.
     */
    Camera openCamera() {

        int camIdx = 0;
        StartupConfiguration.CameraPosition position = architectView.getCurrentCamera();
        int cameraCount = Camera.getNumberOfCameras();
        if (position != StartupConfiguration.CameraPosition.DEFAULT && cameraCount > 1) {
            int facing = (position == StartupConfiguration.CameraPosition.BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;

            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    camIdx = i;
                    break;
                }
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camIdx, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            architectView.setCameraPositionSimple(StartupConfiguration.CameraPosition.FRONT);
        } else {
            architectView.setCameraPositionSimple(StartupConfiguration.CameraPosition.BACK);
        }

        return Camera.open(camIdx);
    }
}
