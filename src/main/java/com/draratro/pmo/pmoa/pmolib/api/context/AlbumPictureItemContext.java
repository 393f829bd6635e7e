/*
 * Carries an id and an int array of partial ids beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アルバムカバー画像データを取得する」に関するクラス
public class AlbumPictureItemContext extends WebRequestContext {

    private String mId;
    /**
     * Holds the caller's array reference, not a copy, so a null or later-modified array passes
     * straight through getPartialIdList.
     */
    private int [] mPartislIdList;

    public AlbumPictureItemContext(Object requestResult, String id, int[] partialIdList) {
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
