// Stand-in for the call kit's confirm event (the kit runs on the chat SDK and a media cloud, which
// can't run here): the callee's answer to a call.
package com.hyphenate.easecallkit.event;

import com.hyphenate.easecallkit.utils.EaseCallAction;

public class ConfirmCallEvent {
    public EaseCallAction callAction;
    public String calleeDevId;
    public String result;
}
