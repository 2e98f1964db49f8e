// Stand-in for the call kit's call actions (the kit runs on the chat SDK and a media cloud, which
// can't run here).
package com.hyphenate.easecallkit.utils;

public enum EaseCallAction {
    CALL_CONFIRM_CALLEE
}
