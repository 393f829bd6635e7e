/*
 * Extends WebRequestListener with one typed callback for the PmmUuid call. The method, named
 * onResponsePmmUuid, delivers the PmmUuidContext, the response status and the parsed PmmUuidResult
 * together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.PmmUuidContext;
import com.draratro.pmo.pmoa.pmolib.api.result.PmmUuidResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed PmmUuidResult of a PmmUuidRequest.
 */
public interface PmmUuidListener extends WebRequestListener {
	public void onResponsePmmUuid(PmmUuidContext context, WebRequestManager.ResponseStatus status, PmmUuidResult object);
}
