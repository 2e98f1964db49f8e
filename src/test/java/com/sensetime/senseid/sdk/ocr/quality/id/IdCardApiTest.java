/*
 * Robolectric tests of IdCardApi's static lifecycle: init refusals, option checks, timeout and
 * detection failures, frames that only update quality, stop and release with versions, and merging
 * front and back IdCardInfo. Most tests call ScanSupport.behindLicence, which leaves a detector
 * with a model handle and the recorder as its listener. Events arrive through the main looper, so
 * checks wait with waitFor. The @After release resets the static SDK between tests.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.KEY;
import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.SECRET;
import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.card;
import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import app.idcard.quality.IdCardQualityDetector;
import app.idcard.quality.IdCardQualityResult;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCardApiTest {
    /**
     * Crop rectangle covering the whole 640x480 test frame.
     */
    private static final Rect FULL = new Rect(0, 0, ScanSupport.WIDTH, ScanSupport.HEIGHT);
    private final ScanSupport.Recorder recorder = new ScanSupport.Recorder();

    @After
    public void release() {
        // IdCardApi keeps its state in statics, so each test must release it or the next init is
        // refused as a wrong-state call.
        IdCardApi.release();
    }

    private void input(byte[] frame, Rect rect) {
        // Always rotation 0 and the test frame size; only the frame and the crop rectangle vary.
        IdCardApi.inputData(RuntimeEnvironment.getApplication(), frame, ScanSupport.WIDTH, ScanSupport.HEIGHT,
                rect, 0);
    }

    @Test
    public void initIsRefusedByTheLicenceForEmptyKeysAndWhenRepeated() throws Exception {
        // Neither path exists, so the licence check reports a missing file.
        IdCardApi.init("/no/licence", "/no/model", KEY, SECRET, recorder);
        waitFor(() -> recorder.events.size() == 1);
        assertEquals("failure:" + ResultCode.STID_E_LICENSE_FILE_NOT_FOUND, recorder.events.get(0));

        // A second init without release is refused as a wrong-state call, even though the first
        // one failed.
        IdCardApi.init("/no/licence", "/no/model", KEY, SECRET, recorder);
        waitFor(() -> recorder.events.size() == 2);
        assertEquals("failure:" + ResultCode.STID_E_CALL_API_IN_WRONG_STATE, recorder.events.get(1));

        IdCardApi.release();
        // With an existing licence file and an empty secret, the key/secret code is the one
        // reported.
        IdCardApi.init(ScanSupport.write("licence", "x").getPath(), "/no/model", KEY, "", recorder);
        waitFor(() -> recorder.events.size() == 3);
        assertEquals("failure:" + ResultCode.STID_E_API_KEY_SECRET_NULL, recorder.events.get(2));
        IdCardApi.release();

        ScanSupport.behindLicence(recorder);
        IdCardQualityDetector detector = IdCardApi.sIdCardService.detector;
        // Calls createHandle directly: a missing model file and an empty one give different codes.
        assertEquals(ResultCode.STID_E_MODEL_FILE_NOT_FOUND, detector.createHandle("/no/model"));
        assertEquals(ResultCode.STID_E_MODEL_INVALID, detector.createHandle(ScanSupport.write("model", "").getPath()));
    }

    @Test
    public void badOptionsAreReportedAndTimeoutReachesTheDetector() throws Exception {
        IdCardQualityDetector detector = ScanSupport.behindLicence(recorder);
        // Valid settings raise no event: two-side mode with side 0, a positive timeout and a blur
        // threshold of 1.0.
        IdCardApi.setScanOptions(2, 0, true);
        IdCardApi.setTimeout(7);
        IdCardApi.setBlurryThreshold(1.0f);
        waitFor(() -> true);
        assertTrue(recorder.events.isEmpty());
        // The timeout in seconds is handed on to the detector's field.
        assertEquals(7, detector.timeoutSeconds);

        // Five invalid calls: one-side mode with side 0, scan mode 3, a negative timeout, and
        // thresholds of 1.5 and -0.1, each reported once as invalid arguments.
        IdCardApi.setScanOptions(1, 0, false);
        IdCardApi.setScanOptions(3, 1, false);
        IdCardApi.setTimeout(-1);
        IdCardApi.setHighLightThreshold(1.5f);
        IdCardApi.setNormalThreshold(-0.1f);
        waitFor(() -> recorder.events.size() == 5);
        for (String event : recorder.events) {
            assertEquals("failure:" + ResultCode.STID_E_INVALID_ARGUMENTS, event);
        }
    }

    @Test
    public void timeoutAndDetectionFailureEndTheScan() throws Exception {
        ScanSupport.behindLicence(recorder);
        IdCardApi.setTimeout(1);
        IdCardApi.start();
        waitFor(IdCardApi::isStarted);
        // Sleeps 100 ms past the 1-second timeout, so the next frame is reported as a timeout and
        // the scan stops.
        Thread.sleep(1100);
        input(card(false, false, false), FULL);
        waitFor(() -> !recorder.events.isEmpty());
        assertEquals("failure:" + ResultCode.STID_E_TIMEOUT, recorder.events.get(0));
        assertFalse(IdCardApi.isStarted());

        IdCardApi.setTimeout(0);
        IdCardApi.start();
        waitFor(IdCardApi::isStarted);
        // This rectangle lies wholly outside the 640x480 frame, so the scan ends with a detection
        // failure rather than a timeout.
        input(card(false, false, false), new Rect(700, 500, 800, 600));
        waitFor(() -> recorder.events.size() == 2);
        assertEquals("failure:" + ResultCode.STID_E_DETECT_FAIL, recorder.events.get(1));
    }

    @Test
    public void poorFramesOnlyUpdateTheQuality() throws Exception {
        IdCardQualityDetector detector = ScanSupport.behindLicence(recorder);
        IdCardApi.start();
        // Frames come one right after another: each is detected as it was, not as the next one.
        input(card(false, true, false), FULL);
        input(card(false, false, true), FULL);
        input(card(true, false, false), FULL);
        // An all-zero frame; it produces no quality event, so four frames give three events.
        input(new byte[ScanSupport.WIDTH * ScanSupport.HEIGHT * 3 / 2], FULL);
        waitFor(() -> recorder.events.size() == 3);
        waitFor(() -> !IdCardApi.sIdCardService.hasTasks(3));
        waitFor(() -> true);
        // Blurred and dim fronts fail their thresholds; a back is not the side asked for; an empty
        // frame shows no card.
        assertEquals("[quality:1, quality:1, quality:2]", recorder.events.toString());
        // No frame passed its checks, so no network check began.
        assertFalse(detector.isNetworking);
    }

    @Test
    public void stopReleaseAndVersions() throws Exception {
        assertEquals("1.6.0", IdCardApi.getSdkVersion());
        // The library version is known only between a successful handle creation and release.
        assertNull(IdCardApi.getLibraryVersion());
        ScanSupport.behindLicence(recorder);
        assertEquals("stand-in-1.0", IdCardApi.getLibraryVersion());
        IdCardApi.start();
        waitFor(IdCardApi::isStarted);
        IdCardApi.stop();
        waitFor(() -> !IdCardApi.isStarted());
        IdCardApi.release();
        assertFalse(IdCardApi.isStarted());
        assertNull(IdCardApi.getLibraryVersion());
        // After release, frames are ignored and no event reaches the recorder.
        input(card(false, false, false), FULL);
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void frontAndBackInfoMerge() {
        // Each side's info is built from a result whose JSON gives its side; the front's normal
        // score 0.9 must come through the merge.
        IdCardInfo front = new IdCardInfo(new IdCardQualityResult("{\"side\":\"front\",\"normal\":0.9}",
                new byte[3], 1, 1, new byte[3], 1, 1, 0));
        front.mName = "张三";
        IdCardInfo back = new IdCardInfo(new IdCardQualityResult("{\"side\":\"back\"}",
                new byte[3], 1, 1, new byte[3], 1, 1, 0));
        back.mAuthority = "北京市公安局";
        // Back first, front second; the merged info is side 0 and takes each field from the side
        // that holds it.
        IdCardInfo both = new IdCardInfo(back, front);
        assertEquals(0, both.getSide());
        assertEquals("张三", both.getName());
        assertEquals("北京市公安局", both.getAuthority());
        assertEquals(0.9f, both.getFrontQualityInfo().getNormal(), 0);
        assertTrue(both.toString().startsWith("IdCardInfo[side:BOTH, name:张三"));
        try {
            // Merging two infos of the same side throws IllegalArgumentException.
            new IdCardInfo(front, front);
            throw new AssertionError("same side merged");
        } catch (IllegalArgumentException expected) {
        }
    }
}
