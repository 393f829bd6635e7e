/*
 * Carries an album id and a list of item ids, set once in the constructor, beside the
 * requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

// 「アルバム内アイテム情報を追加する」に関するクラス
public class AddAlbumItemsContext extends WebRequestContext {

    private String mId = null;
    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getItemIds.
     */
    private List<String> mItemIds = null;

    public AddAlbumItemsContext(Object requestResult, String id, List<String> itemIds) {
        super(requestResult);
        mId = id;
        mItemIds = itemIds;
    }

    public String getId() {
        return mId;
    }

    public List<String> getItemIds() {
        return mItemIds;
    }
}
