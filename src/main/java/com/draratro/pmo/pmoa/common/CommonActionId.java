/*
 * Integer IDs naming which add-items action a dialog serves; AddPhotoDialog keys all its tables on
 * them.
 */
package com.draratro.pmo.pmoa.common;

/**
 * 各 ActionDialog 用の定数定義。
 */
public class CommonActionId {

    /**
     * Has no entry in AddPhotoDialog's tables, so showing that dialog with it throws.
     */
    public static final int ACTION_ID_UNKNOWN = 0;

    public static final int ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM = 1;

    public static final int ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM_WITH_NO_ALBUM = 2;

    public static final int ACTION_ID_ADD_ITEMS_TO_EXISTING_ALBUM = 3;

    public static final int ACTION_ID_UPLOAD_ITEMS = 4;

    public static final int ACTION_ID_ADD_ITEMS_TO_EXISTING_SS_COLLECTION = 5;

}
