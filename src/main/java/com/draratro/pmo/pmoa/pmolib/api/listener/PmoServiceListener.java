/*
 * Extends WebRequestListener with one typed callback for the PmoService call. Its only method
 * passes the PmoServiceContext, the WebRequestManager.ResponseStatus and the parsed
 * PmoServiceResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.PmoServiceContext;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoServiceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed PmoServiceResult of a PmoServiceRequest.
 */
public interface PmoServiceListener extends WebRequestListener {
	public void onPmoServiceResponse(PmoServiceContext context, WebRequestManager.ResponseStatus status, PmoServiceResult object);
}
