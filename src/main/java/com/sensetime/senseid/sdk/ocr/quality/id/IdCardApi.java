/*
 * Static entry point that drives one shared IdCardScanTaskService kept in sIdCardService. init
 * creates, starts and initialises that service, giving it a MainThreadScanListener that wraps the
 * caller's listener. release tears the service down and clears the field, so init can run again.
 * Every other method except getSdkVersion does nothing, or returns null or false, while no service
 * exists. The setters check their argument, report a bad one through resetScan and the listener's
 * onFailure, and write the value onto the service's detector; start, stop and inputData forward to
 * the service.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

import app.idcard.quality.IdCardQualityDetector;
import app.idcard.quality.IdCardQualityResult;
import app.idcard.quality.IdCardScanTaskService;
import app.idcard.quality.MainThreadScanListener;

import android.content.Context;
import android.graphics.Rect;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

public final class IdCardApi {
    /**
     * Null before init and after release. Each method checks it first, so calls made outside that
     * window are ignored without any error.
     */
    public static IdCardScanTaskService sIdCardService;

    public static String getLibraryVersion() {
        if (sIdCardService == null) {
            return null;
        }
        // The version comes from the detector owned by the service, so it can only be read between
        // init and release.
        return sIdCardService.detector.getLibraryVersion();
    }

    public static boolean isStarted() {
        // True only while a service exists and its detector's isScan flag is set; after release it
        // is false whatever the earlier scan state was.
        return sIdCardService != null && sIdCardService.detector.isScan;
    }

    /**
     * OCR ID card quality detect threshold setting.
     * Range from 0 to 1.0. A value out of range is reported on the failure
     * callback with {@link ResultCode#STID_E_INVALID_ARGUMENTS}.
     *
     * @see ResultCode
     */
    public static void setBlurryThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // The bounds are inclusive, so 0.0 and 1.0 pass. A value such as -0.1 or 1.01 resets the
        // scan and sends STID_E_INVALID_ARGUMENTS with -1, -1 and null extras.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            // The detector's listener field may be null, so the failure is delivered only when a
            // listener is set.
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.blurryThreshold = threshold;
    }

    public static void setDimLightThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Same inclusive 0 to 1 check and failure path as setBlurryThreshold.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.dimLightThreshold = threshold;
    }

    public static void setHighLightThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Same inclusive 0 to 1 range check as the other threshold setters.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            detector.listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
        }
        detector.highLightThreshold = threshold;
    }

    public static void setIncompleteThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Same inclusive 0 to 1 check and failure path as setBlurryThreshold.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.incompleteThreshold = threshold;
    }

    public static void setNormalThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Same inclusive 0 to 1 range check as the other threshold setters.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            detector.listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
        }
        detector.normalThreshold = threshold;
    }

    public static void setOccludedThreshold(float threshold) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Same inclusive 0 to 1 check and failure path as setBlurryThreshold.
        if (threshold < 0.0F || threshold > 1.0F) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.occludedThreshold = threshold;
    }

    /**
     * OCR ID card config.
     * An invalid combination is reported on the failure callback with
     * {@link ResultCode#STID_E_INVALID_ARGUMENTS}.
     *
     * @param scanMode      1 or 2.
     * @param sideMode      0, 1 or 2; 0 is not allowed together with scan mode 1.
     * @param keepSideCache Whether to keep the side cache.
     */
    public static void setScanOptions(int scanMode, int sideMode, boolean keepSideCache) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Because && binds tighter than ||, three separate cases fail. The first is a scanMode
        // that is neither ONE_SIDE_SCAN nor DOUBLE_SIDE_SCAN, the second a sideMode outside
        // SIDE_FRONT, SIDE_BACK and SIDE_AUTO, and the third ONE_SIDE_SCAN combined with
        // SIDE_AUTO. For example, ONE_SIDE_SCAN with SIDE_FRONT passes, and so does
        // DOUBLE_SIDE_SCAN with SIDE_AUTO.
        if (scanMode != IdCardQualityDetector.ONE_SIDE_SCAN && scanMode != IdCardQualityDetector.DOUBLE_SIDE_SCAN
                || sideMode != IdCardQualityResult.SIDE_FRONT && sideMode != IdCardQualityResult.SIDE_BACK
                && sideMode != IdCardQualityResult.SIDE_AUTO
                || scanMode == IdCardQualityDetector.ONE_SIDE_SCAN && sideMode == IdCardQualityResult.SIDE_AUTO) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.scanMode = scanMode;
        detector.sideMode = sideMode;
        detector.keepSideCache = keepSideCache;
    }

    public static void setTimeout(int timeoutSeconds) {
        if (sIdCardService == null) {
            return;
        }
        IdCardQualityDetector detector = sIdCardService.detector;
        // Only negative values are rejected, so a timeout of 0 passes this check.
        if (timeoutSeconds < 0) {
            detector.resetScan();
            OnIdCardScanListener listener = detector.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.STID_E_INVALID_ARGUMENTS, -1, -1, null, null);
            }
        }
        detector.timeoutSeconds = timeoutSeconds;
    }

    public static String getSdkVersion() {
        return "1.6.0";
    }

    public static void init(String licensePath, String modelPath, String apiKey, String apiSecret,
                            OnIdCardScanListener listener) {
        // The listener is wrapped before the state check, so even the wrong-state failure below
        // goes through the same MainThreadScanListener as every later callback.
        OnIdCardScanListener proxyListener = new MainThreadScanListener(listener);
        if (sIdCardService != null) {
            // A second init without release keeps the existing service and reports
            // STID_E_CALL_API_IN_WRONG_STATE only to the newly passed listener.
            proxyListener.onFailure(ResultCode.STID_E_CALL_API_IN_WRONG_STATE, -1, -1, null, null);
            return;
        }
        // The field is assigned before start and init run on the service, so the other static
        // methods already see a non-null service during those calls.
        sIdCardService = new IdCardScanTaskService();
        sIdCardService.start();
        sIdCardService.init(licensePath, modelPath, apiKey, apiSecret, proxyListener);
    }

    public static void inputData(Context context, byte[] frameData, int imageWidth, int imageHeight,
                                 Rect roiRect, int orientation) {
        if (sIdCardService == null) {
            return;
        }
        // Each frame is handed on with its ROI rectangle and orientation; before init or after
        // release, frames are dropped.
        sIdCardService.submitFrame(context, frameData, imageWidth, imageHeight, roiRect, orientation);
    }

    public static void release() {
        if (sIdCardService == null) {
            return;
        }
        sIdCardService.release();
        // Clearing the field lets a later init build a fresh service instead of failing with the
        // wrong-state code.
        sIdCardService = null;
    }

    public static void start() {
        if (sIdCardService == null) {
            return;
        }
        sIdCardService.startScan();
    }

    public static void stop() {
        if (sIdCardService == null) {
            return;
        }
        sIdCardService.stopScan();
    }
}
