package com.sensetime.senseid.sdk.ocr.quality.common.type;

/**
 * Outcome of an SDK call, a scan or a cloud request.
 */
public enum ResultCode {
    OK,
    STID_E_LICENSE_FILE_NOT_FOUND,
    STID_E_LICENSE_INVALID,
    STID_E_MODEL_FILE_NOT_FOUND,
    STID_E_MODEL_INVALID,
    STID_E_API_KEY_SECRET_NULL,
    STID_E_INVALID_ARGUMENTS,
    STID_E_CALL_API_IN_WRONG_STATE,
    STID_E_TIMEOUT,
    STID_E_DETECT_FAIL,
    STID_E_NETWORK_ERROR,
    STID_E_SERVER_ERROR
}
