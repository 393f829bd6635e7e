package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 *  This class is a helper class for BitmapUtil.java to be accessed easily from
 *  the application code that uses a source image which is inside application's resource.
 *  In order to access to a resource image, it requires a context instance.
 */
public class BitmapCropper {

    private static final String TAG = "BitmapCropper";

    /**
     * Creates a rectangular cropped image from a source image within application's resource.
     * The destination image size will be set to the specified width and height.
     * Returns null on failure.
     *
     * @param context Context which is implemented by caller Activity. This is needed to
     * get an Resource instance to gather a resource image.
     * @param srcImageResId a resource Id to specify a source image. Use "R.drawable".
     * @param destWidthInPixel destination image width in pixel. This must be "pixel", not "dpi".
     * @param destHeightInPixel destination image height in pixel. This must be "pixel", not "dpi".
     */
    public static Bitmap createRectCroppedBitmap(Context context, int srcImageResId, int destWidthInPixel, int destHeightInPixel) {

        PmoLog.v(TAG);

        Bitmap destImage = null;

        try {

            // Decodes a source image.
            Resources res = context.getResources();
            Bitmap srcImage = null;

            srcImage = BitmapUtil.decodeResource(res, srcImageResId, destWidthInPixel, destHeightInPixel);

            if (srcImage == null) {
                throw new IllegalStateException("BitmapUtil#decodeResource() failed.");
            }

            destImage = BitmapUtil.cropBitmapToRect(srcImage, destWidthInPixel, destHeightInPixel);

            if (destImage == null) {
                throw new IllegalStateException("BitmapUtil#clipRectangularBitmap() failed.");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return destImage;

    }

    /**
     * Creates a rectangular cropped image from the given source image.
     * The destination image size will be set to the specified width and height.
     *
     * @param srcImage the source image to be cropped.
     * This must not be recycled before calling this method.
     * @param destWidthInPixel destination image width in pixel. This must be "pixel", not "dpi".
     * @param destHeightInPixel destination image height in pixel. This must be "pixel", not "dpi".
     */
    public static Bitmap createRectCroppedBitmap(Bitmap srcImage, int destWidthInPixel, int destHeightInPixel) {

        PmoLog.v(TAG);

        Bitmap destImage = BitmapUtil.cropBitmapToRect(srcImage, destWidthInPixel, destHeightInPixel);

        return destImage;

    }

}
