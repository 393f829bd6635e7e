/*
 * Holds the list of item ids reported as succeeded, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class RemoveSsCollectionItemsResult extends WebRequestResult {
    public List<String> mSucceededIds = null;
}
