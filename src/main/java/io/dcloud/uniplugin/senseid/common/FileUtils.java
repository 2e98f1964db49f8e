package io.dcloud.uniplugin.senseid.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Card images in the app's files folder, where the caller reads them.
 */
public final class FileUtils {
    private final Context mContext;

    public FileUtils(Context context) {
        mContext = context;
    }

    /** The file of the front (0) or the back (1) image. */
    public File getIdCardFile(int side) {
        return new File(mContext.getExternalFilesDir("idcard"), side == 0 ? "front.jpg" : "back.jpg");
    }

    /**
     * Saves the image as a JPEG; a missing image saves nothing.
     */
    public void saveIdCard(int side, Bitmap image) {
        if (image == null) {
            return;
        }
        File file = getIdCardFile(side);
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("FileUtils", "can't save " + file, e);
        }
    }
}
