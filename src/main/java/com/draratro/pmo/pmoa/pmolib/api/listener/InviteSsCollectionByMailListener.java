/*
 * Callback type for the mail invitation request, adding one response method to the base web
 * request listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.InviteSsCollectionByMailContext;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionByMailResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed InviteSsCollectionByMailResult of a InviteSsCollectionByMailRequest.
 */
public interface InviteSsCollectionByMailListener extends WebRequestListener {
	/**
	 * The context object is handed back, so the handler can tell which request this response
	 * belongs to.
	 */
	public void onInviteSsCollectionByMailResponse(InviteSsCollectionByMailContext context, WebRequestManager.ResponseStatus status, InviteSsCollectionByMailResult object);
}
