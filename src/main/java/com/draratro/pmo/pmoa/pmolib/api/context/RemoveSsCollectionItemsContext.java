/*
 * Pairs an SsCollection id with the item ids to remove from it, both in final fields set by the
 * constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class RemoveSsCollectionItemsContext extends WebRequestContext {

    private final String mSsCollectionId;
    private final List<String> mItemIds;

    /* コンストラクタ */
    public RemoveSsCollectionItemsContext(Object userData, String ssCollectionId,
            List<String> itemIds) {
        super(userData);
        mSsCollectionId = ssCollectionId;
        mItemIds = itemIds;
    }

    /**
     * Returns mSsCollectionId under the shorter name getId, the same name the album contexts use
     * for their id.
     */
    public String getId() {
        return mSsCollectionId;
    }

    public List<String> getItemIds() {
        return mItemIds;
    }
}
