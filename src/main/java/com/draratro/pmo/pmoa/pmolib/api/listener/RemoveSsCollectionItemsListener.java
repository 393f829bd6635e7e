/*
 * Extends WebRequestListener with one typed callback for removing items from an Ss collection. Its
 * only method delivers the RemoveSsCollectionItemsContext, the WebRequestManager.ResponseStatus
 * and the parsed RemoveSsCollectionItemsResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed RemoveSsCollectionItemsResult of a RemoveSsCollectionItemsRequest.
 */
public interface RemoveSsCollectionItemsListener extends WebRequestListener {
	public void onRemoveSsCollectionItemsResponse(RemoveSsCollectionItemsContext context, WebRequestManager.ResponseStatus status, RemoveSsCollectionItemsResult object);
}
