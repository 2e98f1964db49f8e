// Stand-in for the call kit's settings (the kit runs on the chat SDK and a media cloud, which
// can't run here): who is who on the call screen.
package com.hyphenate.easecallkit.base;

import java.util.HashMap;
import java.util.Map;

public class EaseCallKitConfig {
    private final Map<String, EaseCallUserInfo> mUserInfoMap = new HashMap<>();

    public void setUserInfoMap(Map<String, EaseCallUserInfo> userInfoMap) {
        mUserInfoMap.clear();
        mUserInfoMap.putAll(userInfoMap);
    }

    /** Null for a user with no info. */
    public EaseCallUserInfo getUserInfo(String userId) {
        return mUserInfoMap.get(userId);
    }
}
