/*
 * Call screen that YunXinHelper registers with the call kit; it adds nothing to
 * EaseVideoCallActivity's behavior.
 */
package io.dcloud.uniplugin.yunxin;

import android.os.Bundle;

import com.hyphenate.easecallkit.ui.EaseVideoCallActivity;

/**
 * 语音通话界面实现
 */
public class VoiceCallActivity extends EaseVideoCallActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
