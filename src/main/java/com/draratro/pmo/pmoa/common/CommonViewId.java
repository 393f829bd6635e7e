/*
 * Integer ids naming screens and item sources, with zero reserved for an unknown view.
 */
package com.draratro.pmo.pmoa.common;

public class CommonViewId {

    /**
     * Zero is also the default CommonSelectActivity reads for a missing id extra, which it
     * rejects.
     */
    public static final int VIEW_ID_UNKNOWN = 0;
    /**
     * Values 1, 3, 4 and 5 equal the source ids CommonSelectActivity treats as camera, gallery,
     * calendar and album.
     */
    public static final int VIEW_ID_CAMERA_PICTURE = 1;
    public static final int VIEW_ID_CAMERA_VIDEO = 2;
    public static final int VIEW_ID_GALLERY = 3;
    public static final int VIEW_ID_CALENDAR = 4;
    public static final int VIEW_ID_ALBUM = 5;
    public static final int VIEW_ID_ACCOUNT = 6;
    public static final int VIEW_ID_EXTERNAL_APP = 7;
    public static final int VIEW_ID_DASHBOARD = 8;
    public static final int VIEW_ID_SS_COLLECTION = 9;
}
