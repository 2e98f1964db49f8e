// Stand-in for the chat SDK's callback of an asynchronous call (the SDK is native code talking to
// its cloud and can't run here).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
