/*
 * Sizes one image for an inline row. Given a target row height, it computes the width the image
 * takes when scaled to that height, after applying its orientation and, for very elongated images,
 * a fixed crop. The constructor records the image size, orientation and rotatability, then calls
 * updateIdealHeight. Callers can call updateIdealHeight again for a new row height, and it returns
 * the resulting width.
 */
package com.draratro.pmo.pmoa.calendar;

import android.util.Pair;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.OrientationUtil;

import java.io.Serializable;

public class InlineItem implements Serializable {

    private static final long serialVersionUID = -1258455323392647345L;

    private static final float INLINE_PANORAMA_VERTICAL_RATIO = 0.5f;
    private static final float INLINE_PANORAMA_HORIZONTAL_RATIO = 2.0f;
    private static final float INLINE_PANORAMA_MAX_RATIO = 0.5f;

    public int mOrientation;
    public boolean mRotatable;
    public int mAdaptedHeight;
    public int mAdaptedWidth;
    public int mImageWidth;
    public int mImageHeight;
    public ContentDto mContent;

    public InlineItem(int idealHeight, int imageWidth, int imageHeight, ContentDto content) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mContent = content;
        mOrientation = 1;

        // Use the thumbnail orientation only when the content has a valid EXIF orientation (1..8)
        if (ContentHelper.canFetchThumbnail(content)) {
            if (content.mOrientation != null
                    && content.mOrientation > 0
                    && content.mOrientation < 9) {
                mOrientation = content.mThumbnailOrientation;
            }
        }

        // Stays false for null content; canRotate is called only on non-null content.
        mRotatable = false;
        if (content != null) {
            mRotatable = content.canRotate();
        }
        updateIdealHeight(idealHeight);
    }

    public int updateIdealHeight(int idealHeight) {
        mAdaptedHeight = idealHeight;
        mAdaptedWidth = InlineItem.getInlineAdaptedWidth(idealHeight, mImageWidth, mImageHeight, mOrientation, mRotatable);
        return mAdaptedWidth;
    }

    /**
     * Example with idealHeight 280: a 4000x3000 image gives 4000 * 280 / 3000 = 373, while a
     * 4000x1000 panorama is cropped to 560x280 and gives 560. Integer division truncates.
     */
    private static int getInlineAdaptedWidth(final int idealHeight, final int contentWidth, final int contentHeight, final int contentOrientation, final boolean rotatable) {
        Pair<Integer, Integer> size = OrientationUtil.getRotatedSize(contentWidth, contentHeight, contentOrientation, rotatable);
        int width = size.first;
        int height = size.second;
        if (isPanoramicImage(width, height)) {
            Pair<Integer, Integer> croppedSize = getCroppedPanoramaSize(idealHeight, width, height);
            width = croppedSize.first;
            height = croppedSize.second;
        }
        return width * idealHeight / height;
    }

    /**
     * An image counts as panoramic when its short side over its long side is below 0.5, so an
     * image of exactly 2:1 does not count. A single zero side gives a ratio of 0 and therefore
     * counts.
     */
    private static boolean isPanoramicImage(final int contentWidth, final int contentHeight) {
        float ratio = (float) Math.min(contentWidth, contentHeight) / (float) Math.max(contentWidth, contentHeight);
        return ratio < INLINE_PANORAMA_MAX_RATIO;
    }

    /**
     * Swaps the image for a 2:1 box when wide or a 1:2 box when tall, at idealHeight. The width
     * computed from it is then 2 or 0.5 times the height, for example 560 or 140 for a height of
     * 280.
     */
    private static Pair<Integer, Integer> getCroppedPanoramaSize(final int idealHeight, final int contentWidth, final int contentHeight) {
        int width;
        int height;
        if (contentWidth > contentHeight) {
            width = (int) (idealHeight * INLINE_PANORAMA_HORIZONTAL_RATIO);
            height = idealHeight;
        } else {
            width = (int) (idealHeight * INLINE_PANORAMA_VERTICAL_RATIO);
            height = idealHeight;
        }
        return new Pair<Integer, Integer>(width, height);
    }

}
