// Stand-in for the uni-app runtime's page instance (not served by any registry): only what the
// plug-in's modules call.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    /** The activity that shows the page. */
    public Context getContext() {
        return mContext;
    }
}
