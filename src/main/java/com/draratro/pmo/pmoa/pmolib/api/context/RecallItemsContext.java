/*
 * Collects the inputs of a recall items request: a date string, a country and a language, a best
 * item count and a partial ID array. The constructor stores each value in a field, and each field
 * has a matching getter. There are no range or null checks, and the array is kept by reference.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class RecallItemsContext extends WebRequestContext {

    private String mDate;
    private String mCountry;
    private String mLanguage;
    private int mBestItemCount;
    private int[] mPartialIdList;

    /* コンストラクタ */
    public RecallItemsContext(Object userData, String date, String country, String language,
            int bestItemCount, int[] partialIdList) {
        super(userData);
        mDate = date;
        mCountry = country;
        mLanguage = language;
        mBestItemCount = bestItemCount;
        mPartialIdList = partialIdList;
    }

    public String getDate() {
        return mDate;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public int getBestItemCount() {
        return mBestItemCount;
    }

    public int[] getPartialIdList() {
        return mPartialIdList;
    }
}
