// Stand-in for the call kit's user info (the kit runs on the chat SDK and a media cloud, which
// can't run here).
package com.hyphenate.easecallkit.base;

public class EaseCallUserInfo {
    private final String mNickName;
    private final String mHeadImage;

    public EaseCallUserInfo(String nickName, String headImage) {
        mNickName = nickName;
        mHeadImage = headImage;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getHeadImage() {
        return mHeadImage;
    }
}
