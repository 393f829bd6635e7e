/*
 * Wraps a single SsCollection id for a migrate request, next to the user data handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class MigrateSsCollectionContext extends WebRequestContext {

    public String mId;

    public MigrateSsCollectionContext(Object userData, String id) {
        super(userData);
        mId = id;
    }

    public String getId() {
        return mId;
    }

}
