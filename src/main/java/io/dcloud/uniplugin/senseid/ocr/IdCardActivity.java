/*
 * Concrete scanner that drives the IdCardApi recognizer. onPostCreate copies the model and license
 * from assets to app storage and calls IdCardApi.init with mListener. When the listener receives
 * onInitialized, it sets the scan options, starts the engine and opens the frame gate. Each camera
 * frame then goes to IdCardApi.inputData together with the overlay window mapped to picture
 * coordinates. The listener turns a final result into extras, saved images and ResultImageHelper
 * bitmaps, or into a failure code, and finishes the activity in both cases.
 */
package io.dcloud.uniplugin.senseid.ocr;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.common.util.FileUtil;
import com.sensetime.senseid.sdk.ocr.quality.id.IdCardApi;
import com.sensetime.senseid.sdk.ocr.quality.id.IdCardInfo;
import com.sensetime.senseid.sdk.ocr.quality.id.OnIdCardScanListener;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.senseid.common.ActivityUtils;
import io.dcloud.uniplugin.senseid.common.FileUtils;

import java.io.File;

public class IdCardActivity extends AbstractIdCardActivity {
    private OnIdCardScanListener mListener = new OnIdCardScanListener() {

        @Override
        public void onInitialized() {
            // Frames are accepted only after setScanOptions and start, because the flag is set
            // last.
            // Side 3 (both sides) is a two-side scan with either side first.
            IdCardApi.setScanOptions(mSide == 3 ? 2 : mScanMode, mSide == 3 ? 0 : mSide, false);
            IdCardApi.start();
            mLibraryInitialized = true;
        }

        // A null idCardInfo finishes without setResult, leaving the default cancelled result. Side
        // 0 holds both faces and passes through both blocks below, back first.
        @Override
        public void onSuccess(int httpCode, int cloudStatus, String requestId, final IdCardInfo idCardInfo) {
            if (idCardInfo != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_CARD_SIDE, idCardInfo.getSide());
                // If any back field is invalid, the screen finishes before setResult is called.
                // For side 0 this also means the front is never read.
                if (idCardInfo.getSide() == 2
                        || idCardInfo.getSide() == 0) {

                    if (!idCardInfo.mAuthorityValidity || !idCardInfo.mTimeLimitValidity) {
                        finish();
                        return;
                    }
                    resultIntent.putExtra(EXTRA_AUTHORITY, idCardInfo.getAuthority());
                    resultIntent.putExtra(EXTRA_TIMELIMIT, idCardInfo.getTimeLimit());
                    resultIntent.putExtra(EXTRA_BACK_IMAGE_SOURCE, idCardInfo.getBackImageClassify().name());
                    // For side 0, the front block below writes the same key, so the front
                    // classification replaces this value.
                    resultIntent.putExtra(EXTRA_IMAGE_TYPE, idCardInfo.getBackImageClassify().name().toLowerCase());
                    FileUtils fileUtils = new FileUtils(IdCardActivity.this);
                    // The first argument is 1 for the back and 0 for the front, which differs from
                    // the side numbers, where 1 is the front.
                    fileUtils.saveIdCard(1, idCardInfo.getBackImage());
                    ResultImageHelper.getInstance().setBackImage(idCardInfo.getBackImage());
                }
                if (idCardInfo.getSide() == 1
                        || idCardInfo.getSide() == 0) {

                    // Nation and address are copied without any validity check; only these four
                    // fields must be valid.
                    if (!idCardInfo.mNameValidity || !idCardInfo.mGenderValidity
                            || !idCardInfo.mBirthdayValidity || !idCardInfo.mNumberValidity) {
                        finish();
                        return;
                    }
                    resultIntent.putExtra(EXTRA_NAME, idCardInfo.getName());
                    resultIntent.putExtra(EXTRA_GENDER, idCardInfo.getGender());
                    resultIntent.putExtra(EXTRA_NATION, idCardInfo.getNation());
                    // The birthday extra is added only when all three parts are non-empty. For
                    // example, 1990, 01 and 02 become "1990-01-02"; otherwise the key is absent.
                    if (!TextUtils.isEmpty(idCardInfo.getYearOfBirth())
                            && !TextUtils.isEmpty(idCardInfo.getMonthOfBirth())
                            && !TextUtils.isEmpty(idCardInfo.getDayOfBirth())) {
                        resultIntent.putExtra(EXTRA_BIRTHDAY, idCardInfo.getYearOfBirth() + "-" + idCardInfo.getMonthOfBirth() + "-" + idCardInfo.getDayOfBirth());
                    }
                    resultIntent.putExtra(EXTRA_ADDRESS, idCardInfo.getAddress());
                    resultIntent.putExtra(EXTRA_NUMBER, idCardInfo.getNumber());

                    resultIntent.putExtra(EXTRA_FRONT_IMAGE_SOURCE, idCardInfo.getFrontImageClassify().name());
                    resultIntent.putExtra(EXTRA_IMAGE_TYPE, idCardInfo.getFrontImageClassify().name().toLowerCase());
                    FileUtils fileUtils = new FileUtils(IdCardActivity.this);
                    fileUtils.saveIdCard(0, idCardInfo.getFrontImage());
                    ResultImageHelper.getInstance().setFrontImage(idCardInfo.getFrontImage());
                }
                setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
        }

        // No extras are attached; the result code comes from ActivityUtils.convertResultCode.
        @Override
        public void onFailure(ResultCode resultCode, int httpCode, int cloudStatus, String requestId, IdCardInfo idCardInfo) {
            setResult(ActivityUtils.convertResultCode(resultCode));
            finish();
        }

        @Override
        public void onNetworkCheckBegin() {
            // onPause hides this view and cancels its animation.
            mLoadingView.setVisibility(View.VISIBLE);
            // Each turn is -360° over 350 ms. onAnimationEnd resets the rotation to 0 and restarts
            // with the same listener, so the spin loops and the value stays within one turn, until
            // it is cancelled (onPause does).
            mLoadingView.animate().rotationBy(-360).setDuration(350).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                // After a cancel, Animator still calls onAnimationEnd. This flag stops that call
                // from starting another turn, and every restart reuses the same listener and
                // therefore the same flag.
                private boolean mCancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mCancelled) {
                        return;
                    }
                    mLoadingView.setRotation(0);
                    mLoadingView.animate().rotationBy(-360).setDuration(350).setListener(this).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }

        @Override
        public void onOneSideSuccess(final IdCardInfo idCardInfo) {
            // Both updates are posted to the view's UI thread. The success text shows at once;
            // 1000 ms later the tip asks for the side not yet captured: back after side 1, front
            // otherwise.
            mTipsView.post(new Runnable() {
                @Override
                public void run() {
                    mTipsView.setText(R.string.scan_success);
                }
            });
            mTipsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTipsView.setText(idCardInfo.getSide() == 1 ? R.string.scan_tip_back : R.string.scan_tip_front);
                }
            }, 1000);
        }

        // Quality scores are ignored, so no tip reacts to glare, blur or occlusion.
        @Override
        public void onQualityInfoUpdate(int side, float incomplete, float highLight, float dimLight, float blurry, float occluded, float normal) {
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both files are copied from assets on every create, before init, because init takes them
        // as file paths.
        final String licensePath = new File(getExternalFilesDir("license"), LICENSE_FILE_NAME).getAbsolutePath();
        final String modelPath = new File(getExternalFilesDir("models"), MODEL_FILE_NAME).getAbsolutePath();
        FileUtil.copyAssetsToFile(this, MODEL_FILE_NAME, modelPath);
        // 拷贝license 文件到设备
        FileUtil.copyAssetsToFile(this, LICENSE_FILE_NAME, licensePath);
        IdCardApi.init(licensePath, modelPath, API_KEY, API_SECRET, mListener);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving before onInitialized, or after onPause, are dropped here.
        if (!mLibraryInitialized) {
            return;
        }

        // get preview image rotation
        int rotationAngle = mCamera.getRotationDegrees();
        // The mask bounds are in view coordinates and are converted for each frame. The size
        // passed is the camera's actual preview size.
        IdCardApi.inputData(this, data,
                mCamera.getPreviewSize().getWidth(), mCamera.getPreviewSize().getHeight(),
                mCameraPreview.convertViewRectToPicture(mOverlayView.getMaskBounds()),
                rotationAngle);
    }
}
