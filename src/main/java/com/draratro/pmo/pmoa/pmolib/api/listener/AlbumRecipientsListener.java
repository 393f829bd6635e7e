/*
 * Callback contract for listing album recipients, receiving the originating context, the manager's
 * response status and the AlbumRecipientsResult in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AlbumRecipientsListener extends WebRequestListener {

	public void onAlbumRecipientsResponse(AlbumRecipientsContext context,
			WebRequestManager.ResponseStatus status,
			AlbumRecipientsResult result);
}
