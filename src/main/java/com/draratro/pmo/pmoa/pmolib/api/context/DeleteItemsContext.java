/*
 * Carries only a list of item ids beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

// 「アイテムを削除する」に関するクラス
public class DeleteItemsContext extends WebRequestContext {

    /**
     * Stores the caller's list reference as is, so null or later changes pass straight through
     * getItemIds.
     */
    private List<String> mItemIds = null;

    public DeleteItemsContext(Object requestResult, List<String> itemIds) {
        super(requestResult);
        mItemIds = itemIds;
    }

    public List<String> getItemIds() {
        return mItemIds;
    }
}
