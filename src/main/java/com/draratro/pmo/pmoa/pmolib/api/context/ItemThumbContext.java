/*
 * Carries an id, a size string and an exif flag beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アイテムサムネールを取得する」に関するクラス
public class ItemThumbContext extends WebRequestContext {

    /**
     * These fields are public, so callers can change them directly after construction as well as
     * read them through the getters.
     */
    public String mId = null;
    public String mSize = null;
    public boolean mExif = false;

    public ItemThumbContext(Object requestResult, String id, String size, boolean exif) {
        super(requestResult);
        mId = id;
        mSize = size;
        mExif = exif;
    }

    public String getId() {
        return mId;
    }

    public String getSize() {
        return mSize;
    }

    public boolean getExif() {
        return mExif;
    }
}
