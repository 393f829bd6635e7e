/*
 * Carries an id, an ordering string, an index and a limit beside the requestResult handed to
 * WebRequestContext, and exposes each through a getter.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アルバム内アイテム情報を取得する」に関するクラス
public class AlbumItemsContext extends WebRequestContext {

    private String mId = null;
    private String mOrderBy = null;
    /**
     * The zero defaults here never survive construction, because the only constructor always
     * assigns index and limit.
     */
    private int mIndex = 0;
    private int mLimit = 0;

    /**
     * Values are stored without range checks, so a negative index or limit is kept as given.
     */
    public AlbumItemsContext(Object requestResult, String id, String orderBy, int index, int limit) {
        super(requestResult);
        mId = id;
        mOrderBy = orderBy;
        mIndex = index;
        mLimit = limit;
    }

    public String getId() {
        return mId;
    }

    public String getOrderBy() {
        return mOrderBy;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getLimit() {
        return mLimit;
    }
}
