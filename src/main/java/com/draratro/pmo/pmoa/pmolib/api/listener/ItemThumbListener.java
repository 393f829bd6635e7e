/*
 * Extends WebRequestListener with a single typed callback for the item thumbnail call. It hands
 * over the ItemThumbContext, the WebRequestManager.ResponseStatus and the ItemThumbResult
 * together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed ItemThumbResult of a ItemThumbRequest.
 */
public interface ItemThumbListener extends WebRequestListener {
	public void onItemThumbResponse(ItemThumbContext context, WebRequestManager.ResponseStatus status, ItemThumbResult object);
}
