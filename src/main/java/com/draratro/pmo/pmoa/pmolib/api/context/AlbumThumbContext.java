/*
 * Carries an id and a size string beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アルバムカバー画像を取得する」に関するクラス
public class AlbumThumbContext extends WebRequestContext {

    /**
     * These fields are public, so callers can read or replace them directly as well as through the
     * getters.
     */
    public String mId = null;
    public String mSize = null;

    public AlbumThumbContext(Object requestResult, String id, String size) {
        super(requestResult);
        mId = id;
        mSize = size;
    }

    public String getId() {
        return mId;
    }

    public String getSize() {
        return mSize;
    }
}
