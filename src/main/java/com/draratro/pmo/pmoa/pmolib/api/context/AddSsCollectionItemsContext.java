/*
 * Carries a collection id and a list of item ids beside the requestResult handed to
 * WebRequestContext; both fields are final and set only in the constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

/**
 * 「つながりアルバムに画像情報を追加する」に関するクラス
 */
public class AddSsCollectionItemsContext extends WebRequestContext {

    private final String mSsCollectionId;
    /**
     * The field is final, but only the reference is fixed; the list passed in is kept as is, so
     * its contents can still change.
     */
    private final List<String> mItemIdList;

    public AddSsCollectionItemsContext(Object requestResult, String ssCollectionId, List<String> itemIdList) {
        super(requestResult);
        mSsCollectionId = ssCollectionId;
        mItemIdList = itemIdList;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public List<String> getItemIdList() {
        return mItemIdList;
    }
}
