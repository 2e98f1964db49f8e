// Stand-in for the call kit's call screen (the kit runs on the chat SDK and a media cloud, which
// can't run here): shows who is called and a hang-up control; the confirm event on the bus marks
// the call as answered; hanging up ends it and tells the kit's listener how long it lasted.
package com.hyphenate.easecallkit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallEndReason;
import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallKitListener;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.base.EaseCallUserInfo;
import com.hyphenate.easecallkit.event.ConfirmCallEvent;
import com.hyphenate.easecallkit.livedatas.EaseLiveDataBus;
import com.hyphenate.easecallkit.utils.EaseMsgUtils;

public class EaseVideoCallActivity extends Activity {
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_CALL_TYPE = "callType";

    private EaseCallType mCallType;
    private String mUserId;
    private long mAnsweredAt;
    /** False while observing starts, when the bus hands on the last call's event again. */
    private boolean mListening;
    private TextView mStateView;
    private final Observer<Object> mConfirmObserver = new Observer<Object>() {
        @Override
        public void onChanged(Object event) {
            if (mListening && event instanceof ConfirmCallEvent
                    && EaseMsgUtils.CALL_ANSWER_ACCEPT.equals(((ConfirmCallEvent) event).result)) {
                mAnsweredAt = SystemClock.elapsedRealtime();
                mStateView.setText("通话中");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        mCallType = EaseCallType.valueOf(getIntent().getStringExtra(EXTRA_CALL_TYPE));
        EaseCallKitConfig config = EaseCallKit.getInstance().getCallKitConfig();
        EaseCallUserInfo info = config == null ? null : config.getUserInfo(mUserId);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView callee = new TextView(this);
        callee.setText(info == null ? mUserId : info.getNickName());
        callee.setTextSize(24);
        mStateView = new TextView(this);
        mStateView.setText("正在呼叫…");
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(v -> hangUp());
        layout.addView(callee);
        layout.addView(mStateView);
        layout.addView(hangUp);
        setContentView(layout);
        EaseLiveDataBus.get().with(EaseCallType.SINGLE_VIDEO_CALL.toString()).observeForever(mConfirmObserver);
        mListening = true;
    }

    /** Ends the call: the listener hears the time from answer to now, 0 if never answered. */
    public void hangUp() {
        long callTime = mAnsweredAt == 0 ? 0 : SystemClock.elapsedRealtime() - mAnsweredAt;
        EaseCallKitListener listener = EaseCallKit.getInstance().getCallListener();
        if (listener != null) {
            listener.onEndCallWithReason(mCallType, "single_" + mUserId, EaseCallEndReason.EaseCallEndReasonHangup,
                    callTime);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        EaseLiveDataBus.get().with(EaseCallType.SINGLE_VIDEO_CALL.toString()).removeObserver(mConfirmObserver);
        super.onDestroy();
    }
}
