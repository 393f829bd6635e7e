/*
 * Names an album by id and the list of item ids to remove from it. The list reference is stored as
 * passed, so later edits by the caller show through getItemIds.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class RemoveAlbumItemsContext extends WebRequestContext {

    private String mId;
    private List<String> mItemIds;

    /* コンストラクタ */
    public RemoveAlbumItemsContext(Object userData, String id, List<String> itemIds) {
        super(userData);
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
