/*
 * Sizes one image for a row of inline thumbnails. The constructor records the pixel size, picks an
 * orientation and whether the content can rotate, then calls updateIdealHeight to get the width
 * the image takes at a given row height. That width starts from the rotated size reported by
 * OrientationUtil. For an image whose short side is under half its long side, it is replaced by a
 * fixed crop. It is then scaled so its height equals the row height. updateIdealHeight can be
 * called again to rescale once a row is fixed, and mRightInterval stays 0 until the row sets it.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.util.Pair;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.OrientationUtil;

/**
 * インライン表示用Item.
 */
public class InlineItem {
    /** コンテンツ情報. */
    public ContentDto mContent;

    /** 画像ピクセル幅. */
    public int mImageWidth;

    /** 画像ピクセルの高さ. */
    public int mImageHeight;

    /** 画像方向. */
    public int mOrientation;

    /** 表示位置で回転可能か. */
    public boolean mRotatable;

    /** 表示位置まで回転させたときの理想高さ. */
    public int mAdaptedHeight;

    /** 表示位置まで回転させたときの理想幅. */
    public int mAdaptedWidth;

    /** 右とのインターバル幅. */
    public int mRightInterval;

    /**
     * パノラマ画像の場合の横長比率.
     * 横>縦のとき、横 = idealHeight * INLINE_PANORAMA_HORIZONTAL_RATIO
     */
    private static final float INLINE_PANORAMA_HORIZONTAL_RATIO = 2.0f;

    /**
     * パノラマ画像の場合の縦長比率.
     * 横<=縦のとき、横 = idealHeight * INLINE_PANORAMA_VERTICAL_RATIO
     */
    private static final float INLINE_PANORAMA_VERTICAL_RATIO = 0.5f;

    /**
     * パノラマ画像か判定するのに使用する短辺 / 長辺.
     */
    private static final float INLINE_PANORAMA_MAX_RATIO = 0.5f;

    public InlineItem(int idealHeight, int width, int height, ContentDto content) {
        mImageWidth = width;
        mImageHeight = height;
        mContent = content;
        // Default of 1, kept unless a thumbnail can be fetched and the content's orientation lies
        // between 1 and 8; in that case the thumbnail's orientation is used instead.
        mOrientation = 1;

        // サムネイル取得可能な場合はコンテンツのOrientationを使用する
        if(ContentHelper.canFetchThumbnail(content)) {
            // 有効なOrientation(1～8)の場合のみサムネイルの方向を使用する
            if(content.mOrientation != null && content.mOrientation > 0 &&
                    content.mOrientation < 9) {
                mOrientation = content.mThumbnailOrientation;
            }
        }

        // A null content leaves the item non-rotatable.
        mRotatable = false;
        if (content != null) {
            mRotatable = content.canRotate();
        }

        // マージン幅確定のために理想的に表示されるときの横幅を取得
        updateIdealHeight(idealHeight);

        // 右とのインターバル幅は行の確定時に設定される
        mRightInterval = 0;
    }

    /**
     * Stores the row height, recomputes the adapted width for it and returns that width; the
     * layout helper calls this again with the height chosen for a full row.
     */
    public int updateIdealHeight(int idealHeight) {
        mAdaptedHeight = idealHeight;
        mAdaptedWidth = getInlineAdaptedWidth(idealHeight, mImageWidth, mImageHeight, mOrientation,
                mRotatable);
        return mAdaptedWidth;
    }

    /**
     * 理想的に表示されるときの横幅を取得.
     * @param idealHeight 標準の配置高さ.
     * @param width 画像ピクセル幅.
     * @param height 画像ピクセル高さ.
     * @param orientation 画像方向.
     * @param rotatable 回転可能か？.
     * @return 理想的なピクセル幅.
     */
    private static int getInlineAdaptedWidth(int idealHeight, int width, int height,
            int orientation, boolean rotatable) {
        // 回転による幅、高さの変化を取得
        Pair<Integer, Integer> rotatedSize = OrientationUtil.getRotatedSize(
                width, height, orientation, rotatable);
        // The panorama check below uses the unrotated size while the crop uses the rotated one, so
        // rotation only decides between the landscape and the portrait crop.
        int rotatedWidth = rotatedSize.first;
        int rotatedHeight = rotatedSize.second;
        // 回転前の縦横比でパノラマ画像と判断されるとき
        if (isPanoramicImage(width, height)) {
            // 回転後のサイズからカット後のサイズを取得
            Pair<Integer, Integer> cropSize = getCroppedPanoramaSize(
                    idealHeight, rotatedWidth, rotatedHeight);
            // The crop height always equals idealHeight, so the final width is exactly twice
            // idealHeight for a landscape panorama and half of it for a portrait one, e.g. 400 or
            // 100 at height 200.
            rotatedWidth = cropSize.first;
            rotatedHeight = cropSize.second;
        }
        // Scales to the target height with integer division, e.g. a rotated size of 400x300 at
        // height 150 gives 400*150/300 = 200.
        return rotatedWidth * idealHeight / rotatedHeight;
    }

    /**
     * Inline表示時にパノラマ画像と判断する.
     * @param width 画像ピクセル幅.
     * @param height 画像ピクセル高さ.
     * @return Inline表示時にパノラマ画像と判断されるならtrue.
     */
    private static boolean isPanoramicImage(int width, int height) {
        // 画像回転前の縦横比で判断
        return ((float) Math.min(width, height) / Math.max(width, height) < INLINE_PANORAMA_MAX_RATIO);
    }

    /**
     * Panoramaのクロップサイズ（回転後の画像サイズ）を取得.
     * @param idealHeight 標準の配置高さ.
     * @param width 画像ピクセル幅（回転後の横幅をセット）.
     * @param height 画像ピクセル高さ（回転後の縦幅をセット）.
     * @return VERTICAL、HORIZONTALの倍率から求めたクロップサイズ.
     */
    private static Pair<Integer, Integer> getCroppedPanoramaSize(int idealHeight,
            int width, int height) {
        int croppedHeight;
        int croppedWidth;
        // A square rotated size, with width equal to height, takes the portrait ratio.
        if (width > height) {
            // 横長
            croppedWidth = (int) (idealHeight * INLINE_PANORAMA_HORIZONTAL_RATIO);
            croppedHeight = idealHeight;
        } else {
            // 縦長
            croppedWidth = (int) (idealHeight * INLINE_PANORAMA_VERTICAL_RATIO);
            croppedHeight = idealHeight;
        }
        return new Pair<Integer, Integer>(croppedWidth, croppedHeight);
    }

}
