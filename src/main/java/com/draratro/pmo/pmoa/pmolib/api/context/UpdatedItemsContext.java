/*
 * Holds the filters of an updated items request: since and until strings, an index and limit pair,
 * and a partial ID array.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UpdatedItemsContext extends WebRequestContext {

    /**
     * The constructor always overwrites these null and zero initialisers, and it is the only
     * constructor, so they never show through a getter.
     */
    private String mUpdatedSince = null;
    private String mUpdatedUntil = null;
    private int mIndex = 0;
    private int mLimit = 0;
    private int[] mPartialIdList = null;

    /* コンストラクタ */
    public UpdatedItemsContext(Object userData, String updatedSince, String updatedUntil,
            int index, int limit, int[] partialIdList) {
        super(userData);
        mUpdatedSince = updatedSince;
        mUpdatedUntil = updatedUntil;
        mIndex = index;
        mLimit = limit;
        mPartialIdList = partialIdList;
    }

    public String getUpdatedSince() {
        return mUpdatedSince;
    }

    public String getUpdatedUntil() {
        return mUpdatedUntil;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getLimit() {
        return mLimit;
    }

    public int[] getPartialIdList() {
        return mPartialIdList;
    }
}
