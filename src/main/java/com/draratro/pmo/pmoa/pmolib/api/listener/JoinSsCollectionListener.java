/*
 * Extends WebRequestListener with one typed callback for joining an Ss collection. It passes the
 * JoinSsCollectionContext, the WebRequestManager.ResponseStatus and the parsed
 * JoinSsCollectionResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.JoinSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.JoinSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed JoinSsCollectionResult of a JoinSsCollectionRequest.
 */
public interface JoinSsCollectionListener extends WebRequestListener {
	public void onJoinSsCollectionResponse(JoinSsCollectionContext context, WebRequestManager.ResponseStatus status, JoinSsCollectionResult object);
}
