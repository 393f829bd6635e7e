/*
 * Result of an invite-to-collection web request: the shared request result plus a status that
 * stays SUCCEEDED unless the parser sets another value.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class InviteSsCollectionResultBase extends WebRequestResult {
	
	//レスポンスデータ
	public InviteSsCollectionResultStatus mInviteSsCollectionResult = InviteSsCollectionResultStatus.SUCCEEDED;

    public static enum InviteSsCollectionResultStatus {
        SUCCEEDED,
        INVITEE_FULL,
        ALBUM_NOT_FOUND
    }
	
}
