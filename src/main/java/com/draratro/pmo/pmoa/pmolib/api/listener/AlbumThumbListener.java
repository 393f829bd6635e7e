/*
 * Callback contract for an album thumbnail request, handing back the request context, the
 * manager's response status and the AlbumThumbResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AlbumThumbListener extends WebRequestListener {

	public void onAlbumThumbResponse(AlbumThumbContext context,
			WebRequestManager.ResponseStatus status,
			AlbumThumbResult result);
}
