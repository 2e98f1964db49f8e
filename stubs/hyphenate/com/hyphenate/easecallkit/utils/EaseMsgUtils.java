// Stand-in for the call kit's message keys (the kit runs on the chat SDK and a media cloud, which
// can't run here).
package com.hyphenate.easecallkit.utils;

public final class EaseMsgUtils {
    public static final String CALL_RESULT = "callResult";
    public static final String CALL_ANSWER_ACCEPT = "accept";

    private EaseMsgUtils() {
    }
}
