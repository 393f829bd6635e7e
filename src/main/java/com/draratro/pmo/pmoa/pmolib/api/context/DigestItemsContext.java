/*
 * Carries a date, an until string, a detail flag, two counts and an array of partial ids beside
 * the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「日付集計アイテム情報」に関するクラス
public class DigestItemsContext extends WebRequestContext {

    /**
     * Both date strings are stored as given, with no parsing and no check that the date comes
     * before until.
     */
    private String mDate;
    private String mUntil;
    private boolean mDetail;
    /**
     * The two counts are stored without range checks, so zero or negative values are kept as
     * passed.
     */
    private int mDigestCount;
    private int mDigestItemCount;
    /**
     * Holds the caller's array reference, not a copy, so null or later changes pass straight
     * through getPartialIdList.
     */
    private int[] mPartialIdList;

    public DigestItemsContext(Object requestResult, String date, String until, boolean detail, int digestCount,
            int digestItemCount, int[] partialIdList) {
        super(requestResult);
        mDate = date;
        mUntil = until;
        mDetail = detail;
        mDigestCount = digestCount;
        mDigestItemCount = digestItemCount;
        mPartialIdList = partialIdList;
    }

    public String getDate() {
        return mDate;
    }

    public String getUntil() {
        return mUntil;
    }

    public boolean getDetail() {
        return mDetail;
    }

    public int getDigestCount() {
        return mDigestCount;
    }

    public int getDigestItemCount() {
        return mDigestItemCount;
    }

    public int[] getPartialIdList() {
        return mPartialIdList;
    }
}
