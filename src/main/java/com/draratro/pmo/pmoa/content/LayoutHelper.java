/*
 * Computes display sizes for a ContentDto. getRotatedImageSize checks the stored width and height
 * and swaps them through OrientationUtil when the content can rotate and has a thumbnail
 * orientation. getIdealImageSize scales that result to a given height. Neither method throws:
 * failures are logged, the first returns null and the second falls back to a fixed 3:2 box.
 */
package com.draratro.pmo.pmoa.content;

import android.util.Pair;

import com.draratro.pmo.pmoa.util.PmoLog;

public class LayoutHelper {

    private static final String TAG = "LayoutHelper";

    /** 
     * 待受確認画像サイズ(横) 
     */
    private static final int PENDING_IMAGE_RATIO_WIDTH = 2;

    /** 
     * 待受確認画像サイズ(縦) 
     */
    private static final int PENDING_IMAGE_RATIO_HEIGHT = 3;

    /**
     * 表示時の縦横も考慮し、縦横の画像サイズを返す。（画像の実サイズが縦横逆の場合も考慮する）
     */
    public static Pair<Integer, Integer> getRotatedImageSize(ContentDto content) {

        // Stays null when any check below throws, because the catch only logs, so callers must
        // handle a null result.
        Pair<Integer, Integer> size = null;
        
        try {

            if (content == null) {
                throw new IllegalStateException("content == null");
            }
            if ((content.mWidth == null) || (0 >= content.mWidth)) {
                throw new IllegalStateException("invalid content.mWidth: " + content.mWidth);
            }
            if ((content.mHeight == null) || (0 >= content.mHeight)) {
                throw new IllegalStateException("invalid content.mHeight: " + content.mHeight);
            }

            // In the else branch canRotate() is already true. Orientations 5 to 8 swap the pair,
            // e.g. 4000x3000 with 6 gives 3000x4000.
            if ((!content.canRotate()) || (null == content.mThumbnailOrientation)) {
                // 回転無し
                size = new Pair<Integer, Integer>(content.mWidth, content.mHeight);
            } else {
                // 回転あり（画像の実サイズと表示時のサイズは縦横逆の場合あり）
                size = OrientationUtil.getRotatedSize(content.mWidth, content.mHeight, content.mThumbnailOrientation, content.canRotate());
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return size;
    }

    public static Pair<Integer, Integer> getIdealImageSize(ContentDto content, int safeHeight) {

        Pair<Integer, Integer> size = null;

        try {
            size = getRotatedImageSize(content);  // 縦横の画像サイズ
            if (size == null) {
                throw new IllegalStateException("size == null");
            }

            int width = size.first;
            int height = size.second;

            // Panoramic sizes ignore the real aspect ratio. With safeHeight 600, a wide image
            // becomes 1200x600 and a tall or square one 300x600, using integer division.
            if (content.isPanoramic()) {
                // パノラマ画像のサイズを算出
                if (width > height) {
                    width = (safeHeight * PENDING_IMAGE_RATIO_WIDTH);
                    height = safeHeight;
                } else {
                    width = (safeHeight / PENDING_IMAGE_RATIO_WIDTH);
                    height = safeHeight;
                }
            } else {
                // 画像サイズを算出
                width = (width * safeHeight) / height;
                height = safeHeight;
            }
            size = new Pair<Integer, Integer>(width, height);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (size == null) {
            // Reached when content is null or has an invalid size. With safeHeight 600 it gives
            // 900x600.
            size = new Pair<Integer, Integer>((safeHeight * PENDING_IMAGE_RATIO_HEIGHT) / PENDING_IMAGE_RATIO_WIDTH, safeHeight);
        }

        return size;
    }
}
