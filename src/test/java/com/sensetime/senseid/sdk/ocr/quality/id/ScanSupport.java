package com.sensetime.senseid.sdk.ocr.quality.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import app.idcard.quality.IdCardQualityDetector;
import app.idcard.quality.MainThreadScanListener;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.common.util.FileUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: card frames, the SDK set up behind its licence check, waiting for events. */
public final class ScanSupport {
    public static final String KEY = "test-key";
    public static final String SECRET = "test-secret-0123456789";
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    /** The model that the scan screen copies out of the app's assets. */
    public static final String MODEL = "M_Ocr_Idcard_Detect_Align_Quality_Mobile_wp_half_2.4.3.model";

    private ScanSupport() {
    }

    /** Records every event, in order, as "name" or "failure:CODE". */
    public static class Recorder implements OnIdCardScanListener {
        public final List<String> events = new ArrayList<>();
        public IdCardInfo info;
        public int httpCode;
        public int cloudCode;

        @Override public void onInitialized() { events.add("initialized"); }
        @Override public void onQualityInfoUpdate(int side, float a, float b, float c, float d, float e, float f) {
            events.add("quality:" + side);
        }
        @Override public void onOneSideSuccess(IdCardInfo idCardInfo) { events.add("oneSide"); info = idCardInfo; }
        @Override public void onNetworkCheckBegin() { events.add("network"); }
        @Override public void onSuccess(int http, int cloud, String requestId, IdCardInfo idCardInfo) {
            events.add("success");
            info = idCardInfo;
        }
        @Override public void onFailure(ResultCode code, int http, int cloud, String requestId, IdCardInfo data) {
            events.add("failure:" + code);
            httpCode = http;
            cloudCode = cloud;
        }

        public boolean has(String event) {
            return events.contains(event);
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // One task at a time: the scan screen's spinner turns until the screen pauses, so
            // idle() would not return.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 100 && !looper.isIdle() && !condition.getAsBoolean(); i++) {
                looper.runOneTask();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File write(String name, String content) throws IOException {
        File file = File.createTempFile(name, null);
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Copies the model out of the assets as the scan screen does and inits the SDK, which the
     * licence check refuses, then does what init does after the check: creates the handle from
     * that model. Events after that go to the listener.
     */
    public static IdCardQualityDetector behindLicence(OnIdCardScanListener listener) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String model = new File(app.getExternalFilesDir("models"), MODEL).getAbsolutePath();
        FileUtil.copyAssetsToFile(app, MODEL, model);
        Recorder init = new Recorder();
        IdCardApi.init(write("licence", "no licence").getPath(), model, KEY, SECRET, init);
        waitFor(() -> !init.events.isEmpty());
        assertEquals("failure:" + ResultCode.STID_E_LICENSE_INVALID, init.events.get(0));
        IdCardQualityDetector detector = IdCardApi.sIdCardService.detector;
        detector.listener = new MainThreadScanListener(listener);
        assertEquals(ResultCode.OK, detector.createHandle(model));
        signApp();
        return detector;
    }

    /** Signs the app's package, as an installed app always is, with the cloud stand-in's certificate. */
    public static void signApp() throws IOException {
        File certificate = new File(new File(System.getProperty("cloud.keystore")).getParentFile(), "cloud.cer");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Files.readAllBytes(certificate.toPath()))};
    }

    /**
     * An NV21 frame: a dark background, and over all of it a light card with sharp dark print; the
     * back has a red emblem. A blurred card has soft print; a dim one is a fifth as bright.
     */
    public static byte[] card(boolean back, boolean blurred, boolean dim) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int print = blurred ? 150 + (int) (50 * Math.sin(x / 40.0)) : (x / 4 + y / 8) % 3 == 0 ? 40 : 200;
                frame[y * WIDTH + x] = (byte) (dim ? print / 5 : print);
            }
        }
        for (int i = WIDTH * HEIGHT; i < frame.length; i += 2) {
            int x = (i - WIDTH * HEIGHT) % WIDTH, y = 2 * ((i - WIDTH * HEIGHT) / WIDTH);
            boolean emblem = back && x < WIDTH / 3 && y < HEIGHT / 3;
            frame[i] = (byte) (emblem ? 220 : 128);
            frame[i + 1] = (byte) (emblem ? 90 : 128);
        }
        return frame;
    }

    /** The text the OCR cloud stand-in returns for the card. */
    public static JSONObject cardText() throws Exception {
        return new JSONObject("{front:{name:'张三',gender:'男',nation:'汉',year:'1990',month:'01',day:'02',"
                + "address:'北京市',idnumber:'110101199001020011'},back:{authority:'北京市公安局',timelimit:'2020.01.01-2040.01.01'}}");
    }
}
