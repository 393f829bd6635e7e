/*
 * Shared constants for the local gallery: intent extra keys, the display content-type filter
 * codes, a load batch count and sort-order codes.
 */
package com.draratro.pmo.pmoa.localgallery;

public class LocalGalleryConst {

    public static final String INTENT_KEY_LOCAL_GALLERY_DATA = "INTENT_KEY_LOCAL_GALLERY_DATA";
    public static final String INTENT_KEY_LOCAL_GALLERY_RESULT = "INTENT_KEY_LOCAL_GALLERY_RESULT";
    public static final String INTENT_KEY_LOCAL_GALLERY_NEXT_BTN_RES_ID = "INTENT_KEY_LOCAL_GALLERY_NEXT_BTN_RES_ID";
    public static final String INTENT_KEY_LOCAL_GALLERY_BACK_BTN_RES_ID = "INTENT_KEY_LOCAL_GALLERY_BACK_BTN_RES_ID";
    
    //ローカルの表示タイプ
    public static final int DISPLAY_CONTENTTYPE_FILTER_NONE = 0;
    public static final int DISPLAY_CONTENTTYPE_FILTER_EXTERNAL_PHOTO = 1;
    public static final int DISPLAY_CONTENTTYPE_FILTER_EXTERNAL_VIDEO = 2;
    public static final int DISPLAY_CONTENTTYPE_FILTER_ALL = 3;

    public static final int LOADTASK_PROGRESS_COUNT = 64;

    /**
     * START and END lie just outside the real sort orders, so the check START < x < END accepts
     * exactly codes 1 to 4.
     */
    public static final int SORT_ORDER_START = 0;
    public static final int SORT_ORDER_DATETAKEN_ASC = 1;
    public static final int SORT_ORDER_DATETAKEN_DESC = 2;
    public static final int SORT_ORDER_FOLDERNAME_ASC = 3;
    public static final int SORT_ORDER_FOLDERNAME_DESC = 4;
    public static final int SORT_ORDER_END = 5;
    public static final int SORT_ORDER_DEFAULT = SORT_ORDER_DATETAKEN_DESC;

}
