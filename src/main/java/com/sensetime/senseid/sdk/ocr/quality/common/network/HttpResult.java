package com.sensetime.senseid.sdk.ocr.quality.common.network;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One cloud request's outcome: the result code, the HTTP status, the cloud's own code, the body
 * and the header fields. Status and cloud code are -1 when no answer came.
 */
public final class HttpResult {
    private final ResultCode mResultCode;
    private final int mHttpStatusCode;
    private final int mCloudInternalCode;
    private final String mResultData;
    private final Map<String, List<String>> mHeaders;

    public HttpResult(ResultCode resultCode, int httpStatusCode, int cloudInternalCode, String resultData,
                      Map<String, List<String>> headers) {
        mResultCode = resultCode;
        mHttpStatusCode = httpStatusCode;
        mCloudInternalCode = cloudInternalCode;
        mResultData = resultData;
        mHeaders = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
    }

    public ResultCode getResultCode() {
        return mResultCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getCloudInternalCode() {
        return mCloudInternalCode;
    }

    public String getResultData() {
        return mResultData;
    }

    /**
     * Header names are matched without regard to case; null when the answer has no such field.
     */
    public String getHeaderField(String name) {
        for (Map.Entry<String, List<String>> entry : mHeaders.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
