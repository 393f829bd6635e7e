/*
 * Carries a collection id and a list of user ids beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class ExpelGuestFromSsCollectionContext extends WebRequestContext {

    private final String mSsCollectionId;
    /**
     * The reference is final, but the list is the caller's own, so changes made to it later still
     * show through getUserIds.
     */
    private final List<String> mUserIds;

    public ExpelGuestFromSsCollectionContext(Object requestResult, String ssCollectionId, List<String> userIds) {
        super(requestResult);
        this.mSsCollectionId = ssCollectionId;
        this.mUserIds = userIds;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public List<String> getUserIds() {
        return mUserIds;
    }
}
