/*
 * Holds the changes for an SsCollection info update: the collection id, a title, a description and
 * a cover item id. Each is a final String, assigned once and read through its getter. The
 * constructor accepts null for any of them.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UpdateSsCollectionInfoContext extends WebRequestContext {

    private final String mSsCollectionId;
    private final String mTitle;
    private final String mDescription;
    private final String mCoverItemId;

    /* コンストラクタ */
    public UpdateSsCollectionInfoContext(Object userData,
            String ssCollectionId, String title, String description,
            String coverItemId) {
        super(userData);
        mSsCollectionId = ssCollectionId;
        mTitle = title;
        mDescription = description;
        mCoverItemId = coverItemId;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCoverItemId() {
        return mCoverItemId;
    }

}
