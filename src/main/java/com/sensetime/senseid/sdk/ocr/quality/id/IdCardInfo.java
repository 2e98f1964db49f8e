/*
 * Holds the outcome of an ID card scan: quality scores and raw and ROI image bytes for each side,
 * plus the recognised text fields and one validity flag per field. mSide tells which halves are
 * filled (1 for front, 2 for back, 0 for both), and the constructors, the ROI image getters and
 * toString branch on it. One constructor copies only image and quality data from an
 * IdCardQualityResult. Another copies the same data, then parses a JSON string whose "info" object
 * is decrypted with the API key and secret into text fields. The third merges two single-side
 * instances, and bitmaps are built from the stored bytes through ImageUtil.bgrToBitmap on every
 * getter call.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

import app.idcard.quality.internal.ocr.core.crypto.SecurityDecryptor;
import app.idcard.quality.IdCardQualityResult;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.JsonReader;

import com.sensetime.senseid.sdk.ocr.quality.common.util.ImageUtil;

import java.io.IOException;
import java.io.StringReader;

public final class IdCardInfo {
    /**
     * Used only by toString to join year, month and day; for example, 1990, 01 and 02 become
     * 1990-01-02.
     */
    public static final String BIRTHDAY_DELIMITER = "-";

    /**
     * Read by the ROI image getters, by toString and by the JSON image-type cases to decide which
     * half applies.
     */
    public int mSide = -1;
    public QualityInfo mFrontQualityInfo;
    public QualityInfo mBackQualityInfo;

    // Original src image
    public byte[] mFrontRawImageData;
    /**
     * Each width and height belongs to the byte array beside it and is passed with it to
     * ImageUtil.bgrToBitmap.
     */
    public int mFrontRawImageHeight;
    public int mFrontRawImageWidth;
    public byte[] mBackRawImageData;
    public int mBackRawImageHeight;
    public int mBackRawImageWidth;

    /**
     * The ROI arrays are what getFrontImage and getBackImage convert, while the raw frames above
     * feed getOriginalFrontImage and getOriginalBackImage.
     */
    public byte[] mFrontRoiImageData;
    public int mFrontRoiImageHeight;
    public int mFrontRoiImageWidth;
    public byte[] mBackRoiImageData;
    public int mBackRoiImageHeight;
    public int mBackRoiImageWidth;

    // Front fields
    public String mName;
    /**
     * The validity flags stay false unless the "validity" JSON object carries the matching key. A
     * single "birthday" flag covers day, month and year.
     */
    public boolean mNameValidity;
    public String mNation;
    public String mGender;
    public boolean mGenderValidity;
    public String mBirthdayDay;
    public String mBirthdayMonth;
    public String mBirthdayYear;
    public boolean mBirthdayValidity;
    public String mAddress;
    public boolean mAddressValidity;
    public String mNumber;
    public boolean mNumberValidity;

    // Back fields
    public String mAuthority;
    public boolean mAuthorityValidity;
    public String mTimeLimit;
    public boolean mTimeLimitValidity;

    /**
     * Null unless secInfo had the matching image-type key and the side at that point in the parse
     * included this half.
     */
    public ImageClassify mFrontImageType;
    public ImageClassify mBackImageType;

    /**
     * Builds an instance with images and quality scores only; every text field stays null and
     * every validity flag stays false.
     */
    public IdCardInfo(IdCardQualityResult result) {
        mSide = result.side;
        // The cases fall through, so both side 1 and side 0 copy the front half here. Side 0 also
        // matches the second switch and so fills both halves, side 2 copies only the back, and any
        // other value copies nothing.
        switch (mSide) {
            case 1:
            case 0:
                mFrontQualityInfo = result.frontQuality;
                mFrontRawImageData = result.frontFrameData;
                mFrontRawImageWidth = result.frontFrameWidth;
                mFrontRawImageHeight = result.frontFrameHeight;
                mFrontRoiImageData = result.frontImageData;
                mFrontRoiImageWidth = result.frontImageWidth;
                mFrontRoiImageHeight = result.frontImageHeight;
                break;
        }
        switch (mSide) {
            case 2:
            case 0:
                mBackQualityInfo = result.backQuality;
                mBackRawImageData = result.backFrameData;
                mBackRawImageWidth = result.backFrameWidth;
                mBackRawImageHeight = result.backFrameHeight;
                mBackRoiImageData = result.backImageData;
                mBackRoiImageWidth = result.backImageWidth;
                mBackRoiImageHeight = result.backImageHeight;
                break;
        }
    }

    /**
     * Copies the same data as the single-argument constructor, then parses secInfo when it is not
     * empty.
     */
    public IdCardInfo(IdCardQualityResult qualityResult, String secInfo, String apiKey, String apiSecret) {
        mSide = qualityResult.side;
        switch (mSide) {
            case 1:
            case 0:
                mFrontQualityInfo = qualityResult.frontQuality;
                mFrontRawImageData = qualityResult.frontFrameData;
                mFrontRawImageWidth = qualityResult.frontFrameWidth;
                mFrontRawImageHeight = qualityResult.frontFrameHeight;
                mFrontRoiImageData = qualityResult.frontImageData;
                mFrontRoiImageWidth = qualityResult.frontImageWidth;
                mFrontRoiImageHeight = qualityResult.frontImageHeight;
                break;
        }
        switch (mSide) {
            case 2:
            case 0:
                mBackQualityInfo = qualityResult.backQuality;
                mBackRawImageData = qualityResult.backFrameData;
                mBackRawImageWidth = qualityResult.backFrameWidth;
                mBackRawImageHeight = qualityResult.backFrameHeight;
                mBackRoiImageData = qualityResult.backImageData;
                mBackRoiImageWidth = qualityResult.backImageWidth;
                mBackRoiImageHeight = qualityResult.backImageHeight;
                break;
        }
        // TextUtils.isEmpty is true for null as well as for an empty string; either one leaves
        // only the image and quality data.
        if (TextUtils.isEmpty(secInfo)) {
            return;
        }

        // Top-level keys may come in any order. Unknown keys are skipped with skipValue, so the
        // reader stays positioned on the next name.
        JsonReader reader = new JsonReader(new StringReader(secInfo));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "info":
                        // readInfo may overwrite mSide from the JSON. That changes the image-type
                        // cases below only if "info" comes before them, and the images already
                        // copied still follow qualityResult.side.
                        readInfo(reader, apiKey, apiSecret);
                        break;
                    case "validity":
                        readValidity(reader);
                        break;
                    case "front_image_type":
                        if (mSide == 1 || mSide == 0) {
                            mFrontImageType = getIdCardSource(reader.nextString());
                        } else {
                            // The value must still be consumed; otherwise the next nextName call
                            // would land on a value instead of a name.
                            reader.skipValue();
                        }
                        break;
                    case "back_image_type":
                        if (mSide == 2 || mSide == 0) {
                            mBackImageType = getIdCardSource(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException ignored) {
            // ignored
        } finally {
            // An IOException anywhere in the parse is swallowed, keeping the fields read up to
            // that point, and the reader is closed either way.
            try {
                reader.close();
            } catch (IOException ignored) {
                // ignored
            }
        }
    }

    public IdCardInfo(IdCardInfo front, IdCardInfo back) {
        // Each input must be a single side and the two sides must differ. For example, sides 1 and
        // 0, or 2 and 2, throw IllegalArgumentException.
        if (front.getSide() == 0 || back.getSide() == 0) {
            throw new IllegalArgumentException("Unsupported IdCardSide");
        }
        if (front.getSide() == back.getSide()) {
            throw new IllegalArgumentException("IdCardType must be different side!");
        }
        IdCardInfo frontInfo;
        IdCardInfo backInfo;
        // Roles come from each input's side, not from the parameter name, so a back-side instance
        // passed as front still ends up on the back.
        if (front.getSide() == 1) {
            frontInfo = front;
        } else if (back.getSide() == 1) {
            frontInfo = back;
        } else {
            frontInfo = null;
        }
        if (front.getSide() == 2) {
            backInfo = front;
        } else if (back.getSide() == 2) {
            backInfo = back;
        } else {
            backInfo = null;
        }
        // Fields are copied by reference, so the byte arrays and QualityInfo objects are shared
        // with the source instances.
        if (frontInfo != null) {
            mFrontQualityInfo = frontInfo.mFrontQualityInfo;
            mFrontRawImageData = frontInfo.mFrontRawImageData;
            mFrontRawImageWidth = frontInfo.mFrontRawImageWidth;
            mFrontRawImageHeight = frontInfo.mFrontRawImageHeight;
            mFrontRoiImageData = frontInfo.mFrontRoiImageData;
            mFrontRoiImageWidth = frontInfo.mFrontRoiImageWidth;
            mFrontRoiImageHeight = frontInfo.mFrontRoiImageHeight;
            mName = frontInfo.mName;
            mNameValidity = frontInfo.mNameValidity;
            mGender = frontInfo.mGender;
            mGenderValidity = frontInfo.mGenderValidity;
            mNation = frontInfo.mNation;
            mBirthdayDay = frontInfo.mBirthdayDay;
            mBirthdayMonth = frontInfo.mBirthdayMonth;
            mBirthdayYear = frontInfo.mBirthdayYear;
            mBirthdayValidity = frontInfo.mBirthdayValidity;
            mAddress = frontInfo.mAddress;
            mAddressValidity = frontInfo.mAddressValidity;
            mNumber = frontInfo.mNumber;
            mNumberValidity = frontInfo.mNumberValidity;

            mFrontImageType = frontInfo.mFrontImageType;
        }
        if (backInfo != null) {
            mBackQualityInfo = backInfo.mBackQualityInfo;
            mBackRawImageData = backInfo.mBackRawImageData;
            mBackRawImageWidth = backInfo.mBackRawImageWidth;
            mBackRawImageHeight = backInfo.mBackRawImageHeight;
            mBackRoiImageData = backInfo.mBackRoiImageData;
            mBackRoiImageWidth = backInfo.mBackRoiImageWidth;
            mBackRoiImageHeight = backInfo.mBackRoiImageHeight;
            mAuthority = backInfo.mAuthority;
            mAuthorityValidity = backInfo.mAuthorityValidity;
            mTimeLimit = backInfo.mTimeLimit;
            mTimeLimitValidity = backInfo.mTimeLimitValidity;

            mBackImageType = backInfo.mBackImageType;
        }
        // Inputs with sides 1 and 2 give 0. If neither input had side 1 or 2, no branch runs and
        // mSide keeps its initial -1.
        if (frontInfo != null && backInfo != null) {
            mSide = 0;
        } else if (frontInfo != null) {
            mSide = 1;
        } else if (backInfo != null) {
            mSide = 2;
        }
    }

    /**
     * Any string other than the five listed, including "unknown", maps to UNKNOWN.
     */
    private ImageClassify getIdCardSource(String sourceString) {
        ImageClassify imageClass = ImageClassify.UNKNOWN;
        switch (sourceString) {
            case "normal":
                imageClass = ImageClassify.NORMAL;
                break;
            case "photocopy":
                imageClass = ImageClassify.PHOTOCOPY;
                break;
            case "ps":
                imageClass = ImageClassify.PS;
                break;
            case "reversion":
                imageClass = ImageClassify.REVERSION;
                break;
            case "other":
                imageClass = ImageClassify.OTHER;
                break;
            case "unknown":
            default:
                break;
        }
        return imageClass;
    }

    /**
     * Parses the decrypted JSON into the text fields of both sides, whatever mSide is. Keys not
     * listed are skipped, and a malformed string throws IOException, which readInfo catches.
     */
    private void readEncryptedData(String encryptedData) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(encryptedData));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "name":
                    mName = reader.nextString();
                    break;
                case "gender":
                    mGender = reader.nextString();
                    break;
                case "nation":
                    mNation = reader.nextString();
                    break;
                case "day":
                    mBirthdayDay = reader.nextString();
                    break;
                case "month":
                    mBirthdayMonth = reader.nextString();
                    break;
                case "year":
                    mBirthdayYear = reader.nextString();
                    break;
                case "address":
                    mAddress = reader.nextString();
                    break;
                case "idnumber":
                    mNumber = reader.nextString();
                    break;
                case "authority":
                    mAuthority = reader.nextString();
                    break;
                case "timelimit":
                    mTimeLimit = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    private void readInfo(JsonReader reader, String apiKey, String apiSecret) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String next = reader.nextName();
            switch (next) {
                case "side":
                    // Overwrites the side taken from the quality result; image-type keys that come
                    // later in secInfo are checked against this new value.
                    mSide = reader.nextInt();
                    break;
                case "encrypted_json":
                    try {
                        // nextString runs before decryption, so the value is consumed even if
                        // decryption or parsing fails. Such a failure is printed, parsing moves on
                        // to the next key, and the text fields keep whatever was set before.
                        String jsonString = SecurityDecryptor.decrypt(apiKey, apiSecret, reader.nextString());
                        readEncryptedData(jsonString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Fills the validity flags from a JSON object of booleans; a missing key leaves its flag false
     * and unknown keys are skipped.
     */
    private void readValidity(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String nextName = reader.nextName();
            switch (nextName) {
                case "name":
                    mNameValidity = reader.nextBoolean();
                    break;
                case "gender":
                    mGenderValidity = reader.nextBoolean();
                    break;
                case "birthday":
                    mBirthdayValidity = reader.nextBoolean();
                    break;
                case "address":
                    mAddressValidity = reader.nextBoolean();
                    break;
                case "idnumber":
                    mNumberValidity = reader.nextBoolean();
                    break;
                case "authority":
                    mAuthorityValidity = reader.nextBoolean();
                    break;
                case "timelimit":
                    mTimeLimitValidity = reader.nextBoolean();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Get ID card back ROI image object.
     * <p>
     * If call this interface with your front image object,
     * it will return null.
     */
    public Bitmap getBackImage() {
        // Returns null unless the side is back or both and ROI bytes exist; a new conversion runs
        // on each call.
        if (mSide == 2 || mSide == 0) {
            if (mBackRoiImageData != null) {
                return ImageUtil.bgrToBitmap(mBackRoiImageData, mBackRoiImageWidth, mBackRoiImageHeight);
            }
        }
        return null;
    }

    public ImageClassify getBackImageClassify() {
        return mBackImageType;
    }

    /**
     * Get ID card back image quality info if detected quality.
     *
     * @return May null if no quality info in the back image.
     */
    public QualityInfo getBackQualityInfo() {
        return mBackQualityInfo;
    }

    public String getDayOfBirth() {
        return mBirthdayDay;
    }

    /**
     * Get ID card front ROI image object.
     * <p>
     * If call this interface with your back image object,
     * it will return null.
     */
    public Bitmap getFrontImage() {
        // Mirrors getBackImage for the front half, accepting sides 1 and 0.
        if (mSide == 1 || mSide == 0) {
            if (mFrontRoiImageData != null) {
                return ImageUtil
                        .bgrToBitmap(mFrontRoiImageData, mFrontRoiImageWidth, mFrontRoiImageHeight);
            }
        }
        return null;
    }

    /**
     * Get front image classify.
     */
    public ImageClassify getFrontImageClassify() {
        return mFrontImageType;
    }

    /**
     * Get ID card front image quality info if detected quality.
     *
     * @return May null if no quality info in the front image.
     */
    public QualityInfo getFrontQualityInfo() {
        return mFrontQualityInfo;
    }

    public String getGender() {
        return mGender;
    }

    public String getMonthOfBirth() {
        return mBirthdayMonth;
    }

    public String getName() {
        return mName;
    }

    public String getNation() {
        return mNation;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * Get original ID card back image object.
     * <p>
     * Returns null if there is no original back image data.
     */
    public Bitmap getOriginalBackImage() {
        // Checks only for data, not mSide, so it returns an image whenever back frame bytes were
        // copied in.
        if (mBackRawImageData == null) {
            return null;
        }
        return ImageUtil.bgrToBitmap(mBackRawImageData, mBackRawImageWidth, mBackRawImageHeight);
    }

    /**
     * Get original ID card front image object.
     * <p>
     * Returns null if there is no original front image data.
     */
    public Bitmap getOriginalFrontImage() {
        if (mFrontRawImageData == null) {
            return null;
        }
        return ImageUtil.bgrToBitmap(mFrontRawImageData, mFrontRawImageWidth, mFrontRawImageHeight);
    }

    public int getSide() {
        return mSide;
    }

    public String getTimeLimit() {
        return mTimeLimit;
    }

    public String getYearOfBirth() {
        return mBirthdayYear;
    }

    public boolean isAddressValid() {
        return mAddressValidity;
    }

    public boolean isAuthorityValid() {
        return mAuthorityValidity;
    }

    public boolean isDateOfBirthValid() {
        return mBirthdayValidity;
    }

    public boolean isGenderValid() {
        return mGenderValidity;
    }

    public boolean isNameValid() {
        return mNameValidity;
    }

    public boolean isNumberValid() {
        return mNumberValidity;
    }

    public boolean isTimeLimitValid() {
        return mTimeLimitValidity;
    }

    @Override
    public String toString() {
        // Side 1 prints FRONT and side 2 prints BACK. Missing birthday parts print as null through
        // string concatenation, for example null-null-null.
        return "IdCardInfo[" + "side:" + (mSide == 1 ? "FRONT"
                : (mSide == 2 ? "BACK" : "BOTH"))
                + ", name:" + mName
                + ", gender:" + mGender
                + ", birthday:" + mBirthdayYear + BIRTHDAY_DELIMITER
                + mBirthdayMonth + BIRTHDAY_DELIMITER
                + mBirthdayDay
                + ", address:" + mAddress
                + ", number:" + mNumber
                + ", authority:" + mAuthority
                + ", time limit:" + mTimeLimit
                + ", front image type:" + mFrontImageType
                + ", back image type:" + mBackImageType
                + "]";
    }
}
