/*
 * Holds the list of recipient items invited by mail, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsRecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class InviteSsCollectionByMailResult extends WebRequestResult {
    public List<SsRecipientItem> mInvitedRecipients = null;
}
