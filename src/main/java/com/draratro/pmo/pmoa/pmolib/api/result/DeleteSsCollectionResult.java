/*
 * Holds the id of a deleted collection, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class DeleteSsCollectionResult extends WebRequestResult {
    public String mDeletedId = null;
}
