/*
 * Carries a date string, an ordering string, an index, a limit and an array of partial ids beside
 * the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「指定日のアイテム情報」に関するクラス
public class DateItemsContext extends WebRequestContext {

    /**
     * The date is kept as the string given, with no parsing or format check here.
     */
    private String mDate;
    private String mOrderBy;
    private int mIndex;
    private int mLimit;
    /**
     * Holds the caller's array reference, not a copy, so null or later changes pass straight
     * through getPartialIdList.
     */
    private int[] mPartialIdList;

    public DateItemsContext(Object requestResult, String date, String orderBy, int index, int limit,
            int[] partialIdList) {
        super(requestResult);
        mDate = date;
        mOrderBy = orderBy;
        mIndex = index;
        mLimit = limit;
        mPartialIdList = partialIdList;
    }

    public String getDate() {
        return mDate;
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

    public int[] getPartialIdList() {
        return mPartialIdList;
    }
}
