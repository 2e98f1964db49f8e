package io.dcloud.uniplugin.senseid.common;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

public final class ActivityUtils {
    /** Results below this one are RESULT_OK, RESULT_CANCELED, 2 (permission) and 3 (camera). */
    public static final int RESULT_FIRST_FAILURE = 4;

    private ActivityUtils() {
    }

    /**
     * The activity result for a failed scan: 4 plus the code's place in ResultCode, so that each
     * failure has its own result.
     */
    public static int convertResultCode(ResultCode resultCode) {
        return RESULT_FIRST_FAILURE + resultCode.ordinal();
    }
}
