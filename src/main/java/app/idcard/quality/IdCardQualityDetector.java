/*
 * Runs per-frame ID card quality checks on native detection results and, once a frame passes,
 * sends it for a network check and reports the outcome through an OnIdCardScanListener.
 * processFrame is the entry point. It drops frames unless isScan is set and no network check is
 * pending, then enforces the timeout and reports quality scores. In single-side mode it sends the
 * first qualified frame matching sideMode; in double-side mode it caches the first qualified side
 * and sends a merged result once the opposite side qualifies. isScan, isNetworking, scanBeginTime,
 * sideSuccessTime and cachedSideResult are also set by the task service's startScan, and
 * onNetworkFinished ends the scan, so a new startScan is needed before frames count again.
 */
package app.idcard.quality;

import android.content.Context;
import android.graphics.Rect;

import com.sensetime.senseid.sdk.ocr.quality.AbstractOcrQualityLibrary;
import com.sensetime.senseid.sdk.ocr.quality.DetectResult;
import com.sensetime.senseid.sdk.ocr.quality.common.network.HttpListener;
import com.sensetime.senseid.sdk.ocr.quality.common.network.HttpResult;
import com.sensetime.senseid.sdk.ocr.quality.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.id.IdCardInfo;
import com.sensetime.senseid.sdk.ocr.quality.id.OnIdCardScanListener;

public class IdCardQualityDetector extends AbstractOcrQualityLibrary{

    /**
     * Copied in by the service's init only after both are checked to be non-empty, then passed
     * with every network request and into IdCardInfo.
     */
    public String apiKey;
    public String apiSecret;

    /**
     * 是否进入识别状态
     */
    public boolean isScan;
    /**
     * 开始识别的时间戳
     */
    public long scanBeginTime;

    /**
     * Receives all scan callbacks; each call in this class is null-checked, and releaseHandle sets
     * it to null, so no callbacks are sent after release.
     */
    public OnIdCardScanListener listener;

    /**
     * 算法参数阈值
     */
    public float incompleteThreshold,highLightThreshold, dimLightThreshold, blurryThreshold,
            occludedThreshold, normalThreshold;

    /**
     * Same values as IdCardQualityResult's side constants, because sideMode is compared directly
     * with a result's side.
     */
    private static final int SIDE_AUTO = 0;
    private static final int SIDE_FRONT = 1;
    private static final int SIDE_BACK = 2;
    /**
     * Side that must be found first. In single-side mode only a frame of this side is sent, and
     * matchesSide matches nothing for SIDE_AUTO, so only SIDE_FRONT or SIDE_BACK lets a frame
     * through there. In double-side mode SIDE_AUTO lets whichever side qualifies first start the
     * pair.
     */
    public int sideMode = SIDE_FRONT;

    /**
     * 单面识别、双面识别
     */
    public static final int ONE_SIDE_SCAN = 1;
    public static final int DOUBLE_SIDE_SCAN = 2;

    /**
     * Any value other than ONE_SIDE_SCAN takes the double-side path in processFrame.
     */
    public int scanMode = ONE_SIDE_SCAN;
    /**
     * 双面识别交替识别时,是否保持第一次识别成功的那一面
     * true:保持第一次识别的那一面,检测对面。直到识别完成.
     * false:关闭检测,需要调用startScan()重新开始识别.
     */
    public boolean keepSideCache = false;

    /**
     * 成功识别到某一面的时间点。(仅双面识别会使用)
     */
    public long sideSuccessTime;

    /**
     * 从开始识别到第一面识别成功的耗时[单位：ms]。(仅双面识别会使用)
     */
    public long firstSideElapsed;

    /**
     * 缓存双面识别交替的另外一面的结果
     * 仅双面识别会使用
     */
    public IdCardQualityResult cachedSideResult;

    /**
     * 是否正在进行网络校验
     */
    public boolean isNetworking;

    /**
     * 识别超时时间[单位：s],不大于0时不做超时判断
     */
    public int timeoutSeconds = 20;

    /**
     * Destroys the native handle and drops the listener and the cached first side, so later frames
     * find no listener to notify and no side to pair with. isScan is left as it is.
     */
    public void releaseHandle(){
        nativeDestroyHandle();
        a = 0;
        listener = null;
        cachedSideResult = null;
        firstSideElapsed = 0;
    }

    /**
     * Called from the service's detect task with a private copy of the frame; detectionRect's
     * edges go to native detection in left, top, right, bottom order.
     */
    public void processFrame(final Context context,
                             final byte[] image, final int width, final int height,
                             final int orientation, final Rect detectionRect) {
        // Frames before startScan, or after a timeout, a detect failure or a finished network
        // check, are ignored, because each of those paths clears isScan through resetScan.
        if (!isScan) {
            return;
        }
        // While a request is pending, frames are dropped so only one request is in flight;
        // onNetworkFinished clears the flag.
        if (isNetworking){
            return;
        }
        DetectResult result = nativeDetect(image, width, height, orientation,
                detectionRect.left, detectionRect.top, detectionRect.right, detectionRect.bottom);

        final boolean isOneScanTimeOut;
        final boolean isFirstScanTimeOut;
        final boolean isLastScanTimeOut;
        // Three timeout clocks: single-side counts from scanBeginTime; double-side counts from
        // scanBeginTime until a side is cached, then from sideSuccessTime, so each side gets a
        // full window. With the default 20 s the limit is 20 * 1000 = 20000 ms; a second side
        // still missing 20000 ms after the first succeeded times out even though the first side's
        // time is not counted.
        isOneScanTimeOut = ONE_SIDE_SCAN == scanMode &&
                System.currentTimeMillis() - scanBeginTime >= timeoutSeconds * 1000;
        isFirstScanTimeOut = DOUBLE_SIDE_SCAN == scanMode && cachedSideResult == null &&
                System.currentTimeMillis() - scanBeginTime >= timeoutSeconds * 1000;
        isLastScanTimeOut = DOUBLE_SIDE_SCAN == scanMode && cachedSideResult != null &&
                System.currentTimeMillis() - sideSuccessTime >= timeoutSeconds * 1000;

        // A timeoutSeconds of zero or less disables all three checks, whatever the flags above
        // hold.
        if (timeoutSeconds > 0 &&
            (isOneScanTimeOut || isFirstScanTimeOut || isLastScanTimeOut)) {
            // The scan is stopped before onFailure is delivered; httpCode and cloud status are -1
            // because no request was made.
            resetScan();
            if (null != listener) {
                listener.onFailure(ResultCode.STID_E_TIMEOUT, -1, -1, null, null);
            }
            return;
        }

        // Any nonzero value here ends the scan with STID_E_DETECT_FAIL instead.
        if (result.e() == 0) {
            // If the quality JSON cannot be parsed, the constructor throws
            // IllegalArgumentException, which is not caught in this method.
            final IdCardQualityResult detectResult = new IdCardQualityResult(
                    result.f(), // qualityInfo json
                    result.b(), // frame
                    result.d(), result.c(),
                    result.g(), // image
                    result.i(), result.h(),
                    result.a()); // return status code

            // only qualityInfo
            if (null != listener && (detectResult.side == SIDE_FRONT || detectResult.side == SIDE_BACK)) {
                // Scores stay 0 and are reported as such if the matching quality object is absent.
                float completeness = 0;
                float highLight = 0;
                float dimLight= 0;
                float blurry = 0;
                float occluded = 0;
                float normal = 0;

                switch (detectResult.side) {
                    case SIDE_FRONT:
                        if (null != detectResult.frontQuality) {
                            completeness = detectResult.frontQuality.getIncomplete();
                            highLight = detectResult.frontQuality.getHighLight();
                            dimLight = detectResult.frontQuality.getDimLight();
                            blurry = detectResult.frontQuality.getBlurry();
                            occluded = detectResult.frontQuality.getOccluded();
                            normal = detectResult.frontQuality.getNormal();
                        }
                        break;
                    case SIDE_BACK:
                        if (null != detectResult.backQuality) {
                            completeness = detectResult.backQuality.getIncomplete();
                            highLight = detectResult.backQuality.getHighLight();
                            dimLight = detectResult.backQuality.getDimLight();
                            blurry = detectResult.backQuality.getBlurry();
                            occluded = detectResult.backQuality.getOccluded();
                            normal = detectResult.backQuality.getNormal();
                        }
                        break;
                }
                // Reported for every front or back frame, whether or not it later passes
                // isQualified.
                listener.onQualityInfoUpdate(detectResult.side,
                        completeness, highLight, dimLight, blurry, occluded, normal);
            }

            if (ONE_SIDE_SCAN == scanMode) {
                // 单面检测
                if (matchesSide(sideMode, detectResult.side) && isQualified(detectResult)) {
                    // Set before the request so frames that arrive while it is pending are dropped
                    // at the top of processFrame.
                    isNetworking = true;
                    if (null != listener) {
                        listener.onNetworkCheckBegin();
                    }
                    // The network callback hands this frame's result to onNetworkFinished, which
                    // ends the scan and reports success or failure.
                    HttpListener netListener = new HttpListener() {
                        @Override
                        public void onFinished(final HttpResult result) {
                            onNetworkFinished(result, detectResult);
                        }
                    };
                    // Elapsed time counts from scanBeginTime; for example, a frame that passes
                    // 4200 ms after startScan sends 4200.
                    b.sendOcrRequest(context, apiKey, apiSecret, detectResult,
                            System.currentTimeMillis() - scanBeginTime, ONE_SIDE_SCAN,
                            "idcard_quality_both", netListener);
                }
            } else {
                // 双面检测
                if (cachedSideResult == null) {
                    // With SIDE_AUTO, whichever side first passes isQualified becomes the cached
                    // side; with a fixed sideMode only that side can be first.
                    if (sideMode == SIDE_AUTO && (
                                matchesSide(SIDE_FRONT, detectResult.side) ||
                                matchesSide(SIDE_BACK, detectResult.side)) && isQualified(detectResult)) {
                            // Caching the first side moves later frames to the opposite-side
                            // branch and to the sideSuccessTime timeout clock.
                            cachedSideResult = detectResult;
                            // Kept so that the duration sent with the second side can include the
                            // time the first side took.
                            firstSideElapsed = System.currentTimeMillis() - scanBeginTime;
                            notifySideSuccess(detectResult);
                    } else if (sideMode != SIDE_AUTO &&
                            matchesSide(sideMode, detectResult.side) && isQualified(detectResult)) {
                        cachedSideResult = detectResult;
                        firstSideElapsed = System.currentTimeMillis() - scanBeginTime;
                        notifySideSuccess(detectResult);
                    }
                } else if (cachedSideResult.side != detectResult.side
                        && detectResult.side != SIDE_AUTO
                        && isQualified(detectResult)) {
                    // Blocks further frames until onNetworkFinished, as in the single-side path.
                    isNetworking = true;
                    if (null != listener) {
                        listener.onNetworkCheckBegin();
                    }
                    // Both results passed isQualified and differ in side, so one is front and one
                    // back, and the merged result carries both with side SIDE_AUTO.
                    final IdCardQualityResult req = new IdCardQualityResult(detectResult, cachedSideResult);
                    // Time between the two sides' windows is left out: a first side cached 3000 ms
                    // after scanBeginTime and a second side passing 1500 ms after sideSuccessTime
                    // give 4500. startScan with keepSideCache resets sideSuccessTime, so a paused
                    // period is not counted.
                    long scancost = firstSideElapsed + (System.currentTimeMillis() - sideSuccessTime);
                    HttpListener netListener = new HttpListener() {
                        @Override
                        public void onFinished(final HttpResult result) {
                            onNetworkFinished(result, req);
                        }
                    };
                    b.sendOcrRequest(context, apiKey, apiSecret, req, scancost,
                            1, "idcard_quality_both", netListener);
                }
            }
        } else {
            // A detection error ends the scan at once; nothing is cached or sent.
            resetScan();
            if (null != listener) {
                listener.onFailure(ResultCode.STID_E_DETECT_FAIL, -1, -1, null, null);
            }
        }
    }

    /**
     * True only for FRONT with FRONT or BACK with BACK; matchesSide(SIDE_AUTO, SIDE_FRONT) is
     * false, as is any pair with the unsupported side -1.
     */
    public final boolean matchesSide(int mode, int side) {
        return mode == SIDE_FRONT && side == SIDE_FRONT
               || mode == SIDE_BACK && side == SIDE_BACK;
    }

    /**
     * A side passes only if each of its five defect scores is strictly below its threshold, its
     * normal score is strictly above normalThreshold, and that side's status is 0. With init's
     * values, a front frame with normal exactly 0.5 fails even if every defect score is low. A
     * score missing from the JSON stays -1, which passes every below-check but fails the normal
     * check when the threshold is 0.5.
     */
    public final boolean isQualified(final IdCardQualityResult res) {
        boolean qualified;
        switch (res.side) {
            case SIDE_FRONT:
                qualified = res.frontQuality != null &&
                        res.frontQuality.getIncomplete() < incompleteThreshold &&
                        res.frontQuality.getHighLight() < highLightThreshold &&
                        res.frontQuality.getDimLight() < dimLightThreshold &&
                        res.frontQuality.getBlurry() < blurryThreshold &&
                        res.frontQuality.getOccluded() < occludedThreshold &&
                        res.frontQuality.getNormal() > normalThreshold &&
                        res.frontStatus == 0;
                break;
            case SIDE_BACK:
                qualified = res.backQuality != null &&
                        res.backQuality.getIncomplete() < incompleteThreshold &&
                        res.backQuality.getHighLight() < highLightThreshold &&
                        res.backQuality.getDimLight() < dimLightThreshold &&
                        res.backQuality.getBlurry() < blurryThreshold &&
                        res.backQuality.getOccluded() < occludedThreshold &&
                        res.backQuality.getNormal() > normalThreshold &&
                        res.backStatus == 0;
                break;
            // SIDE_AUTO results and those with the unsupported side -1 never qualify.
            case SIDE_AUTO:
            default:
                qualified = false;
        }
        return qualified;
    }

    /**
     * Returns early when no scan is running, so a second call from a timeout, a failure or
     * stopScan does nothing more. A scanBeginTime of 0 marks that no scan is active.
     */
    public void resetScan() {
        if (!isScan){
            return;
        }
        isScan = false;
        scanBeginTime = 0;
        b.cancel();
    }

    public final void notifySideSuccess(final IdCardQualityResult result) {
        // Taken when the first side is cached; it later starts the second side's timeout and
        // duration clocks.
        sideSuccessTime = System.currentTimeMillis();
        if (null != listener) {
            // This IdCardInfo holds only the first side's result and no network data.
            listener.onOneSideSuccess(new IdCardInfo(result, null, apiKey, apiSecret));
        }
    }

    /**
     * @param ocrResult 网络返回值
     * @param content  {@link IdCardQualityResult}
     */
    @Override
    public void onNetworkFinished(HttpResult ocrResult, AbstractContentType content) {
        // Clearing the flag and ending the scan before notifying means frames after this callback
        // are ignored until startScan runs again.
        isNetworking = false;
        resetScan();

        // The request id header is passed on for both outcomes.
        final String requestId = ocrResult.getHeaderField("x-request-id");
        // processFrame sends only IdCardQualityResult objects, so the cast holds for its requests.
        final IdCardQualityResult resultContent = (IdCardQualityResult) content;
        if (null != listener) {
            if (ResultCode.OK == ocrResult.getResultCode()) {
                String secret = apiSecret.substring(0, 12);
                listener.onSuccess(ocrResult.getHttpStatusCode(), ocrResult.getCloudInternalCode(),
                        requestId, new IdCardInfo(resultContent,
                                ocrResult.getResultData(), apiKey, secret));
            } else {
                // On failure the IdCardInfo carries the scanned content but no result data, key or
                // secret.
                listener.onFailure(ocrResult.getResultCode(), ocrResult.getHttpStatusCode(),
                        ocrResult.getCloudInternalCode(), requestId,
                        new IdCardInfo(resultContent, null, null, null));
            }
        }
    }

    /**
     * Has the same effect as the inline steps processFrame takes before a request: further frames
     * are blocked and the listener is told.
     */
    @Override
    public void notifyNetworkBegin() {
        isNetworking = true;
        if (null != listener) {
            listener.onNetworkCheckBegin();
        }
    }
}
