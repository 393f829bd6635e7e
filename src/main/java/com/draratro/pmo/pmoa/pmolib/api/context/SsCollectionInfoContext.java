/*
 * Holds the lat string and the SsCollection id for an info request, both final and set only in the
 * constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class SsCollectionInfoContext extends WebRequestContext {

    private final String mLat;
    private final String mSsCollectionId;

    /* コンストラクタ */
    public SsCollectionInfoContext(Object userData, String lat,
            String ssCollectionId) {
        super(userData);
        mLat = lat;
        mSsCollectionId = ssCollectionId;
    }

    /**
     * Returns lat exactly as it was passed, with no parsing.
     */
    public String getLat() {
        return mLat;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

}
