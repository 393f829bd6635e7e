/*
 * Holds the list of invited recipient items for a collection, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsRecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class InvitationUrlSsCollectionResult extends WebRequestResult {
    public List<SsRecipientItem> mSsInvitedRecipients = null;
}
