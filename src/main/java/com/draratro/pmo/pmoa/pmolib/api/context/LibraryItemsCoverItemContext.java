/*
 * Carries one partial ID array for a library cover item request, set once in the constructor and
 * returned unchanged by getPartialIdList.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class LibraryItemsCoverItemContext extends WebRequestContext {

    private int[] mPartislIdList;

    /* コンストラクタ */
    public LibraryItemsCoverItemContext(Object userData, int[] partialIdList) {
        super(userData);
        mPartislIdList = partialIdList;
    }

    public int[] getPartialIdList() {
        return mPartislIdList;
    }
}
