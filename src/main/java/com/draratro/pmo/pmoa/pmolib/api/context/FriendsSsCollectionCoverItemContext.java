/*
 * Passes only the requestResult to WebRequestContext and adds no fields of its own.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class FriendsSsCollectionCoverItemContext extends WebRequestContext {

    public FriendsSsCollectionCoverItemContext(Object requestResult) {
        super(requestResult);
    }

}
