package com.sensetime.senseid.sdk.ocr.quality;

/**
 * One frame's detection, as the native library hands it back. The frame and the region are packed
 * B, G, R bytes.
 */
public final class DetectResult {
    private final int mStatus;
    private final byte[] mFrame;
    private final int mFrameHeight;
    private final int mFrameWidth;
    private final int mResultCode;
    private final String mQualityJson;
    private final byte[] mRegion;
    private final int mRegionHeight;
    private final int mRegionWidth;

    public DetectResult(int status, byte[] frame, int frameHeight, int frameWidth, int resultCode,
                        String qualityJson, byte[] region, int regionHeight, int regionWidth) {
        mStatus = status;
        mFrame = frame;
        mFrameHeight = frameHeight;
        mFrameWidth = frameWidth;
        mResultCode = resultCode;
        mQualityJson = qualityJson;
        mRegion = region;
        mRegionHeight = regionHeight;
        mRegionWidth = regionWidth;
    }

    /** Status of the card in the frame, 0 when usable. */
    public int a() {
        return mStatus;
    }

    public byte[] b() {
        return mFrame;
    }

    public int c() {
        return mFrameHeight;
    }

    public int d() {
        return mFrameWidth;
    }

    /** 0 when detection ran, otherwise the library's error code. */
    public int e() {
        return mResultCode;
    }

    public String f() {
        return mQualityJson;
    }

    public byte[] g() {
        return mRegion;
    }

    public int h() {
        return mRegionHeight;
    }

    public int i() {
        return mRegionWidth;
    }
}
