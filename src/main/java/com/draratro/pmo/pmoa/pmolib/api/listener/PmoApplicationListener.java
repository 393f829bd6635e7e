/*
 * Extends WebRequestListener with a single typed callback for the PmoApplication call. An
 * implementer receives the PmoApplicationContext, the WebRequestManager.ResponseStatus and the
 * parsed PmoApplicationResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.PmoApplicationContext;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoApplicationResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed PmoApplicationResult of a PmoApplicationRequest.
 */
public interface PmoApplicationListener extends WebRequestListener {
	public void onPmoApplicationResponse(PmoApplicationContext context, WebRequestManager.ResponseStatus status, PmoApplicationResult object);
}
