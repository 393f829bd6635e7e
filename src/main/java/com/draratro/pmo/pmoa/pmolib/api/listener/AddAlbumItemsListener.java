/*
 * Callback contract for adding album items, receiving the request's context, the response status
 * from the manager and the AddAlbumItemsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AddAlbumItemsListener extends WebRequestListener {

	public void onAddAlbumItemsResponse(AddAlbumItemsContext context,
			WebRequestManager.ResponseStatus status,
			AddAlbumItemsResult result);
}
