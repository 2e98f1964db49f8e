/*
 * Categories for what a card image shows, chosen in IdCardInfo from the JSON image-type strings.
 */
package com.sensetime.senseid.sdk.ocr.quality.id;

public enum ImageClassify {
    /**
     * 正常证件照片
     */
    NORMAL,

    /**
     * 证件照片复印件
     */
    PHOTOCOPY,

    /**
     * 证件照片PS过
     */
    PS,

    /**
     * 正常身份证上下颠倒拍摄的
     */
    REVERSION,

    /**
     * 其他正常证件的照片
     */
    OTHER,

    /**
     * 表示无法判断类型
     */
    UNKNOWN,
}
