/*
 * Extends WebRequestListener with a single typed callback for the Ss collection info call. It
 * delivers the SsCollectionInfoContext, the WebRequestManager.ResponseStatus and the parsed
 * SsCollectionInfoResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsCollectionInfoResult of a SsCollectionInfoRequest.
 */
public interface SsCollectionInfoListener extends WebRequestListener {
	public void onSsCollectionInfoResponse(SsCollectionInfoContext context, WebRequestManager.ResponseStatus status, SsCollectionInfoResult object);
}
