/*
 * Classifies MIME type strings. getContentType returns 1 for any image/ prefix, 2 for video/, and
 * 0 for null, empty or anything else. The two boolean checks each match one exact type.
 */
package com.draratro.pmo.pmoa.content;

import android.text.TextUtils;

import java.util.Locale;

public class MimeTypeUtil {

    public static int getContentType(String mimeType) {
        
        int ret = 0;
        if (TextUtils.isEmpty(mimeType) == false) {
            // Locale.ENGLISH keeps the lowercasing independent of the device locale, so IMAGE/PNG
            // counts as an image.
            String tmpMimeType = mimeType.toLowerCase(Locale.ENGLISH);
            if (tmpMimeType.startsWith("image/")) {
                return 1;
            } else if (tmpMimeType.startsWith("video/")) {
                return 2;
            }
        }
        
        return ret;
    }

    public static boolean isJpegImage(String mimeType) {
        
        if (TextUtils.isEmpty(mimeType) == true) {
            return false;
        }
        
        // Only the bare type matches; a value with parameters after it returns false.
        return mimeType.equalsIgnoreCase("image/jpeg");
    }

    public static boolean isGifImage(String mimeType) {
        
        if (TextUtils.isEmpty(mimeType) == true) {
            return false;
        }
        
        return mimeType.equalsIgnoreCase("image/gif");
    }
}
