/*
 * Holds the id of a newly created collection, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class CreateSsCollectionResult extends WebRequestResult {
    public String mSsCollectionId = null;
}
