/*
 * Callback type for the invitation URL request, adding one response method to the base web request
 * listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.InvitationUrlSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.InvitationUrlSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed InvitationUrlSsCollectionResult of a InvitationUrlSsCollectionRequest.
 */
public interface InvitationUrlSsCollectionListener extends WebRequestListener {
	/**
	 * The context object is handed back, so the handler can tell which request this response
	 * belongs to.
	 */
	public void onInvitationUrlSsCollectionResponse(InvitationUrlSsCollectionContext context, WebRequestManager.ResponseStatus status, InvitationUrlSsCollectionResult object);
}
