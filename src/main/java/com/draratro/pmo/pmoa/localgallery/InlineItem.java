/*
 * Holds one gallery entry for a justified row: its source size, orientation, and the width it
 * takes when drawn at the row's height. updateIdealHeight recomputes that width by rotating the
 * size for the orientation, cropping extreme aspect ratios to a fixed shape, and scaling to the
 * height. mRightInterval is the gap after the item and is set by InlineItemList.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.util.Pair;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.content.OrientationUtil;

class InlineItem {
    public String mFilePath;
    public LocalGalleryItemDto mContent;
    public int mContentType;
    public int mImageWidth;
    public int mImageHeight;
    public int mOrientation;
    public boolean mRotatable;
    public int mAdaptedWidth;
    public int mAdaptedHeight;
    public int mRightInterval;
    public boolean mIsSoundPhoto;

    private static final float INLINE_PANORAMA_HORIZONTAL_RATIO = 2.0f;
    private static final float INLINE_PANORAMA_VERTICAL_RATIO = 0.5f;
    /**
     * An image counts as panoramic when its short side is less than half its long side. It is then
     * cropped to twice the row height wide, or half of it when upright.
     */
    private static final float INLINE_PANORAMA_MAX_RATIO = 0.5f;

    public InlineItem(int idealHeight, int itemWidth, int itemHeight, LocalGalleryItemDto content) {
        mFilePath = content.mFilePath;
        mImageWidth = itemWidth;
        mImageHeight = itemHeight;
        // Only orientation values 1..8 are accepted; anything else falls back to 1
        mOrientation = 1;
        if (content.mOrientation != null && content.mOrientation > 0L && content.mOrientation < 9L) {
            mOrientation = content.mOrientation.intValue();
        }
        mContentType = MimeTypeUtil.getContentType(content.mMimeType);
        mRotatable = content.canRotate();
        mIsSoundPhoto = content.mIsSoundPhoto;

        mContent = content;
        updateIdealHeight(idealHeight);
        mRightInterval = 0;
    }

    /**
     * Overwrites both adapted fields on every call and returns the new width.
     */
    public int updateIdealHeight(int idealHeight) {
        mAdaptedHeight = idealHeight;
        mAdaptedWidth = getInlineAdaptedWidth(idealHeight, mImageWidth, mImageHeight, mOrientation, mRotatable);

        return mAdaptedWidth;
    }

    private static int getInlineAdaptedWidth(int idealHeight, int bitmapWidth, int bitmapHeight,
                                               int orientationType, boolean rotatable) {
        Pair<Integer, Integer> size = OrientationUtil.getRotatedSize(bitmapWidth, bitmapHeight, orientationType, rotatable);
        int rotatedRectWidth = size.first;
        int rotatedRectHeight = size.second;

        // The test uses the unrotated size, which is fine because min over max does not depend on
        // which side comes first; the crop direction comes from the rotated size.
        if (isPanoramicImage(bitmapWidth, bitmapHeight)) {
            size = getCroppedPanoramaSize(idealHeight, rotatedRectWidth, rotatedRectHeight);
            rotatedRectWidth = size.first;
            rotatedRectHeight = size.second;
        }

        // Integer division rounds down. Example: a 4000x3000 photo at height 300 gives
        // 4000*300/3000 = 400; a 6000x1000 wide panorama at height 300 is cropped to 600x300,
        // giving 600.
        return rotatedRectWidth * idealHeight / rotatedRectHeight;
    }

    private static boolean isPanoramicImage(int width, int height) {
        return ((float) Math.min(width, height) / (float) Math.max(width, height) < INLINE_PANORAMA_MAX_RATIO);
    }

    private static Pair<Integer, Integer> getCroppedPanoramaSize(int idealHeight, int rawWidth, int rawHeight) {
        int croppedWidth;
        int croppedHeight;
        if (rawWidth > rawHeight) {
            croppedWidth = (int) (idealHeight * INLINE_PANORAMA_HORIZONTAL_RATIO);
            croppedHeight = idealHeight;
        } else {
            croppedWidth = (int) (idealHeight * INLINE_PANORAMA_VERTICAL_RATIO);
            croppedHeight = idealHeight;
        }
        return new Pair<Integer, Integer>(croppedWidth, croppedHeight);
    }

}
