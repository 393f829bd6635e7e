/*
 * Callback contract for adding album recipients: the method gets back the originating context, the
 * manager's response status and the AddAlbumRecipientsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AddAlbumRecipientsListener extends WebRequestListener {

	public void onAddAlbumRecipientsResponse(AddAlbumRecipientsContext context,
			WebRequestManager.ResponseStatus status,
			AddAlbumRecipientsResult result);
}
