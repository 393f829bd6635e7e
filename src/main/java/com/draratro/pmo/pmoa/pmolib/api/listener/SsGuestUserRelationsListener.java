/*
 * Extends WebRequestListener with one typed callback for the Ss guest user relations call. An
 * implementer receives the SsGuestUserRelationsContext, the WebRequestManager.ResponseStatus and
 * the parsed SsGuestUserRelationsResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsGuestUserRelationsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsGuestUserRelationsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsGuestUserRelationsResult of a SsGuestUserRelationsRequest.
 */
public interface SsGuestUserRelationsListener extends WebRequestListener {
	public void onSsGuestUserRelationsResponse(SsGuestUserRelationsContext context, WebRequestManager.ResponseStatus status, SsGuestUserRelationsResult object);
}
