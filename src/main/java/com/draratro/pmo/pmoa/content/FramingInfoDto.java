/*
 * Parses a framing string of the form X-Y_WxH into four public int fields, offsetX, offsetY, width
 * and height, which start at 0. The constructor only delegates to setFramingInfo, which stores the
 * raw string and then parses it. isEmpty reports on that stored string, not on whether parsing
 * succeeded.
 */
package com.draratro.pmo.pmoa.content;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

public class FramingInfoDto {

    private static final String TAG = "FramingInfoDto";

    /**
     * Kept exactly as given, even when it fails to parse, so isEmpty returns false for a malformed
     * but non-empty value.
     */
    private String strFramingInfo;

    public int offsetX = 0;
    public int offsetY = 0;
    public int width = 0;
    public int height = 0;

    /**
     * コンストラクタ
     * @param strFramingInfo フレーミング情報の文字列
     */
    public FramingInfoDto(final String strFramingInfo) {
        setFramingInfo(strFramingInfo);
    }

    /**
     * フレーミング情報の文字列から整数値に変換
     * @param strFramingInfo
     */
    public void setFramingInfo(final String strFramingInfo) {
        this.strFramingInfo = strFramingInfo;
        // The string is stored before this check, but on null or empty input the four int fields
        // keep their old values: 0 on a fresh object, or the last successful parse on reuse.
        if (TextUtils.isEmpty(strFramingInfo)) {
            PmoLog.d(TAG, "strFramingInfo is empty");
            return;
        }

        // _ で START_POINT_X-START_POINT_Y と SAMPLING_SIZE_WIDTHxSAMPLING_SIZE_HEIGHTに分割
        String[] stringArray = strFramingInfo.split("_", 0);
        if ((stringArray != null) &&
                (stringArray.length >= 2) &&
                (!TextUtils.isEmpty(stringArray[0])) &&
                (!TextUtils.isEmpty(stringArray[1]))) {

            // START_POINT_X と START_POINT_Y に分割
            String[] stringOffsetArray = stringArray[0].split("-", 0);
            // A leading minus sign leaves an empty first piece, so -5-10_4x5 is rejected. Pieces
            // past the second are ignored, so 1-2-3_4x5 gives offsets 1 and 2.
            if ((stringOffsetArray != null) &&
                    (stringOffsetArray.length >= 2) &&
                    (!TextUtils.isEmpty(stringOffsetArray[0])) &&
                    (!TextUtils.isEmpty(stringOffsetArray[1]))) {

                // SAMPLING_SIZE_WIDTH と SAMPLING_SIZE_HEIGHT に分割
                String[] stringSamplingSizeArray = stringArray[1].split("x", 0);
                if ((stringSamplingSizeArray != null) &&
                        (stringSamplingSizeArray.length >= 2) &&
                        (!TextUtils.isEmpty(stringSamplingSizeArray[0])) &&
                        (!TextUtils.isEmpty(stringSamplingSizeArray[1]))) {

                    // 文字列から整数値に変換
                    offsetX = Integer.parseInt(stringOffsetArray[0]);
                    offsetY = Integer.parseInt(stringOffsetArray[1]);
                    width = Integer.parseInt(stringSamplingSizeArray[0]);
                    height = Integer.parseInt(stringSamplingSizeArray[1]);

                } else {
                    PmoLog.e(TAG, "strFramingInfo is invalid : " + strFramingInfo);
                }

            } else {
                PmoLog.e(TAG, "strFramingInfo is invalid : " + strFramingInfo);
            }

        } else {
            PmoLog.e(TAG, "strFramingInfo is invalid : " + strFramingInfo);
        }
    }

    /**
     * フレーミング情報をチェック
     * @return true:空の場合
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(strFramingInfo);
    }
}
