/*
 * Describes a cover thumbnail request for an SsCollection: its id, a size string and a byUrl flag.
 * The fields are public and not final, so other code can change them after construction as well as
 * read them through the getters.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class SsCollectionCoverThumbContext extends WebRequestContext {

    public String mId;
    public String mSize;
    public boolean mByUrl;

    public SsCollectionCoverThumbContext(Object userData, String id, String size, boolean byUrl) {
        super(userData);
        mId = id;
        mSize = size;
        mByUrl = byUrl;
    }

    public String getId() {
        return mId;
    }

    public String getSize() {
        return mSize;
    }

    public boolean getByUrl() {
        return mByUrl;
    }
}
