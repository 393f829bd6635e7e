/*
 * Carries an index, a limit and an ordering string beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「つながりアルバム一覧を取得する」に関するクラス
public class FriendsSsCollectionsContext extends WebRequestContext {

    private final int mIndex;
    private final int mLimit;
    private final String mOrderBy;

    /**
     * The argument order is index, limit, orderBy, unlike FriendsAlbumsContext, which takes
     * orderBy first; swapping them at a call site still compiles only if the types line up, so
     * check the order.
     */
    public FriendsSsCollectionsContext(Object requestResult, int index, int limit, String orderBy) {
        super(requestResult);

        mIndex = index;
        mLimit = limit;
        mOrderBy = orderBy;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getLimit() {
        return mLimit;
    }

    public String getOrderBy() {
        return mOrderBy;
    }
}
