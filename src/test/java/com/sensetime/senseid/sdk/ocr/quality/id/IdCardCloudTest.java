/*
 * Robolectric tests that run whole scans against a local OCR cloud server built from the test key
 * and secret and from ScanSupport.cardText. They check the event order, the parsed IdCardInfo, the
 * cropped images, and the failure codes for a rejected secret and for a closed server. scan() must
 * run first: it starts the cloud, sets up the detector behind the licence, applies the scan
 * options and starts scanning. @After closes the cloud and releases the static SDK.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.card;
import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.idcard.quality.IdCardQualityDetector;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.senseid.OcrCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class IdCardCloudTest {
    private final ScanSupport.Recorder recorder = new ScanSupport.Recorder();
    private OcrCloudStandIn cloud;

    @After
    public void release() {
        if (cloud != null) {
            cloud.close();
        }
        IdCardApi.release();
    }

    private IdCardQualityDetector scan(int scanMode, int side) throws Exception {
        // The map is the key/secret pair the server accepts; the detector uses the same pair until
        // a test changes the secret.
        cloud = new OcrCloudStandIn(Map.of(ScanSupport.KEY, ScanSupport.SECRET), ScanSupport.cardText());
        IdCardQualityDetector detector = ScanSupport.behindLicence(recorder);
        IdCardApi.setScanOptions(scanMode, side, false);
        IdCardApi.start();
        return detector;
    }

    private static void input(byte[] frame) {
        // The crop is 560x420 (600-40 by 450-30), the size the front image must have.
        IdCardApi.inputData(RuntimeEnvironment.getApplication(), frame, ScanSupport.WIDTH, ScanSupport.HEIGHT,
                new Rect(40, 30, 600, 450), 0);
    }

    @Test
    public void oneSideScanSucceedsWithTheCardsText() throws Exception {
        scan(1, 1);
        input(card(false, false, false));
        waitFor(() -> recorder.has("success"));
        // One quality update for side 1, then the network check, then success; a one-side scan
        // reports no oneSide event.
        assertEquals("[quality:1, network, success]", recorder.events.toString());
        IdCardInfo info = recorder.info;
        assertEquals(1, info.getSide());
        assertEquals("张三", info.getName());
        assertEquals("110101199001020011", info.getNumber());
        assertEquals("1990", info.getYearOfBirth());
        assertTrue(info.isNameValid() && info.isDateOfBirthValid() && info.isNumberValid());
        // A front-only scan leaves the back's authority null and invalid.
        assertFalse(info.isAuthorityValid());
        assertNull(info.getAuthority());
        assertEquals(ImageClassify.NORMAL, info.getFrontImageClassify());
        assertEquals(560, info.getFrontImage().getWidth());
        assertEquals(420, info.getFrontImage().getHeight());
        // A successful scan ends the started state.
        assertFalse(IdCardApi.isStarted());
    }

    @Test
    public void twoSideScanCachesTheFirstSideAndSendsBoth() throws Exception {
        // Two-side mode with side 0 accepts either side first; the first back frame is reported as
        // oneSide with side 2.
        scan(2, 0);
        input(card(true, false, false));
        waitFor(() -> recorder.has("oneSide"));
        assertEquals(2, recorder.info.getSide());
        input(card(true, false, false));
        input(card(false, false, false));
        // Success comes only after a front arrives, and the result is merged as side 0 with fields
        // from both sides.
        waitFor(() -> recorder.has("success"));
        IdCardInfo info = recorder.info;
        assertEquals(0, info.getSide());
        assertEquals("张三", info.getName());
        assertEquals("北京市公安局", info.getAuthority());
        assertTrue(info.isAuthorityValid() && info.isTimeLimitValid() && info.isGenderValid());
        // Both sides' quality scores come with the merged result.
        assertTrue(info.getFrontQualityInfo().getNormal() > 0.5f && info.getBackQualityInfo().getNormal() > 0.5f);
        assertEquals(ImageClassify.NORMAL, info.getBackImageClassify());
        assertNotNull(info.getFrontImage());
        assertNotNull(info.getBackImage());
    }

    @Test
    public void cloudRefusalAndNoConnectionEndInFailure() throws Exception {
        IdCardQualityDetector detector = scan(1, 2);
        // With the wrong secret the server answers HTTP 401 and its unauthorized code, and both
        // codes reach onFailure as a server error.
        detector.apiSecret = "wrong-secret-0123456789";
        input(card(true, false, false));
        waitFor(() -> recorder.has("failure:" + ResultCode.STID_E_SERVER_ERROR));
        assertEquals(401, recorder.httpCode);
        assertEquals(OcrCloudStandIn.CODE_UNAUTHORIZED, recorder.cloudCode);

        cloud.close();
        cloud = null;
        // With the server closed the connection fails, reported as a network error with HTTP code
        // -1; the scan is started again first.
        IdCardApi.start();
        input(card(true, false, false));
        waitFor(() -> recorder.has("failure:" + ResultCode.STID_E_NETWORK_ERROR));
        assertEquals(-1, recorder.httpCode);
    }
}
