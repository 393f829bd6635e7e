/*
 * Carries a lat string and a collection id beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

/**
 * つながりアルバムに参加する
 */
public class JoinSsCollectionContext extends WebRequestContext {
    private final String mLat;
    private final String mSsCollectionId;

    /**
     * The lat string comes before the collection id; both are final and stored unchanged.
     */
    public JoinSsCollectionContext(Object requestResult, String lat, String ssCollectionId) {
        super(requestResult);

        this.mLat = lat;
        this.mSsCollectionId = ssCollectionId;
    }

    public String getLat() {
        return mLat;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

}
