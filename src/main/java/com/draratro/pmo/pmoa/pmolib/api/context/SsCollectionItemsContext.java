/*
 * Holds the paging inputs of an SsCollection item listing: the collection id, a start index, a
 * limit and an order string. The constructor takes index and limit before orderBy, the reverse of
 * LibraryItemsContext, so callers must keep that order.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class SsCollectionItemsContext extends WebRequestContext {

    private final String mSsCollectionId;
    private final int mIndex;
    private final int mLimit;
    private final String mOrderBy;

    /* コンストラクタ */
    public SsCollectionItemsContext(Object userData, String ssCollectionId,
            int index, int limit, String orderBy) {
        super(userData);
        mSsCollectionId = ssCollectionId;
        mIndex = index;
        mLimit = limit;
        mOrderBy = orderBy;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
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
