/*
 * Extends WebRequestListener with one typed callback for the item sound call. A single
 * implementation gets the ItemSoundContext, the WebRequestManager.ResponseStatus and the
 * ItemSoundResult together in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemSoundContext;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSoundResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed ItemSoundResult of a ItemSoundRequest.
 */
public interface ItemSoundListener extends WebRequestListener {
	public void onItemSoundResponse(ItemSoundContext context, WebRequestManager.ResponseStatus status, ItemSoundResult object);
}
