// Stand-in for the chat SDK's group manager (the SDK is native code talking to its cloud and
// can't run here).
package com.hyphenate.chat;

public class EMGroupManager {
    /** Loads the local groups; the stand-in keeps none. */
    public void loadAllGroups() {
    }
}
