/*
 * Callback contract for creating an album; its single method gets the originating context, the
 * manager's response status and the CreateAlbumResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.CreateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface CreateAlbumListener extends WebRequestListener {
	
	public void onCreateAlbumResponse(CreateAlbumContext context,
									  WebRequestManager.ResponseStatus status,
									  CreateAlbumResult result);
}
