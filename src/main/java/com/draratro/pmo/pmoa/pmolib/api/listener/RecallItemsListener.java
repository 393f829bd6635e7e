/*
 * Extends WebRequestListener with one typed callback for recalling items. A single implementation
 * gets the RecallItemsContext, the WebRequestManager.ResponseStatus and the parsed
 * RecallItemsResult in one method call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.RecallItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed RecallItemsResult of a RecallItemsRequest.
 */
public interface RecallItemsListener extends WebRequestListener {
	public void onRecallItemsResponse(RecallItemsContext context, WebRequestManager.ResponseStatus status, RecallItemsResult object);
}
