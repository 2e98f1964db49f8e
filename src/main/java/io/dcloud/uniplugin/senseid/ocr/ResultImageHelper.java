/*
 * Process-wide holder for the last front and back card bitmaps, created lazily through the nested
 * holder class.
 */
package io.dcloud.uniplugin.senseid.ocr;

import android.graphics.Bitmap;

public final class ResultImageHelper {

    private Bitmap mBackImage;
    private Bitmap mFrontImage;

    private ResultImageHelper() {
    }

    public static ResultImageHelper getInstance() {
        return InstanceHelper.INSTANCE;
    }

    public Bitmap getBackImage() {
        return mBackImage;
    }

    /**
     * Passing null recycles the held bitmap; passing a new bitmap replaces the old one without
     * recycling it.
     */
    public void setBackImage(Bitmap image) {
        if (mBackImage != null && image == null) {
            mBackImage.recycle();
            mBackImage = null;
        }
        mBackImage = image;
    }

    public Bitmap getFrontImage() {
        return mFrontImage;
    }

    /**
     * Follows the same rule as setBackImage.
     */
    public void setFrontImage(Bitmap image) {
        if (mFrontImage != null && image == null) {
            mFrontImage.recycle();
            mFrontImage = null;
        }

        mFrontImage = image;
    }

    public static class InstanceHelper {
        private static final ResultImageHelper INSTANCE = new ResultImageHelper();
    }


}
