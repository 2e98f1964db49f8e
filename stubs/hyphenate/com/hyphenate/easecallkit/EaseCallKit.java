// Stand-in for the call kit (it runs on the chat SDK and a media cloud, which can't run here):
// starting a call opens the registered call screen at once; an invite that the service delivers
// reaches the listener.
package com.hyphenate.easecallkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallKitListener;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.ui.EaseVideoCallActivity;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class EaseCallKit {
    public enum EaseCallError {
        PROCESS_ERROR
    }

    /** This device's id in the call signalling, set by init. */
    public static String deviceId;

    private static final EaseCallKit INSTANCE = new EaseCallKit();

    private Context mContext;
    private EaseCallKitConfig mConfig;
    private EaseCallKitListener mListener;
    private Class<? extends Activity> mVideoCallClass = EaseVideoCallActivity.class;

    public static EaseCallKit getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, EaseCallKitConfig config) {
        mContext = context.getApplicationContext();
        mConfig = config;
        deviceId = "android_" + UUID.randomUUID();
        return true;
    }

    /** The screen that single calls open. */
    public void registerVideoCallClass(Class<? extends Activity> videoCallClass) {
        mVideoCallClass = videoCallClass;
    }

    public void setCallKitListener(EaseCallKitListener listener) {
        mListener = listener;
    }

    public EaseCallKitListener getCallListener() {
        return mListener;
    }

    /** Null before init. */
    public EaseCallKitConfig getCallKitConfig() {
        return mConfig;
    }

    /** Sends the invite with its ext and opens the call screen for the callee. */
    public void startSingleCall(EaseCallType type, String user, Map<String, Object> ext) {
        if (mListener != null) {
            mListener.onInViteCallMessageSent();
        }
        mContext.startActivity(new Intent(mContext, mVideoCallClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EaseVideoCallActivity.EXTRA_USER_ID, user)
                .putExtra(EaseVideoCallActivity.EXTRA_CALL_TYPE, type.name()));
    }

    /** What the service does when another user's invite arrives. */
    public void deliverInvite(EaseCallType type, String fromUserId, JSONObject ext) {
        if (mListener != null) {
            mListener.onReceivedCall(type, fromUserId, ext);
        }
    }
}
