/*
 * Robolectric tests of the scan screen IdCardActivity. They cover a two-side scan from preview
 * frames to the result intent and saved files, mapping the overlay frame into a picture turned 90
 * degrees, and closing by button, by back, on denied permission and on a camera without preview
 * sizes. open() grants permissions and runs create, start, resume and visible, but not
 * onPostCreate. Tests that need the SDK therefore set it up with ScanSupport.behindLicence and
 * call the screen listener's onInitialized themselves. @After releases the static SDK and clears
 * the camera info that Robolectric keeps.
 */
package io.dcloud.uniplugin.senseid.ocr;

import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.card;
import static com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sensetime.senseid.sdk.ocr.quality.id.IdCardApi;
import com.sensetime.senseid.sdk.ocr.quality.id.OnIdCardScanListener;
import com.sensetime.senseid.sdk.ocr.quality.id.ScanSupport;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.senseid.common.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import stub.senseid.OcrCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class IdCardActivityTest {

    @After
    public void release() {
        IdCardApi.release();
        // Robolectric keeps the camera's info and parameters from test to test.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * With granted false, permissions stay as an earlier call left them.
     */
    private static ActivityController<IdCardActivity> open(int side, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdCardActivity.class)
                .putExtra(AbstractIdCardActivity.EXTRA_SCAN_SIDE, side);
        // onPostCreate, which inits the SDK, is left out: the test starts it behind the licence check.
        return Robolectric.buildActivity(IdCardActivity.class, intent).create().start().resume().visible();
    }

    @Test
    public void bothSidesScanFromFramesToResult() throws Exception {
        // Side 3 asks for both sides: the overlay takes that side type and the tip is the
        // automatic one.
        ActivityController<IdCardActivity> controller = open(3, true);
        IdCardActivity activity = controller.get();
        TextView tips = activity.findViewById(R.id.tips);
        assertEquals(activity.getString(R.string.scan_tip_auto), tips.getText().toString());
        assertEquals(3, activity.mOverlayView.sideType);

        // The screen's private listener is read by reflection so SDK events reach the screen
        // itself.
        Field field = IdCardActivity.class.getDeclaredField("mListener");
        field.setAccessible(true);
        OnIdCardScanListener listener = (OnIdCardScanListener) field.get(activity);
        try (OcrCloudStandIn cloud = new OcrCloudStandIn(Map.of(ScanSupport.KEY, ScanSupport.SECRET),
                ScanSupport.cardText())) {
            ScanSupport.behindLicence(listener);
            // Stands in for onPostCreate's init callback; it starts the scan, as the wait for
            // isStarted shows.
            listener.onInitialized();
            waitFor(IdCardApi::isStarted);

            byte[] front = card(false, false, false);
            // Frames go in through the camera preview callback, with no camera object.
            activity.onPreviewFrame(front, null);
            waitFor(() -> tips.getText().toString().equals(activity.getString(R.string.scan_success)));
            // One second of looper time later, the success tip has changed to the back prompt.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(activity.getString(R.string.scan_tip_back), tips.getText().toString());

            activity.onPreviewFrame(card(true, false, false), null);
            // The second side completes the scan and the screen finishes; the cloud stays open
            // until then.
            waitFor(activity::isFinishing);
        }
        assertEquals(View.VISIBLE, activity.mLoadingView.getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Side 0 means both. The birthday is built from year, month and day with dashes, the time
        // limit is passed as returned, and the image type is normal.
        assertEquals(0, result.getIntExtra(AbstractIdCardActivity.EXTRA_CARD_SIDE, -1));
        assertEquals("张三", result.getStringExtra(AbstractIdCardActivity.EXTRA_NAME));
        assertEquals("1990-01-02", result.getStringExtra(AbstractIdCardActivity.EXTRA_BIRTHDAY));
        assertEquals("2020.01.01-2040.01.01", result.getStringExtra(AbstractIdCardActivity.EXTRA_TIMELIMIT));
        assertEquals("normal", result.getStringExtra(AbstractIdCardActivity.EXTRA_IMAGE_TYPE));
        FileUtils files = new FileUtils(activity);
        assertTrue(files.getIdCardFile(0).length() > 0 && files.getIdCardFile(1).length() > 0);
        assertNotNull(ResultImageHelper.getInstance().getFrontImage());
        assertNotNull(ResultImageHelper.getInstance().getBackImage());

        // Leaving the screen stops the spinner for good.
        controller.pause();
        // After pause, running further main-looper tasks leaves the spinner's rotation unchanged.
        float rotation = activity.mLoadingView.getRotation();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(rotation, activity.mLoadingView.getRotation(), 0);
    }

    @Test
    public void overlayFrameIsMappedIntoTheTurnedPicture() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera mounted at 90 degrees, so the sensor picture is turned against the view.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        IdCardActivity activity = open(1, true).get();
        assertEquals(activity.getString(R.string.scan_tip_front), ((TextView) activity.findViewById(R.id.tips)).getText().toString());
        // The view shows the 640x480 picture turned upright, 480 wide and 640 high.
        View preview = activity.mCameraPreview;
        // Traced: turned, so scaleX = 480/480 and scaleY = 640/640, both 1. The 90 case gives (top
        // 100, 480-100 = 380, bottom 500, 480-20 = 460).
        preview.layout(0, 0, 480, 640);
        assertEquals(new Rect(100, 380, 500, 460),
                activity.mCameraPreview.convertViewRectToPicture(new Rect(20, 100, 100, 500)));
    }

    @Test
    public void screenClosesOnBackAndCloseAndWithoutPermissionOrCamera() {
        IdCardActivity activity = open(2, true).get();
        // The close button finishes the screen; a new screen for side 2 shows the back tip, and
        // the toolbar's first child (its navigation button) finishes it too.
        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        activity = open(2, true).get();
        assertEquals(activity.getString(R.string.scan_tip_back), ((TextView) activity.findViewById(R.id.tips)).getText().toString());
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        // Without camera permission the screen finishes in onCreate with result code 2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A screen that finishes in onCreate is not resumed.
        activity = Robolectric.buildActivity(IdCardActivity.class).create().get();
        assertEquals(2, shadowOf(activity).getResultCode());

        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        String sizes = parameters.get("preview-size-values");
        // With no preview sizes the screen finishes with result code 3 before the library is
        // initialized; the finally block restores the sizes because Robolectric keeps camera
        // parameters across tests.
        parameters.set("preview-size-values", "");
        camera.setParameters(parameters);
        try {
            activity = open(1, true).get();
            assertEquals(3, shadowOf(activity).getResultCode());
            assertFalse(activity.mLibraryInitialized);
        } finally {
            parameters.set("preview-size-values", sizes);
            camera.setParameters(parameters);
            camera.release();
        }
    }
}
