/*
 * Has the same shape as SsCollectionInfoContext: a final lat string and a final SsCollection id,
 * stored by the constructor and exposed through getters for a joined list request.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class SsCollectionJoinedListContext extends WebRequestContext {

    private final String mLat;
    private final String mSsCollectionId;

    /* コンストラクタ */
    public SsCollectionJoinedListContext(Object userData, String lat,
            String ssCollectionId) {
        super(userData);
        mLat = lat;
        mSsCollectionId = ssCollectionId;
    }

    public String getLat() {
        return mLat;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

}
