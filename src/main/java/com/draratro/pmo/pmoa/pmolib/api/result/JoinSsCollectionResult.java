/*
 * Holds the list of added participants, null by default as the field has no initializer.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class JoinSsCollectionResult extends WebRequestResult {
    public List<String> mAddedParticipants;
}
