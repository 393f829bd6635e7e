/*
 * Carries an id and an int array of partial ids beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「ライブラリカバーアイテムを取得する」に関するクラス
public class LibraryItemContext extends WebRequestContext {

    private String mId;
    /**
     * Holds the caller's array reference, not a copy, so null or later changes pass through
     * getPartialIdList.
     */
    private int [] mPartislIdList;

    public LibraryItemContext(Object requestResult, String id, int[] partialIdList) {
        super(requestResult);
        mId = id;
        mPartislIdList = partialIdList;
    }

    public String getId() {
        return mId;
    }

    public int[] getPartialIdList() {
        return mPartislIdList;
    }
}
