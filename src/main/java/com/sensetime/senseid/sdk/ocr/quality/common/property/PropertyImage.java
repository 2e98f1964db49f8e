package com.sensetime.senseid.sdk.ocr.quality.common.property;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * An image as a cloud request carries it.
 */
public final class PropertyImage {
    private PropertyImage() {
    }

    /**
     * The bitmap as a JPEG at the given quality, in Base64 without line breaks. The version, SDK
     * and extra arguments describe the sender; this plain form writes none of them.
     */
    public static String encodeBitmap(Context context, String propertyVersion, String sdkName, String sdkVersion,
                                      String extra, Bitmap bitmap, int quality, boolean encrypted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
