// Stand-in for the chat SDK's client and its sign-in (the SDK is native code talking to its cloud
// and can't run here): a login succeeds for any non-empty user and token.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMCallBack;

public class EMClient {
    /** Error code of a refused login. */
    public static final int USER_AUTHENTICATION_FAILED = 202;

    private static final EMClient INSTANCE = new EMClient();

    private final EMChatManager mChatManager = new EMChatManager();
    private final EMGroupManager mGroupManager = new EMGroupManager();
    private String mCurrentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void login(String userName, String token, EMCallBack callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            callback.onError(USER_AUTHENTICATION_FAILED, "user or token is empty");
            return;
        }
        mCurrentUser = userName;
        callback.onSuccess();
    }

    public int logout(boolean unbindToken) {
        mCurrentUser = null;
        return 0;
    }

    public boolean isConnected() {
        return mCurrentUser != null;
    }

    public String getCurrentUser() {
        return mCurrentUser;
    }

    public EMChatManager chatManager() {
        return mChatManager;
    }

    public EMGroupManager groupManager() {
        return mGroupManager;
    }
}
