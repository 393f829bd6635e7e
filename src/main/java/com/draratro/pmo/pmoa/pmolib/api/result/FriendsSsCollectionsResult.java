/*
 * Holds a total collection count and a list of collection items; both stay null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class FriendsSsCollectionsResult extends WebRequestResult {
    /**
     * Boxed, so check for null before unboxing.
     */
    public Integer mTotalSsCollectionCount = null;
    public List<SsCollectionItem> mSsCollections = null;
}
