package com.sensetime.senseid.sdk.ocr.quality;

import com.sensetime.senseid.sdk.ocr.quality.common.network.HttpResult;
import com.sensetime.senseid.sdk.ocr.quality.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.network.OcrHttpUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Java side of the SDK's native library: licence, model handle, frame detection.
 */
public abstract class AbstractOcrQualityLibrary {
    static {
        System.loadLibrary("stid_ocr_quality");
    }

    /** Native handle of the loaded model, 0 when there is none. */
    public long a;
    public final OcrHttpUtils b = new OcrHttpUtils();
    /** Licence file path. */
    public String c;

    /**
     * Checks the licence, given as its content or, when that is null, read from the file.
     */
    public ResultCode checkLicense(String licensePath, String licenseContent) {
        if (licenseContent == null) {
            try {
                licenseContent = new String(Files.readAllBytes(new File(licensePath).toPath()),
                        StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                return ResultCode.STID_E_LICENSE_FILE_NOT_FOUND;
            }
        }
        return nativeCheckLicense(licenseContent) == 0 ? ResultCode.OK : ResultCode.STID_E_LICENSE_INVALID;
    }

    public ResultCode createHandle(String modelPath) {
        File model = modelPath == null ? null : new File(modelPath);
        if (model == null || !model.isFile() || !model.canRead()) {
            return ResultCode.STID_E_MODEL_FILE_NOT_FOUND;
        }
        a = nativeCreateHandle(modelPath);
        return a == 0 ? ResultCode.STID_E_MODEL_INVALID : ResultCode.OK;
    }

    public String getLibraryVersion() {
        return nativeGetLibraryVersion();
    }

    public abstract void onNetworkFinished(HttpResult result, AbstractContentType content);

    public abstract void notifyNetworkBegin();

    public native int nativeCheckLicense(String licenseContent);

    public native long nativeCreateHandle(String modelPath);

    public native String nativeGetLibraryVersion();

    /**
     * Detects the card inside the rectangle of an NV21 frame.
     */
    public native DetectResult nativeDetect(byte[] image, int width, int height, int orientation,
                                            int left, int top, int right, int bottom);

    public native void nativeDestroyHandle();
}
