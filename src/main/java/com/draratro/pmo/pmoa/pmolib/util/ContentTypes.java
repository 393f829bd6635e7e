/*
 * Maps a file name to a MIME type by its last dot-suffix, matched case-insensitively against a
 * fixed set of image and video extensions, and answers whether the name is supported in general or
 * as an avatar. Both checks go through getMimeType, so an extension added there becomes generally
 * supported at once, while avatars accept only JPEG, GIF and PNG.
 */
package com.draratro.pmo.pmoa.pmolib.util;

public class ContentTypes {

    /* get file extension */
    public static String getExt(String fName) {
        // lastIndexOf takes the final dot, so "clip.backup.MP4" yields ".MP4"; the suffix keeps
        // its dot, which is why every comparison below includes it.
        int idx = fName.lastIndexOf(".");
        if (idx != -1) {
            return fName.substring(idx);
        }
        else {
            // A name without any dot has no extension, and getMimeType then treats it as
            // unsupported.
            return null;
        }
    }

    /* get mime type */
    public static String getMimeType(String fName) {
        String ext = getExt(fName);
        if (ext != null) {
            // compareToIgnoreCase lets ".JPG", ".Jpeg" and ".jpg" all map alike.
            if ((ext.compareToIgnoreCase(".jpg") == 0) || (ext.compareToIgnoreCase(".jpeg") == 0)) {
                return "image/jpeg";
            }
            else if (ext.compareToIgnoreCase(".png") == 0) {
                return "image/png";
            }
            else if (ext.compareToIgnoreCase(".bmp") == 0) {
                return "image/bmp";
            }
            else if ((ext.compareToIgnoreCase(".tif") == 0) || (ext.compareToIgnoreCase(".tiff") == 0)) {
                return "image/tiff";
            }
            else if (ext.compareToIgnoreCase(".gif") == 0) {
                return "image/gif";
            }
            else if (ext.compareToIgnoreCase(".wmv") == 0) {
                return "video/x-ms-wmv";
            }
            else if (ext.compareToIgnoreCase(".mp4") == 0) {
                return "video/mp4";
            }
            else if (ext.compareToIgnoreCase(".mts") == 0) {
                return "video/mts";
            }
            else if (ext.compareToIgnoreCase(".m2ts") == 0) {
                return "video/m2ts";
            }
            else if (ext.compareToIgnoreCase(".mov") == 0) {
                return "video/quicktime";
            }
            else if (ext.compareToIgnoreCase(".avi") == 0) {
                return "video/avi";
            }
            else if ((ext.compareToIgnoreCase(".mpg") == 0) || (ext.compareToIgnoreCase(".mpeg") == 0)) {
                return "video/mpeg";
            }
            else if (ext.compareToIgnoreCase(".m4v") == 0) {
                return "video/x-m4v";
            }
            else if ((ext.compareToIgnoreCase(".3gp") == 0) || (ext.compareToIgnoreCase(".3g2") == 0)) {
                return "video/3gpp";
            }
        }
        // Unknown extensions and dotless names both fall through to null.
        return null;
    }

    public static boolean isSupportedFileType(String fName) {
        String mime = getMimeType(fName);
        if (mime != null) {
            return true;
        }
        return false;
    }

    public static boolean isSupportedAvatarFileType(String fName) {
        String mime = getMimeType(fName);
        // An exact compareTo is enough because getMimeType returns only the lowercase literals
        // above.
        if ((mime != null) && ((mime.compareTo("image/jpeg") == 0) || (mime.compareTo("image/gif") == 0) || (mime.compareTo("image/png") == 0))) {
            return true;
        }
        return false;
    }

}
