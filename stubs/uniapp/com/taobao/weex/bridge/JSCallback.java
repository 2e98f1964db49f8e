// Stand-in for the uni-app runtime's callback into JavaScript (not served by any registry).
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands the data to the JavaScript callback, which then is spent. */
    void invoke(Object data);
}
