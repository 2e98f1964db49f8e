package com.sensetime.senseid.sdk.ocr.quality.common.util;

import android.graphics.Bitmap;

public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Packed 8-bit B, G, R triples, row by row, into an opaque bitmap.
     */
    public static Bitmap bgrToBitmap(byte[] bgr, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (bgr[3 * i + 2] & 0xFF) << 16 | (bgr[3 * i + 1] & 0xFF) << 8
                    | (bgr[3 * i] & 0xFF);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
