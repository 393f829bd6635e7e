/*
 * Extends WebRequestListener with one typed callback for updating an item. It hands over the
 * UpdateItemContext, the WebRequestManager.ResponseStatus and the parsed UpdateItemResult together
 * in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateItemResult of a UpdateItemRequest.
 */
public interface UpdateItemListener extends WebRequestListener {
	public void onUpdateItemResponse(UpdateItemContext context, WebRequestManager.ResponseStatus status, UpdateItemResult object);
}
