/*
 * Extends WebRequestListener with one typed callback for listing Ss collection items. A single
 * implementation gets the SsCollectionItemsContext, the WebRequestManager.ResponseStatus and the
 * parsed SsCollectionItemsResult in one method call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsCollectionItemsResult of a SsCollectionItemsRequest.
 */
public interface SsCollectionItemsListener extends WebRequestListener {
	public void onSsCollectionItemsResponse(SsCollectionItemsContext context, WebRequestManager.ResponseStatus status, SsCollectionItemsResult object);
}
