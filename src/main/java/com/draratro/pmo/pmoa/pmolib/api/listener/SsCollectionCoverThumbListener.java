/*
 * Extends WebRequestListener with one typed callback for an Ss collection cover thumbnail. Its
 * only method passes the SsCollectionCoverThumbContext, the WebRequestManager.ResponseStatus and
 * the parsed SsCollectionCoverThumbResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionCoverThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionCoverThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsCollectionCoverThumbResult of a SsCollectionCoverThumbRequest.
 */
public interface SsCollectionCoverThumbListener extends WebRequestListener {
	public void onSsCollectionCoverThumbResponse(SsCollectionCoverThumbContext context, WebRequestManager.ResponseStatus status, SsCollectionCoverThumbResult object);
}
