/*
 * Holds one ID card quality result: its side, per-side quality scores and status, and per-side
 * frame and image bytes. A per-frame instance is built from the detector's quality JSON. parseJson
 * sets the side and that side's QualityInfo, and the constructor then files the frame, image and
 * status under the same side. A merged instance combines one front and one back result for the
 * double-side request. generateContentJson turns whatever is present into the request body, adding
 * both sides' scores and images when they are available.
 */
package app.idcard.quality;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.JsonReader;

import com.sensetime.senseid.sdk.ocr.quality.common.property.PropertyImage;
import com.sensetime.senseid.sdk.ocr.quality.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.quality.common.util.ImageUtil;
import com.sensetime.senseid.sdk.ocr.quality.id.QualityInfo;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and filled per side; fields of a side not seen stay null or 0, and
 * generateContentJson skips those.
 */
public final class IdCardQualityResult extends AbstractContentType {

    /**
     * 多次检测的数据融合到这一次结果中
     * @param other 其他面的结果
     * @param qualityResult 要融合的另一个结果
     */
    public IdCardQualityResult(IdCardQualityResult other, IdCardQualityResult qualityResult) {
        // Rejects null inputs, SIDE_AUTO inputs and two results of the same side, so an already
        // merged result cannot be merged again.
        if (null == other || null == qualityResult) {
            throw new IllegalArgumentException("Parameter can not be null!");
        }
        if (other.side == SIDE_AUTO || qualityResult.side == SIDE_AUTO) {
            throw new IllegalArgumentException("unsupported IdCardSide!");
        }
        if (other.side == qualityResult.side) {
            throw new IllegalArgumentException("IdCardQualityType must be different side!");
        }

        final IdCardQualityResult frontResult;
        final IdCardQualityResult backResult;

        // The sides differ and neither is SIDE_AUTO, so at most one input is front and one back;
        // pairing a result of side -1 with a front one leaves backResult null.
        if (other.side == SIDE_FRONT) {
            frontResult = other;
        } else if (qualityResult.side == SIDE_FRONT) {
            frontResult = qualityResult;
        } else {
            frontResult = null;
        }

        if (other.side == SIDE_BACK) {
            backResult = other;
        } else if (qualityResult.side == SIDE_BACK) {
            backResult = qualityResult;
        } else {
            backResult = null;
        }

        // Each side's frame, image, quality scores and status are carried over, so
        // generateContentJson writes both sides' scores for the merged result.
        if (null != frontResult) {
            frontQuality = frontResult.frontQuality;
            frontStatus = frontResult.frontStatus;
            frontFrameData = frontResult.frontFrameData;
            frontFrameWidth = frontResult.frontFrameWidth;
            frontFrameHeight = frontResult.frontFrameHeight;

            frontImageData = frontResult.frontImageData;
            frontImageWidth = frontResult.frontImageWidth;
            frontImageHeight = frontResult.frontImageHeight;
        }

        if (null != backResult) {
            backQuality = backResult.backQuality;
            backStatus = backResult.backStatus;
            backFrameData = backResult.backFrameData;
            backFrameWidth = backResult.backFrameWidth;
            backFrameHeight = backResult.backFrameHeight;

            backImageData = backResult.backImageData;
            backImageWidth = backResult.backImageWidth;
            backImageHeight = backResult.backImageHeight;
        }

        // Gives SIDE_AUTO for a front and back pair; for example, a cached FRONT and a new BACK
        // give 0. A pair with one unsupported input keeps the other input's side.
        if (null != frontResult && null != backResult) {
            side = SIDE_AUTO;
        } else if (null != frontResult) {
            side = SIDE_FRONT;
        } else if (null != backResult) {
            side = SIDE_BACK;
        }
    }

    /**
     * Frame bytes and size from detection, stored by reference, not copied.
     */
    public byte[] frontFrameData;
    public int frontFrameWidth;
    public int frontFrameHeight;

    /**
     * Image bytes, converted from BGR to a Bitmap in generateContentJson only when both width and
     * height are positive.
     */
    public byte[] frontImageData;
    public int frontImageWidth;
    public int frontImageHeight;

    public byte[] backFrameData;
    public int backFrameWidth;
    public int backFrameHeight;

    public byte[] backImageData;
    public int backImageWidth;
    public int backImageHeight;

    /**
     * Per-frame result. The side comes from qualityJson, and frame, image and status go only into
     * that side's fields. If the JSON names no known side, these values are all discarded and side
     * stays -1.
     */
    public IdCardQualityResult(String qualityJson, byte[] frameData, int frameWidth, int frameHeight,
                                byte[] imageData, int imageWidth, int imageHeight, /* these are image data */
                                int statusCode) {

        try {
            // parseJson must run first, because the branch below depends on the side it sets. A
            // malformed-JSON IOException surfaces as IllegalArgumentException, so callers need not
            // declare it.
            parseJson(qualityJson);
            if (side == SIDE_FRONT) {
                frontFrameData = frameData;
                frontFrameWidth = frameWidth;
                frontFrameHeight = frameHeight;
                frontImageData = imageData;
                frontImageWidth = imageWidth;
                frontImageHeight = imageHeight;
                frontStatus = statusCode;
            } else if (side == SIDE_BACK) {
                backFrameData = frameData;
                backFrameWidth = frameWidth;
                backFrameHeight = frameHeight;
                backImageData = imageData;
                backImageWidth = imageWidth;
                backImageHeight = imageHeight;
                backStatus = statusCode;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns 0 for any string that Float.valueOf rejects; for example, abc gives 0 while 0.42
     * gives 0.42.
     */
    public final float parseFloatOrDefault(String value) {
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void parseJson(String json) throws IOException {
        // Null or empty JSON leaves side at -1 with no quality info, so such a result never
        // qualifies.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        JsonReader reader = new JsonReader(new StringReader(json));

        try {
            // The JSON must be one object. Each known key is read with nextString, which also
            // returns a number in its string form, and unknown keys are skipped.
            reader.beginObject();
            // A missing key leaves its score at -1, which is distinct from the 0 a malformed
            // number yields.
            float incomplete = -1f;
            float highLight = -1f;
            float dimLight = -1f;
            float blurry = -1f;
            float occlude = -1f;
            float normal = -1f;

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "side":
                        String sideValue = reader.nextString();
                        // An empty side string leaves side unchanged; any value other than the two
                        // known names marks it unsupported.
                        if (!TextUtils.isEmpty(sideValue)) {
                            if (FRONT.equals(sideValue)) {
                                side = SIDE_FRONT;
                            } else if (BACK.equals(sideValue)) {
                                side = SIDE_BACK;
                            } else {
                                side = SIDE_UNSUPPORTED;
                            }
                        }
                        break;
                    case "incomplete":
                        incomplete = parseFloatOrDefault(reader.nextString());
                        break;
                    case "high_light":
                        highLight = parseFloatOrDefault(reader.nextString());
                        break;
                    case "dim_light":
                        dimLight = parseFloatOrDefault(reader.nextString());
                        break;
                    case "blurry":
                        blurry = parseFloatOrDefault(reader.nextString());
                        break;
                    case "occluded":
                        occlude = parseFloatOrDefault(reader.nextString());
                        break;
                    case "normal":
                        normal = parseFloatOrDefault(reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            // QualityInfo is built only after every key is read, so key order does not matter;
            // with an unknown side the scores are discarded.
            if (side == SIDE_FRONT) {
                frontQuality = new QualityInfo(incomplete, highLight, dimLight, blurry, occlude, normal);
            } else if (side == SIDE_BACK) {
                backQuality = new QualityInfo(incomplete, highLight, dimLight, blurry, occlude, normal);
            }

            reader.endObject();
        } finally {
            reader.close();
        }
    }
    public static final int SIDE_AUTO = 0;  /*< Either SIDE_FRONT or SIDE_BACK; both sides for a combined result */
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    /**
     * Stays -1 until parseJson or the merge constructor sets it.
     */
    public int side = SIDE_UNSUPPORTED; // error default

    public static final int SIDE_UNSUPPORTED = -1;

    public int frontStatus;
    public int backStatus;
    private static final String FRONT = "front";
    private static final String BACK = "back";

    public QualityInfo frontQuality;
    public QualityInfo backQuality;

    /**
     * Starts from the common fields and adds duration, result, SDK version, side and an
     * encrypt_type of 2. A merged result writes side 0 and both score groups; a single-side result
     * writes only its own side's group.
     */
    @Override
    public JSONObject generateContentJson(Context context, long duration, int result, String sdkVersion) {
        JSONObject json =  super.generateCommonContentJson();

        try {
            json.put("duration", duration);
            json.put("result", result);
            json.put("sdk_ver", sdkVersion);
            json.put("side", side);
            json.put("encrypt_type", 2);

            if (frontQuality != null) {
                json.put("front_incomplete", frontQuality.getIncomplete());
                json.put("front_high_light", frontQuality.getHighLight());
                json.put("front_dim_light", frontQuality.getDimLight());
                json.put("front_blurry", frontQuality.getBlurry());
                json.put("front_occluded", frontQuality.getOccluded());
                json.put("front_normal", frontQuality.getNormal());
            }

            if (backQuality != null ) {
                json.put("back_incomplete", backQuality.getIncomplete());
                json.put("back_high_light", backQuality.getHighLight());
                json.put("back_dim_light", backQuality.getDimLight());
                json.put("back_blurry", backQuality.getBlurry());
                json.put("back_occluded", backQuality.getOccluded());
                json.put("back_normal", backQuality.getNormal());
            }

            // Each image is converted, encoded into the body, and then recycled at once, so its
            // pixel memory is released before the next image is built.
            if (backImageData != null && backImageWidth > 0 && backImageHeight > 0) {
                final Bitmap backImage = ImageUtil.bgrToBitmap(backImageData, backImageWidth, backImageHeight);
                json.put("back_image", PropertyImage.encodeBitmap(
                        context,
                        "1.0.0",
                        "senseid_card_quality",
                        "1.6.0",
                        null,
                        backImage,
                        100, false));
                backImage.recycle();
            }

            if (frontImageData != null && frontImageWidth > 0 && frontImageHeight > 0) {
                final Bitmap frontImage = ImageUtil.bgrToBitmap(frontImageData, frontImageWidth, frontImageHeight);
                json.put("front_image", PropertyImage.encodeBitmap(
                        context,
                        "1.0.0",
                        "senseid_card_quality",
                        "1.6.0",
                        null,
                        frontImage, 100, false));
                frontImage.recycle();
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
