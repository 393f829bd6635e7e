/*
 * Extends WebRequestListener with a single typed callback for the updated items call. An
 * implementer receives the UpdatedItemsContext, the WebRequestManager.ResponseStatus and the
 * parsed UpdatedItemsResult together in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdatedItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdatedItemsResult of a UpdatedItemsRequest.
 */
public interface UpdatedItemsListener extends WebRequestListener {
	public void onUpdatedItemsResponse(UpdatedItemsContext context, WebRequestManager.ResponseStatus status, UpdatedItemsResult object);
}
