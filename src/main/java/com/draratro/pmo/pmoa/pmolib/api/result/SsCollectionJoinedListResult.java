/*
 * Holds a total participant count and a list of participant items; both stay null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class SsCollectionJoinedListResult extends WebRequestResult {
    /**
     * Boxed, so check for null before unboxing.
     */
    public Integer mTotalParticipantCount = null;
    public List<SsParticipantItem> mParticipantItem = null;
}
