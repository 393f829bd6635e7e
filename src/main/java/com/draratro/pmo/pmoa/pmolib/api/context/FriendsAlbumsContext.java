/*
 * Carries an ordering string, an index and a limit beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「みんなのアルバム一覧を取得する」に関するクラス
public class FriendsAlbumsContext extends WebRequestContext {

    // クエリストリング
    private String mOrderBy;
    /**
     * Index and limit are stored without range checks.
     */
    private int mIndex;
    private int mLimit;

    /**
     * The argument order is orderBy, index, limit, which differs from the constructor of
     * FriendsSsCollectionsContext.
     */
    public FriendsAlbumsContext(Object requestResult, String orderby, int index, int limit) {
        super(requestResult);
        mOrderBy = orderby;
        mIndex = index;
        mLimit = limit;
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
