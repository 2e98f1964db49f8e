// Stand-in for the call kit's reasons a call ends (the kit runs on the chat SDK and a media cloud,
// which can't run here).
package com.hyphenate.easecallkit.base;

public enum EaseCallEndReason {
    EaseCallEndReasonHangup
}
