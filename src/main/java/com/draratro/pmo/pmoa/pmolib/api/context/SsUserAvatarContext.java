/*
 * Identifies one user's avatar inside an SsCollection through four final fields set in the
 * constructor: lat, the collection id, the user id and a size string.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class SsUserAvatarContext extends WebRequestContext {

    private final String mLat;
    private final String mSsCollectionId;
    private final String mUserId;
    private final String mSize;

    /* コンストラクタ */
    public SsUserAvatarContext(Object userData, String lat,
            String ssCollectionId, String userId, String size) {
        super(userData);
        // Arguments are stored in parameter order; all four are Strings, so swapping two at a call
        // site compiles without error.
        mLat = lat;
        mSsCollectionId = ssCollectionId;
        mUserId = userId;
        mSize = size;
    }

    public String getLat() {
        return mLat;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getSize() {
        return mSize;
    }
}
