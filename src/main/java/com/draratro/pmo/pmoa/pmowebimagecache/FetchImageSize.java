/*
 * Maps a requested pixel size to a fixed bucket, either a server size name or a decode size. Sizes
 * round up to the next bucket and are capped at the largest one.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

public class FetchImageSize {
    public static String getRequestSizeForSquareThumbnail(int widthPixelSize) {
        // E.g. 100 is over 66 and so gets "126_sq", while any size above 126 gets "200_sq".
        return (widthPixelSize <= 66) ? "66_sq" : ((widthPixelSize <= 126) ? "126_sq" : "200_sq");
    }

    public static int getDecodeSizeForSquareAvatar(int targetPixelSize) {
        // E.g. 150 decodes at 200, and anything over 300 decodes at 400.
        return (targetPixelSize <= 100) ? 100 : ((targetPixelSize <= 200) ? 200 : ((targetPixelSize <= 300) ? 300 : 400));
    }

    public static String getRequestSizeForRectangularImage(int widthPixelSize,
            int heightPixelSize) {

        // The longer edge picks the bucket: 300 by 180 gives "512x512".
        int longerEdgePixelSize = Math.max(widthPixelSize, heightPixelSize);
        String requestSizeName;

        if (longerEdgePixelSize <= 200) {
            requestSizeName = "200x200";
        } else if (longerEdgePixelSize <= 512) {
            requestSizeName = "512x512";
        } else if (longerEdgePixelSize <= 800) {
            requestSizeName = "800x800";
        } else {
            requestSizeName = "1024x1024";
        }

        return requestSizeName;
    }
    
    public static String getRequestSizeForDownload() {
        return "1024x1024";
    }

    public static String getRequestSizeForAvatarImage(int userBoxWidthPixelSize) {
        return (userBoxWidthPixelSize <= 66) ? "66_sq" : "126_sq";
    }

    public static int getIconSizeInRectImage(int bitmapWidthPixelSize, int bitmapHeightPixelSize) {
        // Multiplies before dividing, so integer division truncates only once. 200 by 150 gives
        // 150 * 2 / 3 = 100.
        return Math.min(bitmapWidthPixelSize, bitmapHeightPixelSize) * 2 / 3;
    }
}
