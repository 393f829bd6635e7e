/*
 * Extends WebRequestListener with one typed callback for removing album items. The method is named
 * onRemoveItemsResponse and passes the RemoveAlbumItemsContext, the response status and the parsed
 * RemoveAlbumItemsResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed RemoveAlbumItemsResult of a RemoveAlbumItemsRequest.
 */
public interface RemoveAlbumItemsListener extends WebRequestListener {
	public void onRemoveItemsResponse(RemoveAlbumItemsContext context, WebRequestManager.ResponseStatus status, RemoveAlbumItemsResult object);
}
