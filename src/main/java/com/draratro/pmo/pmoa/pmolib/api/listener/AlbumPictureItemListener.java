/*
 * Callback contract for fetching one album picture item: the method receives the request context,
 * the manager's response status and the AlbumPictureItemResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AlbumPictureItemListener extends WebRequestListener {

	public void onAlbumPictureItemResponse(AlbumPictureItemContext context,
			WebRequestManager.ResponseStatus status,
			AlbumPictureItemResult result);
}
