/*
 * Carries a title, a description and a list of item ids beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

// 「アルバムを作成する」に関するクラス
public class CreateAlbumContext extends WebRequestContext {

    private String mTitle = null;
    private String mDescription = null;
    /**
     * Stores the caller's list reference as is; null is accepted, and later changes to the list
     * show through getItemIds.
     */
    private List<String> mItemIds = null;

    public CreateAlbumContext(Object requestResult, String title, String description, List<String> itemIds) {
        super(requestResult);
        mTitle = title;
        mDescription = description;
        mItemIds = itemIds;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<String> getItemIds() {
        return mItemIds;
    }
}
