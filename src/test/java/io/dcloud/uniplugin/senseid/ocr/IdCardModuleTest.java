/*
 * Robolectric tests that drive the ID card scan from the JS side. A module call starts a scan
 * screen for result, and the test either runs that screen or fakes its result. The result is then
 * fed back to the module's onActivityResult, and the test checks what reached the JS callback
 * list. Each test builds its own host activity and module, and releases the SDK's state
 * afterwards.
 */
package io.dcloud.uniplugin.senseid.ocr;

import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.id.IdCardApi;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.uniplugin.senseid.common.ActivityUtils;
import io.dcloud.uniplugin.senseid.common.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdCardModuleTest {
    private final List<Object> callbacks = new ArrayList<>();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final IdCardModule module = new IdCardModule();

    @After
    public void release() {
        IdCardApi.release();
    }

    /** Calls the JS method and opens the screen it asks for; the test then drives the screen. */
    private ActivityController<IdCardActivity> scan(String options) {
        // The started intent is looked up on the host's shadow, so the instance must wrap the host
        // before scanIdCard is called.
        module.mWXSDKInstance = new WXSDKInstance(host);
        module.scanIdCard(JSONObject.parseObject(options), callbacks::add);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The {side:2} option must reach the screen as EXTRA_SCAN_SIDE 2. The default of 0 makes a
        // dropped option fail here.
        assertEquals(2, started.intent.getIntExtra(AbstractIdCardActivity.EXTRA_SCAN_SIDE, 0));
        // Returned unbuilt so each test picks how far the screen's lifecycle runs: create only, or
        // full setup.
        return Robolectric.buildActivity(IdCardActivity.class, started.intent);
    }

    private void handBack(Activity screen) {
        // Stands in for the framework handing the finished screen's result code and data back to
        // the module under the scan request code.
        module.onActivityResult(IdCardModule.REQUEST_SCAN_ID_CARD, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void scanFromJsReportsTheLicenceRefusalOrTheMissingPermission() {
        // No permissions are granted yet, and creating the screen alone already sets a result, so
        // the callback gets exactly one object, {code:2}.
        IdCardActivity screen = scan("{side:2}").create().get();
        handBack(screen);
        assertEquals("[{\"code\":2}]", callbacks.toString());

        // Once camera and storage are granted, the full lifecycle runs and the screen reaches the
        // SDK, which reports that its licence file is not found.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IdCardActivity second = scan("{side:2}").setup().get();
        // The screen does not finish at once, so the test waits for isFinishing before reading its
        // result.
        waitFor(second::isFinishing);
        handBack(second);
        // The expected code is the SDK's licence-file result passed through
        // ActivityUtils.convertResultCode.
        assertEquals(ActivityUtils.convertResultCode(ResultCode.STID_E_LICENSE_FILE_NOT_FOUND),
                ((JSONObject) callbacks.get(1)).getIntValue("code"));
    }

    @Test
    public void resultExtrasAndSavedImageReachTheCallback() {
        // Only the request is made here. The screen is never run, and its result is faked below.
        scan("{side:2,scanMode:1}");
        FileUtils files = new FileUtils(host);
        // Images for sides 1 and 0 both exist before the result arrives, so only the card side and
        // scan mode decide which paths are reported.
        files.saveIdCard(1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        files.saveIdCard(0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        module.onActivityResult(IdCardModule.REQUEST_SCAN_ID_CARD, Activity.RESULT_OK, new Intent()
                .putExtra(AbstractIdCardActivity.EXTRA_CARD_SIDE, 2)
                .putExtra(AbstractIdCardActivity.EXTRA_AUTHORITY, "北京市公安局"));
        JSONObject result = (JSONObject) callbacks.get(0);
        assertEquals(Activity.RESULT_OK, result.getIntValue("code"));
        // Result extras such as the authority are copied to the callback under the same key.
        assertEquals("北京市公安局", result.getString(AbstractIdCardActivity.EXTRA_AUTHORITY));
        assertEquals(files.getIdCardFile(1).getAbsolutePath(), result.getString("backImagePath"));
        // A side-0 file exists too, yet with card side 2 and scanMode 1 only the side-1 file is
        // reported, as the back image.
        assertFalse("the front was not scanned", result.containsKey("frontImagePath"));
    }
}
