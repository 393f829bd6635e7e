/*
 * Extends WebRequestListener with one typed callback for updating an album. Its only method passes
 * the UpdateAlbumContext, the WebRequestManager.ResponseStatus and the parsed UpdateAlbumResult
 * together in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateAlbumResult of a UpdateAlbumRequest.
 */
public interface UpdateAlbumListener extends WebRequestListener {
	public void onUpdateAlbumResponse(UpdateAlbumContext context, WebRequestManager.ResponseStatus status, UpdateAlbumResult object);
}
