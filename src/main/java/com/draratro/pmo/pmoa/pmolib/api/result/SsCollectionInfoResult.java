/*
 * Wraps one collection item, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class SsCollectionInfoResult extends WebRequestResult {
    public SsCollectionItem mSsCollectionInfo = null;
}
