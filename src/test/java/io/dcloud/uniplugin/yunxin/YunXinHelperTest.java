package io.dcloud.uniplugin.yunxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallEndReason;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.event.ConfirmCallEvent;
import com.hyphenate.easecallkit.livedatas.EaseLiveDataBus;
import com.hyphenate.easecallkit.utils.EaseMsgUtils;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YunXinHelperTest {
    private final List<Object> callbacks = new ArrayList<>();
    private YunXinModule module;

    @Before
    public void reset() throws Exception {
        // Clears the helper singleton by reflection so each test's init builds a fresh helper
        // instead of reusing one set up by an earlier test.
        Field instance = YunXinHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EMClient.getInstance().logout(false);
        // The kit's listener is how tests see that init reached call kit setup, so it starts null.
        EaseCallKit.getInstance().setCallKitListener(null);
        module = new YunXinModule();
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void init(String user, String token) {
        JSONObject options = new JSONObject();
        options.put("userId", user);
        options.put("authorization", token);
        module.init(options);
        // Idles the main looper so any work init posts there has run before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliverAnswer(String result) {
        // A CMD message carrying the callee's answer, delivered as the service would, so every
        // chat manager listener gets it through onCmdMessageReceived.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        message.setAttribute(EaseMsgUtils.CALL_RESULT, result);
        EMClient.getInstance().chatManager().deliverMessages(Collections.singletonList(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a call from JS, opens the call screen it asks for, and returns its texts and hang-up. */
    private VoiceCallActivity call(String type) {
        // The screen is expected to show the target's nickname, Bob, which hangUp checks.
        JSONObject options = JSONObject.parseObject("{targetUserId:'bob',nickName:'Bob',headImage:'b.png',"
                + "fnickName:'Alice',fheadImage:'a.png'}");
        options.put("callType", type);
        module.startVideoCall(options, callbacks::add);
        // The kit starts the call screen from the application context with NEW_TASK, so the intent
        // is read from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Single calls must open the module's VoiceCallActivity, not the kit's default screen.
        assertEquals(VoiceCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VoiceCallActivity.class, intent).setup().get();
    }

    private static void hangUp(Activity screen) {
        LinearLayout content = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bob", ((TextView) content.getChildAt(0)).getText().toString());
        ((Button) content.getChildAt(2)).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void initLogsInOnceAndSetsUpTheCallKit() {
        init("alice", "");
        assertNull(EMClient.getInstance().getCurrentUser());
        assertNull(EaseCallKit.getInstance().getCallListener());

        // Init with another user replaces the signed-in one: bob, then alice, leaves alice.
        init("bob", "token");
        init("alice", "token");
        assertEquals("alice", EMClient.getInstance().getCurrentUser());
        assertNotNull(EaseCallKit.getInstance().getCallListener());

        EaseCallKit.getInstance().setCallKitListener(null);
        // With the listener cleared, a repeat init for the same user must leave it null, proving
        // kit setup was skipped too.
        init("alice", "token");
        assertNull("already in as alice: no second login", EaseCallKit.getInstance().getCallListener());
    }

    @Test
    public void callEndsWithItsTimeFromTheAnswer() throws Exception {
        init("alice", "token");
        // Hung up before any answer, the voice call reports callTime 0 as the only callback entry.
        hangUp(call("voice"));
        assertEquals("[{\"callTime\":0}]", callbacks.toString());

        VoiceCallActivity screen = call("video");
        List<Object> events = new ArrayList<>();
        // Observes the same bus channel the call screen watches, to see which delivered answers
        // become confirm events.
        EaseLiveDataBus.get().with(EaseCallType.SINGLE_VIDEO_CALL.toString()).observeForever(events::add);
        // LiveData hands a new observer the channel's last value at once, possibly an earlier
        // test's event; clearing drops it.
        events.clear();
        // A refusal must post no confirm event, so the screen's timer stays unstarted.
        deliverAnswer("refuse");
        assertTrue(events.isEmpty());
        // Helpers of earlier tests stay registered with the chat client too: each posts one event.
        deliverAnswer(EaseMsgUtils.CALL_ANSWER_ACCEPT);
        // The event must carry the accept result and the device id set by the kit's init.
        ConfirmCallEvent event = (ConfirmCallEvent) events.get(0);
        assertEquals(EaseMsgUtils.CALL_ANSWER_ACCEPT, event.result);
        assertEquals(EaseCallKit.deviceId, event.calleeDevId);
        // Gives the timer at least 30 ms, the lower bound checked below; the 5000 ms cap fails a
        // time counted from some older start.
        Thread.sleep(30);
        hangUp(screen);
        long callTime = ((JSONObject) callbacks.get(1)).getLongValue("callTime");
        assertTrue(callTime >= 30 && callTime < 5000);

        // An incoming call that ends next was never timed: its time is 0, not counted from the last answer.
        EaseCallKit.getInstance().deliverInvite(EaseCallType.SINGLE_VIDEO_CALL, "carol",
                new org.json.JSONObject("{fnickName:'Carol',fheadImage:'c.png'}"));
        // Ends the incoming call the way the kit would, with the kit's own time of 0, while this
        // test's earlier answer is still the latest accept.
        EaseCallKit.getInstance().getCallListener().onEndCallWithReason(EaseCallType.SINGLE_VIDEO_CALL,
                "single_carol", EaseCallEndReason.EaseCallEndReasonHangup, 0);
        assertEquals(0, ((JSONObject) callbacks.get(2)).getLongValue("callTime"));
    }

    @Test
    public void incomingCallerIsNamedFromTheInvite() throws Exception {
        init("bob", "token");
        // The invite's fnickName and fheadImage must be stored in the kit's user info under the
        // caller's id, where the call screen reads the name.
        EaseCallKit.getInstance().deliverInvite(EaseCallType.SINGLE_VIDEO_CALL, "alice",
                new org.json.JSONObject("{fnickName:'Alice',fheadImage:'a.png'}"));
        assertEquals("Alice", EaseCallKit.getInstance().getCallKitConfig().getUserInfo("alice").getNickName());
        assertEquals("a.png", EaseCallKit.getInstance().getCallKitConfig().getUserInfo("alice").getHeadImage());
    }

    @Test
    public void receiverLogsEachBroadcast() {
        // An explicit broadcast to the receiver; after idling, exactly one error-level log line
        // must appear under its tag.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RuntimeEnvironment.getApplication(), YXCallReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("YXCallReceiver").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("YXCallReceiver").get(0).type);
    }
}
