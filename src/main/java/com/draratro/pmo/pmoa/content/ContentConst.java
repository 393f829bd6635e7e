/*
 * Holds the int codes shared across the content code: list kinds, content, sound-photo and video
 * statuses, content kinds and image orientations. Each group has its own numbering, so the same
 * value appears in several groups and should only be compared within one group.
 */
package com.draratro.pmo.pmoa.content;

public class ContentConst {

    public static final int CONTENTLIST_TYPE_UNKNOWN = 0;
    public static final int CONTENTLIST_TYPE_CALENDAR = 1;
    public static final int CONTENTLIST_TYPE_MY_COLLECTION = 2;
    public static final int CONTENTLIST_TYPE_FRIENDS_COLLECITON = 3;
    public static final int CONTENTLIST_TYPE_SS_COLLECTION = 4;
    public static final int CONTENTLIST_TYPE_RECALL_PLAYBACK = 5;

    public static final int CONTENT_STATUS_UNKNOWN = 0;
    public static final int CONTENT_STATUS_COMPLETED = 1;
    public static final int CONTENT_STATUS_FAILED = 2;
    public static final int CONTENT_STATUS_PENDING = 3;

    /**
     * Unlike the other status groups, unknown here is -1, which leaves 0 for the unrequested
     * state.
     */
    public static final int SOUNDPHOTO_STATUS_UNKNOWN = -1;
    public static final int SOUNDPHOTO_STATUS_UNREQUESTED = 0;
    public static final int SOUNDPHOTO_STATUS_NOT_FOUND = 1;
    public static final int SOUNDPHOTO_STATUS_COMPLETE = 2;
    public static final int SOUNDPHOTO_STATUS_FAILED = 3;
    public static final int SOUNDPHOTO_STATUS_PENDING = 4;

    public static final int VIDEO_STATUS_UNKNOWN = 0;
    public static final int VIDEO_STATUS_COMPLETED = 1;
    public static final int VIDEO_STATUS_FAILED = 2;
    public static final int VIDEO_STATUS_PENDING = 3;

    public static final int CONTENT_TYPE_UNKNOWN = 0;
    public static final int CONTENT_TYPE_IMAGE = 1;
    public static final int CONTENT_TYPE_VIDEO = 2;
    /**
     * Equals 268435458: bit 28 set over the value 2, so its low bits match CONTENT_TYPE_VIDEO but
     * the whole value never equals it.
     */
    public static final int CONTENT_TYPE_COLLAPSE = (1 << 28) | 2;

    /**
     * Orientation codes start at 1 and have no zero or unknown entry.
     */
    public static final int ORIENTATION_NORMAL = 1;
    public static final int ORIENTATION_MIRROR_HORIZONTAL = 2;
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_MIRROR_VERTICAL = 4;
    public static final int ORIENTATION_MIRROR_HORIZONTAL_AND_ROTATE_270 = 5;
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_MIRROR_HORIZONTAL_AND_ROTATE_90 = 7;
    public static final int ORIENTATION_ROTATE_270 = 8;

}
