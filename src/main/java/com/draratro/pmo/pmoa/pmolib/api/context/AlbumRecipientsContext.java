/*
 * Carries an id, an index and a limit beside the requestResult handed to WebRequestContext, with
 * one getter for each.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アルバム内受信者情報を取得する」に関するクラス
public class AlbumRecipientsContext extends WebRequestContext {

    private String mId = null;
    /**
     * The zero defaults are always replaced by the constructor, which stores index and limit
     * without range checks.
     */
    private int mIndex = 0;
    private int mLimit = 0;

    public AlbumRecipientsContext(Object requestResult, String id, int index, int limit) {
        super(requestResult);
        mId = id;
        mIndex = index;
        mLimit = limit;
    }

    public String getId() {
        return mId;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getLimit() {
        return mLimit;
    }
}
