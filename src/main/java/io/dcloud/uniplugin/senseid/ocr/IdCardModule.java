/*
 * Connects a uni-app JS call to the ID card scan screen. scanIdCard keeps the callback in a field
 * and starts IdCardActivity for a result, with side and scan mode defaulting to 1.
 * onActivityResult turns that screen's result code and extras into one JSON object for the
 * callback. Only the latest pending callback is answered, and it is cleared before it runs. Image
 * paths are added only for the sides the result reports as scanned, and only when the file exists.
 */
package io.dcloud.uniplugin.senseid.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.uniplugin.senseid.common.FileUtils;

import java.io.File;

/**
 * uni-app module: opens the scan screen and hands its result to the JS callback.
 */
public class IdCardModule extends WXModule {
    /**
     * Marks results from this module's own launch, so onActivityResult can ignore results that
     * other requests deliver to the same module.
     */
    public static final int REQUEST_SCAN_ID_CARD = 0x1D;

    private JSCallback mCallback;

    /**
     * @param options side (1 front, 2 back, 3 both; default 1) and scanMode (1 one side, 2 two
     *                sides; default 1)
     * @param callback gets {code: the screen's result code, every extra of its result under its
     *                 key, frontImagePath / backImagePath of the saved images}
     */
    @JSMethod(uiThread = true)
    public void scanIdCard(JSONObject options, JSCallback callback) {
        // Each call replaces the stored callback, so an earlier call still waiting for a result
        // never gets an answer.
        mCallback = callback;
        // The cast assumes the instance's context is an Activity, which startActivityForResult
        // needs.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Integer side = options == null ? null : options.getInteger("side");
        Integer scanMode = options == null ? null : options.getInteger("scanMode");
        Intent intent = new Intent(activity, IdCardActivity.class)
                .putExtra(AbstractIdCardActivity.EXTRA_SCAN_SIDE, side == null ? 1 : side)
                .putExtra(AbstractIdCardActivity.EXTRA_SCAN_MODE, scanMode == null ? 1 : scanMode);
        activity.startActivityForResult(intent, REQUEST_SCAN_ID_CARD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Drops results from other requests and results that arrive after the callback was already
        // answered.
        if (requestCode != REQUEST_SCAN_ID_CARD || mCallback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", resultCode);
        // A cancelled screen may return no data; the result then holds only code.
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // The path keys added below overwrite any extra that has the same key.
                result.put(key, extras.get(key));
            }
        }
        if (resultCode == Activity.RESULT_OK && extras != null) {
            // 0 means both sides, 1 front, 2 back; a missing extra gives -1, which adds no path.
            // For example, side 2 adds only backImagePath.
            int side = extras.getInt(AbstractIdCardActivity.EXTRA_CARD_SIDE, -1);
            FileUtils files = new FileUtils(mWXSDKInstance.getContext());
            putPath(result, "frontImagePath", side == 1 || side == 0, files.getIdCardFile(0));
            putPath(result, "backImagePath", side == 2 || side == 0, files.getIdCardFile(1));
        }
        // The field is cleared before invoking, so a repeated result finds no callback and returns
        // at the check above.
        JSCallback callback = mCallback;
        mCallback = null;
        callback.invoke(result);
    }

    /**
     * The scanned flag keeps a file left from an earlier scan of the other side out of the result.
     */
    private static void putPath(JSONObject result, String key, boolean scanned, File file) {
        if (scanned && file.isFile()) {
            result.put(key, file.getAbsolutePath());
        }
    }
}
