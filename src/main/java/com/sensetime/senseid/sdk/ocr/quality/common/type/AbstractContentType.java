package com.sensetime.senseid.sdk.ocr.quality.common.type;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of a cloud request: the fields every request carries, and the fields of its kind.
 */
public abstract class AbstractContentType {

    public abstract JSONObject generateContentJson(Context context, long duration, int result, String sdkVersion);

    public JSONObject generateCommonContentJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "android");
            json.put("os_ver", Build.VERSION.RELEASE);
            json.put("device", Build.MODEL);
            json.put("timestamp", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        return json;
    }
}
