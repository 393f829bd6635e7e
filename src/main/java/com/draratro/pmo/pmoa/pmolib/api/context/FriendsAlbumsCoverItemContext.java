/*
 * Carries only an int array of partial ids beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「みんなのアルバムカバー画像データを取得する」に関するクラス
public class FriendsAlbumsCoverItemContext extends WebRequestContext {

    /**
     * Holds the caller's array reference, not a copy, so null or later changes pass through
     * getPartialIdList.
     */
    private int [] mPartislIdList = null;

    public FriendsAlbumsCoverItemContext(Object requestResult, int[] partialIdList) {
        super(requestResult);
        mPartislIdList = partialIdList;
    }

    public int[] getPartialIdList() {
        return mPartislIdList;
    }
}
