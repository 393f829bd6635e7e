/*
 * Callback contract for deleting an album: its method receives the request context, the manager's
 * response status and the DeleteAlbumResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface DeleteAlbumListener extends WebRequestListener {

	public void onDeleteAlbumResponse(DeleteAlbumContext context,
			WebRequestManager.ResponseStatus status,
			DeleteAlbumResult result);
}
