// Stand-in for the call kit's call types (the kit runs on the chat SDK and a media cloud, which
// can't run here).
package com.hyphenate.easecallkit.base;

public enum EaseCallType {
    SINGLE_VOICE_CALL, SINGLE_VIDEO_CALL
}
