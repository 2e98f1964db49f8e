/*
 * Runs the detector's lifecycle as tasks tagged with event codes through the inherited execute, so
 * init, scan start and stop, frame detection and release reach the detector from tasks rather than
 * from the caller directly. The expected order is start, init, startScan, repeated submitFrame,
 * stopScan, then release. start must come first, because it creates the detector that every task
 * uses. Pending stop or release tasks make submitFrame drop new frames, and shutdown follows once
 * the release task has run.
 */
package app.idcard.quality;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.common.util.SyncTaskService;
import com.sensetime.senseid.sdk.ocr.quality.id.OnIdCardScanListener;

import java.nio.ByteBuffer;

public final class IdCardScanTaskService extends SyncTaskService {
    private static final int EVENT_INIT = 1;
    private static final int EVENT_START_SCAN = 2;
    private static final int EVENT_DETECT = 3;
    private static final int EVENT_STOP_SCAN = 4;
    private static final int EVENT_RELEASE = 5;

    /**
     * Created in start and null until then.
     */
    public IdCardQualityDetector detector;
    /**
     * Latest frame copy; stopScan sets it to null, and detect tasks check for that before running.
     */
    public ByteBuffer frameBuffer;
    @Override
    public void start() {
        detector = new IdCardQualityDetector();
        super.start();
    }

    public void init(final String licensePath, final String modelPath,
              final String apiKey, final String apiSecret,
              final OnIdCardScanListener listener){
        execute(EVENT_INIT, new Runnable() {
            @Override
            public void run() {
                detector.listener = listener;

                // With an empty key or secret, the listener gets STID_E_API_KEY_SECRET_NULL and
                // nothing else is set: no thresholds, no license check and no handle.
                if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(apiSecret)) {
                    detector.listener.onFailure(ResultCode.STID_E_API_KEY_SECRET_NULL,
                            -1, -1, null, null);
                    return;
                }
                detector.apiKey = apiKey;
                detector.apiSecret = apiSecret;
                // Thresholds for isQualified: the five defect scores must be below these values,
                // and normal must be above 0.5.
                detector.incompleteThreshold = 0.5f;
                detector.highLightThreshold = 0.83f;
                detector.dimLightThreshold = 0.3f;
                detector.blurryThreshold = 0.8f;
                detector.occludedThreshold = 0.5f;
                detector.normalThreshold = 0.5f;
                detector.c = licensePath;
                // The model handle is created only after the license check returns OK; the first
                // non-OK code goes to onFailure, otherwise onInitialized is called.
                ResultCode code = detector.checkLicense(licensePath, null);
                if (code == ResultCode.OK) {
                    code = detector.createHandle(modelPath);
                }
                if (code != ResultCode.OK) {
                    detector.listener.onFailure(code, -1, -1, null, null);
                } else {
                    detector.listener.onInitialized();
                }
            }
        });
    }

    public void startScan(){
        execute(EVENT_START_SCAN, new Runnable() {
            @Override
            public void run() {
                detector.isScan = true;
                // Cleared so frames are processed again after an earlier network check.
                detector.isNetworking = false;
                // In double-side mode with keepSideCache and a cached side, only sideSuccessTime
                // restarts; the cached side and firstSideElapsed are kept, and the next request
                // still pairs with that side. Otherwise every scan field starts over.
                if (IdCardQualityDetector.DOUBLE_SIDE_SCAN == detector.scanMode
                        && detector.keepSideCache && detector.cachedSideResult != null) {
                    detector.sideSuccessTime = System.currentTimeMillis();
                } else {
                    detector.scanBeginTime = System.currentTimeMillis();
                    detector.sideSuccessTime = 0;
                    detector.cachedSideResult = null;
                    detector.firstSideElapsed = 0;
                }
            }
        });
    }

    public void stopScan(){
        execute(EVENT_STOP_SCAN, new Runnable() {
            @Override
            public void run() {
                // resetScan clears isScan, so any detect task that still runs stops at
                // processFrame's first check.
                detector.resetScan();
                if (null != frameBuffer) {
                    frameBuffer.clear();
                    frameBuffer = null;
                }
            }
        });
    }
    public void submitFrame(final Context context, final byte[] frame, final int width, final int height,
                            final Rect detection, final int rotation) {
        // Null or empty frames are dropped before any copy is made.
        if (frame == null || frame.length < 1) {
            return;
        }
        // Once a stop or release is queued, no new frames are queued behind it.
        if (hasTasks(EVENT_STOP_SCAN)) {
            return;
        }
        if (hasTasks(EVENT_RELEASE)) {
            return;
        }

        // Each frame is copied into a buffer of its own, which its detect task keeps, so a later
        // frame can't change the one being detected. stopScan nulls frameBuffer, so detect tasks
        // still queued return early.
        if (null != frameBuffer) {
            frameBuffer.clear();
        }
        frameBuffer = ByteBuffer.wrap(new byte[frame.length]);
        System.arraycopy(frame, 0, frameBuffer.array(), 0, frame.length);
        final ByteBuffer buffer = frameBuffer;

        execute(EVENT_DETECT, new Runnable() {
            @Override
            public void run() {
                if (frameBuffer == null) {
                    return;
                }
                detector.processFrame(context, buffer.array(), width, height, rotation, detection);
            }
        });
    }

    public void release() {
        execute(EVENT_RELEASE, new Runnable() {
            @Override
            public void run() {
                detector.releaseHandle();
            }
        });
    }

    @Override
    public void onPostExecute(final int what) {
        super.onPostExecute(what);
        // release is the last task
        if (what == EVENT_RELEASE) {
            // Called only after the release task has run, so the native handle is destroyed before
            // the service shuts down.
            shutdown();
        }
    }
}
