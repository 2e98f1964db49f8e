package io.dcloud.uniplugin.senseid.ocr.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceView;

import io.dcloud.uniplugin.senseid.common.SenseCamera;

import java.io.IOException;

/**
 * Shows a SenseCamera's preview, filling the view.
 */
public class SenseCameraPreview extends SurfaceView {

    public interface StartListener {
        /** The camera could not be opened or its preview could not start. */
        void onFail();
    }

    private SenseCamera mCamera;
    private StartListener mStartListener;

    public SenseCameraPreview(Context context) {
        this(context, null);
    }

    public SenseCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartListener(StartListener listener) {
        mStartListener = listener;
    }

    /**
     * Opens the camera and starts its preview.
     *
     * @throws IOException when the surface can't show the preview
     */
    public void start(SenseCamera camera) throws IOException {
        mCamera = camera;
        try {
            camera.start(getHolder());
        } catch (RuntimeException e) {
            mCamera = null;
            if (mStartListener != null) {
                mStartListener.onFail();
            }
        }
    }

    public void stop() {
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Maps a rectangle of this view into the preview picture, which the sensor delivers turned by
     * the camera's rotation against what the view shows.
     */
    public Rect convertViewRectToPicture(Rect viewRect) {
        Size size = mCamera == null ? null : mCamera.getPreviewSize();
        if (size == null || getWidth() == 0 || getHeight() == 0) {
            return new Rect(viewRect);
        }
        int rotation = mCamera.getRotationDegrees();
        boolean turned = rotation == 90 || rotation == 270;
        int pictureWidth = size.getWidth();
        int pictureHeight = size.getHeight();
        // The upright picture as the view shows it, stretched over the view.
        float scaleX = (float) (turned ? pictureHeight : pictureWidth) / getWidth();
        float scaleY = (float) (turned ? pictureWidth : pictureHeight) / getHeight();
        int left = Math.round(viewRect.left * scaleX);
        int top = Math.round(viewRect.top * scaleY);
        int right = Math.round(viewRect.right * scaleX);
        int bottom = Math.round(viewRect.bottom * scaleY);
        switch (rotation) {
            case 90:
                return new Rect(top, pictureHeight - right, bottom, pictureHeight - left);
            case 180:
                return new Rect(pictureWidth - right, pictureHeight - bottom, pictureWidth - left, pictureHeight - top);
            case 270:
                return new Rect(pictureWidth - bottom, left, pictureWidth - top, right);
            default:
                return new Rect(left, top, right, bottom);
        }
    }
}
