/*
 * Opens the back camera through android.hardware.Camera for a preview with frame callbacks.
 * Builder writes the requested fps and preview size into a fresh instance. start() opens the
 * camera, picks the supported preview size and fps range nearest those requests, sets the display
 * orientation and starts the preview on a SurfaceHolder. The frame callback may be set before or
 * after start. stop() halts the preview while keeping the camera; release() frees it so that
 * start() can open it again. The methods that touch the camera are synchronized on the instance.
 */
package io.dcloud.uniplugin.senseid.common;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The back camera, opened with the supported preview size and fps range nearest the request.
 */
public final class SenseCamera {
    private final Context mContext;
    /**
     * Used when the Builder does not change them: 30 fps at 1280x960.
     */
    private float mRequestedFps = 30.0f;
    private int mRequestedWidth = 1280;
    private int mRequestedHeight = 960;

    private Camera mCamera;
    private int mCameraId;
    private Size mPreviewSize;
    private int mRotationDegrees;
    private Camera.PreviewCallback mPreviewCallback;

    private SenseCamera(Context context) {
        mContext = context;
    }

    /**
     * Opens the camera and starts its preview on the holder.
     *
     * @throws IOException      when the holder can't show the preview
     * @throws RuntimeException when the camera can't be opened or offers no preview size
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // Does nothing while a camera is held, including after stop() without release().
        if (mCamera != null) {
            return;
        }
        // Falls back to id 0 when no camera faces back.
        mCameraId = findBackCamera();
        Camera camera = Camera.open(mCameraId);
        try {
            Camera.Parameters parameters = camera.getParameters();
            // nearestSize throws when the list is empty; the catch below then releases the camera.
            Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            // Null when the camera lists no ranges, and the camera's own range is then kept.
            int[] range = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
            if (range != null) {
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            camera.setParameters(parameters);
            // Kept in the sensor's orientation, not turned for the display.
            mPreviewSize = new Size(size.width, size.height);
            mRotationDegrees = rotationDegrees();
            camera.setDisplayOrientation(mRotationDegrees);
            camera.setPreviewDisplay(holder);
            // Attaches a callback given before start(); it may still be null.
            camera.setPreviewCallback(mPreviewCallback);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Frees the camera on any failure and rethrows. mCamera stays null, so a later start()
            // tries again from scratch.
            camera.release();
            throw e;
        }
        // Assigned only once the preview is running.
        mCamera = camera;
    }

    public synchronized void stop() {
        if (mCamera != null) {
            // The callback is cleared before the preview stops, so no further frames reach it.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public synchronized void release() {
        stop();
        if (mCamera != null) {
            mCamera.release();
            // Cleared so that the next start() opens the camera anew; the stored preview size and
            // rotation remain.
            mCamera = null;
        }
    }

    public synchronized void setOnPreviewFrameCallback(Camera.PreviewCallback callback) {
        // Stored so that a later start() attaches it, and also attached at once when a camera is
        // open.
        mPreviewCallback = callback;
        if (mCamera != null) {
            mCamera.setPreviewCallback(callback);
        }
    }

    /** The preview picture's size, as the sensor delivers it; null before start. */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /** Degrees clockwise the picture is turned to show upright on the screen. */
    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        // Reached when no camera faces back, or when there is no camera at all.
        return 0;
    }

    private int rotationDegrees() {
        int orientation = 0;
        // Guards the fallback id 0 on a device with no camera, where the sensor orientation is
        // then taken as 0.
        if (mCameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            orientation = info.orientation;
        }
        int display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = display == Surface.ROTATION_90 ? 90 : display == Surface.ROTATION_180 ? 180
                : display == Surface.ROTATION_270 ? 270 : 0;
        // Adding 360 keeps the value non-negative. For example, sensor 90 on an unrotated display
        // gives 90; sensor 90 with ROTATION_90 gives 0; sensor 0 with ROTATION_270 gives 90.
        return (orientation - degrees + 360) % 360;
    }

    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            throw new RuntimeException("camera offers no preview size");
        }
        // Starts from the first size; the strict comparison keeps the earlier size on a tie.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (distance(size) < distance(best)) {
                best = size;
            }
        }
        return best;
    }

    private int distance(Camera.Size size) {
        // For a request of 1280x960, 1280x720 scores 240 and 1024x768 scores 448, so 1280x720
        // wins.
        return Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
    }

    /** Ranges are in fps * 1000; the one whose ends are nearest the requested rate. */
    private int[] nearestFpsRange(List<int[]> ranges) {
        // For example, 30 fps becomes 30000.
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                // For a request of 30000, the range [15000, 30000] scores 15000 and [30000, 30000]
                // scores 0, so the fixed range wins.
                int distance = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (distance < bestDistance) {
                    best = range;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Setters write straight into the one instance that build() returns. Calls made after build()
     * still change its requests, and they take effect at the next start().
     */
    public static final class Builder {
        private final SenseCamera mCamera;

        public Builder(Context context) {
            mCamera = new SenseCamera(context);
        }

        public Builder setRequestedFps(float fps) {
            mCamera.mRequestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCamera.mRequestedWidth = width;
            mCamera.mRequestedHeight = height;
            return this;
        }

        public SenseCamera build() {
            return mCamera;
        }
    }
}
