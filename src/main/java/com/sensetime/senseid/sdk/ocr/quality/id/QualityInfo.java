/*
 * Six fixed quality scores for one card side, matching the six threshold setters in IdCardApi and
 * returned by IdCardInfo's quality getters. Each score is set once in the constructor. Callers
 * must pass the scores in the constructor's order: incomplete, highLight, dimLight, blurry,
 * occluded, normal.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

public final class QualityInfo {
    public final float mIncomplete;
    public final float mHighLight;
    public final float mDimLight;
    public final float mBlurry;
    public final float mOccluded;
    public final float mNormal;

    public QualityInfo(float incomplete, float highLight, float dimLight, float blurry,
                float occluded, float normal) {
        mIncomplete = incomplete;
        mHighLight = highLight;
        mDimLight = dimLight;
        mBlurry = blurry;
        mOccluded = occluded;
        mNormal = normal;
    }

    public float getBlurry() {
        return mBlurry;
    }

    public float getDimLight() {
        return mDimLight;
    }

    public float getHighLight() {
        return mHighLight;
    }

    public float getIncomplete() {
        return mIncomplete;
    }

    public float getNormal() {
        return mNormal;
    }

    public float getOccluded() {
        return mOccluded;
    }
}
