// Stand-in for the uni-app runtime's module base class (not served by any registry): the runtime
// sets mWXSDKInstance and hands on the host activity's results.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
