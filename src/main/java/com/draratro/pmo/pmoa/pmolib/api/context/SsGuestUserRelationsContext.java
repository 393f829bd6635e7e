/*
 * Names a set of user ids and one SsCollection id for a guest user relations request.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class SsGuestUserRelationsContext extends WebRequestContext {

    private final List<String> mUserIds;
    private final String mSsCollectionId;

    /* コンストラクタ */
    public SsGuestUserRelationsContext(Object userData,
            List<String> userIds, String ssCollectionId) {
        super(userData);
        // The list is kept by reference; final only stops the field from being reassigned, not
        // changes to the list's contents.
        mUserIds = userIds;
        mSsCollectionId = ssCollectionId;
    }

    public List<String> getUserIds() {
        return mUserIds;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

}
