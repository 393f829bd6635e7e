/*
 * Builds the string keys under which cached images and files are stored, by joining a type tag and
 * the fields that change the output with "::". Memory keys include the target pixel size,
 * orientation and icon flags, so each decoded variant gets its own entry. Disk keys carry only the
 * content id, the modified date and a server size name, so decodes that share that name share one
 * stored download. Resource and empty-placeholder keys are built from ints only. Every method is
 * static and builds a new key on each call.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.calendar.pmo.RequestMonthImage;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileRequest;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Date;

public class CacheKeyString {
    private static final String TAG = "CacheKeyString";

    /**
     * Shared memory-key builder. Type, contentId, modifiedDate, width, height and orientation are
     * each followed by "::", and then "video" or "image" and an optional "+sound" are added. E.g.
     * type "avatar::square", id "u1", 120 by 120, orientation 0 and both flags false give
     * "avatar::square::u1::<date>::120::120::0::image".
     */
    protected static String getMemKeyString(String type, String contentId,
            Date modifiedDate, int widthPixelSize, int heightPixelSize,
            int thumbnailOrientation, boolean doesAddPlayIcon, boolean doesAddNoteIcon)
            throws IllegalStateException {

        StringBuilder keyStringBuilder = new StringBuilder();
        try {
            keyStringBuilder.append(type);
            keyStringBuilder.append("::");
            keyStringBuilder.append(contentId);
            keyStringBuilder.append("::");
            // The Date is appended through its toString form, so a null date becomes "null"
            // instead of throwing. A new modified date produces a new key, so the entry stored
            // under the old key is never matched again.
            keyStringBuilder.append(modifiedDate);
            keyStringBuilder.append("::");
            keyStringBuilder.append(widthPixelSize);
            keyStringBuilder.append("::");
            keyStringBuilder.append(heightPixelSize);
            keyStringBuilder.append("::");
            keyStringBuilder.append(thumbnailOrientation);
            keyStringBuilder.append("::");
            keyStringBuilder.append((doesAddPlayIcon) ? "video" : "image");
            // The two icon flags share this last segment, so a video with a sound note ends in
            // "video+sound".
            keyStringBuilder.append((doesAddNoteIcon) ? "+sound" : "");
        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);
            throw new IllegalStateException();
        }

        return keyStringBuilder.toString();
    }

    /**
     * Both decode options become part of the type tag, so the same content decoded with different
     * options gets separate entries.
     */
    public static String getMemKeyString(RectThumbnailRequest request, int widthPixelSize,
            int heightPixelSize, int thumbnailOrientation,
            boolean decodeToTargetSize, boolean cropToCircumscribedRect,
            boolean doesAddPlayIcon, boolean doesAddNoteIcon) {

        String typeName = "image";
        // The two booleans are joined with no separator: decodeToTargetSize true and crop false
        // give "image::truefalse".
        typeName += "::" + decodeToTargetSize + cropToCircumscribedRect;

        return getMemKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, widthPixelSize, heightPixelSize,
                thumbnailOrientation, doesAddPlayIcon, doesAddNoteIcon);
    }

    /**
     * Avatar keys treat the bitmap as square and pass widthPixelSize as both width and height.
     * They never set the icon flags, and the circle or square crop goes into the type tag.
     */
    public static String getMemKeyString(AvatarImageRequest request, int widthPixelSize) {
        String typeName = "avatar";
        typeName += "::" + ((request.cropToCircle) ? "circle" : "square");

        return getMemKeyString(typeName, request.userId, request.modifiedDate, 
                widthPixelSize, widthPixelSize, request.orientation, false, false);
    }

    /**
     * The month and first-day keys use the same request fields and differ only in their tag, so
     * both images of one content at one size can be cached side by side.
     */
    public static String getMonthBackImageKeyString(RequestMonthImage request) {
        String typeName = "calendar";
        typeName += "::month";

        return getMemKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, request.dstWidth, request.dstHeight,
                request.content.mThumbnailOrientation, false, false);
    }

    public static String getFirstDayBackImageKeyString(RequestMonthImage request) {
        String typeName = "calendar";
        typeName += "::firstday";

        return getMemKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, request.dstWidth, request.dstHeight,
                request.content.mThumbnailOrientation, false, false);
    }

    /**
     * Shared disk-key builder. It joins type, contentId, modifiedDate and requestSizeName with
     * "::" and leaves out pixel size and orientation.
     */
    protected static String getDiskKeyString(String typeName, String contentId,
            Date modifiedDate, String requestSizeName) throws IllegalStateException {

        StringBuilder keyStringBuilder = new StringBuilder();
        try {
            keyStringBuilder.append(typeName);
            keyStringBuilder.append("::");
            keyStringBuilder.append(contentId);
            keyStringBuilder.append("::");
            keyStringBuilder.append(modifiedDate);
            keyStringBuilder.append("::");
            keyStringBuilder.append(requestSizeName);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            throw new IllegalStateException();
        }

        return keyStringBuilder.toString();
    }

    /**
     * Sound and original-file keys pass no size name, so the key ends in "::null".
     */
    public static String getDiskKeyString(SoundFileRequest request) {

        String typeName = "sound";
        return getDiskKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, null);
    }

    public static String getDiskKeyString(OriginalFileRequest request) {

        String typeName = "file";
        return getDiskKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, null);
    }

    /**
     * Rect thumbnails and calendar images both use the "thumbnail" tag, so the same content and
     * size name give one shared disk key.
     */
    public static String getDiskKeyString(RectThumbnailRequest request,
            String requestSizeName) {

        String typeName = "thumbnail";
        return getDiskKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, requestSizeName);
    }

    public static String getDiskKeyString(RequestMonthImage request,
            String requestSizeName) {

        String typeName = "thumbnail";
        return getDiskKeyString(typeName, request.content.mId,
                request.content.mModifiedDate, requestSizeName);
    }

    public static String getDiskKeyString(AvatarImageRequest request,
            String requestSizeName) {

        String typeName = "avatar";
        return getDiskKeyString(typeName, request.userId, request.modifiedDate, requestSizeName);
    }

    /**
     * The fixed "icon" third segment keeps these keys apart from getResourceKeyString keys, whose
     * third segment is "circle" or "rect". The "::circle" suffix is added only when cropToCircle
     * is set.
     */
    public static String getRectImageWithIconKeyString(int resourceId, int widthPixelSize,
            int heightPixelSize, boolean cropToCircle) {

        StringBuilder keyString = new StringBuilder();
        try {
            keyString.append("Resource");
            keyString.append("::");
            keyString.append(resourceId);
            keyString.append("::");
            keyString.append("icon");
            keyString.append("::");
            keyString.append(widthPixelSize);
            keyString.append("::");
            keyString.append(heightPixelSize);
            keyString.append(cropToCircle ? "::circle" : "");
        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);
            throw new IllegalStateException();
        }

        return keyString.toString();
    }

    public static String getResourceKeyString(int resourceId, int widthPixelSize,
            int heightPixelSize, boolean cropToCircle) {

        StringBuilder keyString = new StringBuilder();
        try {
            keyString.append("Resource");
            keyString.append("::");
            keyString.append(resourceId);
            keyString.append("::");
            keyString.append(cropToCircle ? "circle" : "rect");
            keyString.append("::");
            keyString.append(widthPixelSize);
            keyString.append("::");
            keyString.append(heightPixelSize);
        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);
            throw new IllegalStateException();
        }

        return keyString.toString();
    }

    /**
     * The color int is written in signed decimal, so 0xFFFFFFFF appears as -1.
     */
    public static String getEmptyRectKeyString(int widthPixelSize, int heightPixelSize,
            int emptyBackgroundColor) {

        StringBuilder keyString = new StringBuilder();
        try {
            keyString.append("Empty");
            keyString.append("::");
            keyString.append("Rect");
            keyString.append("::");
            keyString.append(widthPixelSize);
            keyString.append("::");
            keyString.append(heightPixelSize);
            keyString.append("::");
            keyString.append(emptyBackgroundColor);
        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);
            throw new IllegalStateException();
        }

        return keyString.toString();
    }

    /**
     * The single size is written twice so circle keys follow the same width-then-height layout as
     * rect keys. The "Circle" segment keeps them apart from rect keys.
     */
    public static String getEmptyCircleKeyString(int sizePixel, int emptyBackgroundColor) {

        StringBuilder keyString = new StringBuilder();
        try {
            keyString.append("Empty");
            keyString.append("::");
            keyString.append("Circle");
            keyString.append("::");
            keyString.append(sizePixel);
            keyString.append("::");
            keyString.append(sizePixel);
            keyString.append("::");
            keyString.append(emptyBackgroundColor);
        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);
            throw new IllegalStateException();
        }

        return keyString.toString();
    }
}
