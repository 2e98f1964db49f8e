/*
 * Receives an ID-card scan's events: readiness, quality readings for a side, each side's result,
 * the start of the cloud check, and the final success or failure with HTTP status, cloud status
 * and request id.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

/**
 * Scan events. httpCode and cloudStatus are -1 when no cloud answer is involved.
 */
public interface OnIdCardScanListener {
    void onInitialized();

    void onQualityInfoUpdate(int side, float incomplete, float highLight, float dimLight,
                             float blurry, float occluded, float normal);

    void onOneSideSuccess(IdCardInfo idCardInfo);

    void onNetworkCheckBegin();

    void onSuccess(int httpCode, int cloudStatus, String requestId, IdCardInfo idCardInfo);

    void onFailure(ResultCode resultCode, int httpCode, int cloudStatus, String requestId, IdCardInfo idCardInfo);
}
