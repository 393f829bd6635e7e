/*
 * Holds the inputs of a library item listing request: a type, an order string, an index and limit
 * pair and a partial ID array, each set once by the constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class LibraryItemsContext extends WebRequestContext {

    private String mType;
    private String mOrderBy;
    private int mIndex;
    private int mLimit;
    private int[] mPartialIdList;

    /* コンストラクタ */
    public LibraryItemsContext(Object userData, String type, String orderBy, int index, int limit,
            int[] partialIdList) {
        super(userData);
        mType = type;
        mOrderBy = orderBy;
        mIndex = index;
        mLimit = limit;
        mPartialIdList = partialIdList;
    }

    public String getType() {
        return mType;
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

    /**
     * Returns the very array given to the constructor, so edits the caller makes to it later show
     * up here.
     */
    public int[] getPartialIdList() {
        return mPartialIdList;
    }
}
