/*
 * Callback contract for an album-items request, delivering the originating context, the manager's
 * response status and the AlbumItemsResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AlbumItemsListener extends WebRequestListener {

	public void onAlbumItemsResponse(AlbumItemsContext context,
			WebRequestManager.ResponseStatus status,
			AlbumItemsResult result);
}
