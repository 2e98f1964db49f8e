/*
 * Receives the one result of a request that was not cancelled.
 */
package com.sensetime.senseid.sdk.ocr.quality.common.network;

public interface HttpListener {
    void onFinished(HttpResult result);
}
