/*
 * Base screen for scanning an identity card with the camera. onCreate checks permissions, reads
 * which side to scan from the launching intent, builds the layout and configures a camera.
 * onResume starts the preview and makes the activity the frame callback. Subclasses implement
 * onPreviewFrame and set mLibraryInitialized once their recognizer is ready. onPause stops and
 * releases both the IdCardApi engine and the preview and always ends the activity, so a scan
 * cannot continue after the screen is left. Outcomes reach the caller only as setResult codes plus
 * intent extras keyed by the constants below.
 */
package io.dcloud.uniplugin.senseid.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sensetime.senseid.sdk.ocr.quality.id.IdCardApi;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.senseid.common.SenseCamera;
import io.dcloud.uniplugin.senseid.ocr.camera.SenseCameraPreview;

import java.io.IOException;

abstract class AbstractIdCardActivity extends AppCompatActivity implements Camera.PreviewCallback, SenseCameraPreview.StartListener {
    public final static String EXTRA_TIMELIMIT = "extra_timelimit";
    public final static String EXTRA_SCAN_MODE = "extra_scan_mode";
    // 需要扫描的面 1表示正面 2表示反面 3表示正反面 默认为正面
    public final static String EXTRA_SCAN_SIDE = "extra_scan_side";
    public final static String EXTRA_FRONT_IMAGE_SOURCE = "extra_front_image_source";
    public final static String EXTRA_BACK_IMAGE_SOURCE = "extra_back_image_source";

    public final static String EXTRA_AUTHORITY = "extra_authority";
    public final static String EXTRA_NAME = "extra_name";
    public final static String EXTRA_GENDER = "extra_gender";
    public final static String EXTRA_ADDRESS = "extra_address";
    public final static String EXTRA_BIRTHDAY = "extra_birthday";
    public final static String EXTRA_NUMBER = "extra_number";
    public final static String EXTRA_NATION = "extra_nation";
    public final static String EXTRA_CARD_SIDE = "extra_card_side";
    /**
     * Unlike the other keys, this one does not follow the extra_ pattern; IdCardActivity stores
     * the lower-cased image classification name under it.
     */
    public final static String EXTRA_IMAGE_TYPE = "isOriginal";

    protected final static String MODEL_FILE_NAME = "M_Ocr_Idcard_Detect_Align_Quality_Mobile_wp_half_2.4.3.model";
    protected final static String LICENSE_FILE_NAME = "SENSEID_OCR.lic";

    /**
     * Passed unchanged to IdCardApi.init along with the license and model paths.
     */
    protected final static String API_KEY = "YOUR_API_KEY";
    protected final static String API_SECRET = "YOUR_API_SECRET";

    /**
     * Only requested from the camera builder; frame handling reads the real size back from
     * mCamera.getPreviewSize() instead of these constants.
     */
    protected static final int DEFAULT_PREVIEW_WIDTH = 1280;
    protected static final int DEFAULT_PREVIEW_HEIGHT = 960;

    protected SenseCameraPreview mCameraPreview;
    protected SenseCamera mCamera;

    protected View mLoadingView = null;
    protected TextView mTipsView = null;
    protected View ivClose = null;
    protected CardOverlayView mOverlayView = null;

    /**
     * Filled from EXTRA_SCAN_SIDE in onCreate and used for the tip text, the overlay's guide
     * picture and the scan options.
     */
    protected int mSide = 1;
    /**
     * Passed to IdCardApi.setScanOptions unless mSide is 3, which forces mode 2.
     */
    protected int mScanMode = 1;

    /**
     * Gate read by onPreviewFrame: it stays false until the engine reports that it is initialized,
     * and onPause resets it.
     */
    protected boolean mLibraryInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Result code 2 means a permission was missing. Returning before setContentView leaves the
        // views and camera null. Because finish() is called inside onCreate, the framework skips
        // onResume and onPause, which use them.
        if (!checkPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setResult(2);
            finish();
            return;
        }




        setContentView(R.layout.activity_idcard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mOverlayView = findViewById(R.id.overlay);
        mTipsView = findViewById(R.id.tips);
        ivClose = findViewById(R.id.iv_close);

        // Both extras default to 1, so a launch without extras scans the front in mode 1.
        mSide = getIntent().getIntExtra(EXTRA_SCAN_SIDE, 1);
        mScanMode = getIntent().getIntExtra(EXTRA_SCAN_MODE, 1);
        // Value 2 selects the back tip; any value other than 1 or 2, including 3, gets the auto
        // tip.
        mTipsView.setText(mSide == 1 ? R.string.scan_tip_front
                : (mSide == 2 ? R.string.scan_tip_back : R.string.scan_tip_auto));
        mLoadingView = findViewById(R.id.img_loading);
        mOverlayView.setSideType(mSide);

        mCameraPreview = findViewById(R.id.camera_preview);
        mCameraPreview.setStartListener(this);
        // The camera is only configured here; the preview starts it in onResume.
        mCamera = new SenseCamera.Builder(this)
                .setRequestedFps(120.0f)
                .setRequestedPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT)
                .build();
        // The close icon goes through onBackPressed, while the toolbar arrow calls finish
        // directly.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns true for a null or empty list and below API 23, where permissions are granted at
     * install. Otherwise it returns false at the first permission not granted, without requesting
     * it.
     */
    protected boolean checkPermission(String... permissions) {
        if (permissions == null || permissions.length < 1) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String string : permissions) {
            if (checkSelfPermission(string) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If start throws IOException, the error is only printed and the screen stays open
            // without receiving frames.
            mCameraPreview.start(mCamera);
            mCamera.setOnPreviewFrameCallback(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the engine is stopped and released, so frames that arrive later are
        // dropped.
        mLibraryInitialized = false;
        IdCardApi.stop();
        IdCardApi.release();
        mCameraPreview.stop();
        mCameraPreview.release();
        mLoadingView.setVisibility(View.GONE);
        mLoadingView.animate().cancel();
        // Once finish() has already been called, as in onSuccess and onFail, a later setResult no
        // longer changes the returned result. This cancel therefore only takes effect when the
        // screen is left without an earlier finish.
        setResult(Activity.RESULT_CANCELED);
        if (!isFinishing()) finish();
    }

    /**
     * Failure callback of SenseCameraPreview.StartListener; it ends the screen with result code 3.
     */
    @Override
    public void onFail() {
        setResult(3);
        if (!isFinishing()) finish();
    }
}
