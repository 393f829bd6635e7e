/*
 * Extends WebRequestListener with one typed callback for the item source call. Its only method
 * delivers the ItemSourceContext, the response status and the parsed ItemSourceResult in a single
 * call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemSourceContext;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed ItemSourceResult of a ItemSourceRequest.
 */
public interface ItemSourceListener extends WebRequestListener {
	public void onItemSourceResponse(ItemSourceContext context, WebRequestManager.ResponseStatus status, ItemSourceResult object);
}
