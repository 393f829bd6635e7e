/*
 * Wraps one album id for a user album request, set in the constructor and read through getId.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserAlbumContext extends WebRequestContext {

    private String mId;

    public UserAlbumContext(Object userData, String id) {
        super(userData);
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
