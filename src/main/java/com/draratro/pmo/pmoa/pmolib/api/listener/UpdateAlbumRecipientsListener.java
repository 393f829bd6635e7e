/*
 * Extends WebRequestListener with one typed callback for updating album recipients. A single
 * implementation gets the UpdateAlbumRecipientsContext, the WebRequestManager.ResponseStatus and
 * the parsed UpdateAlbumRecipientsResult in one method call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateAlbumRecipientsResult of a UpdateAlbumRecipientsRequest.
 */
public interface UpdateAlbumRecipientsListener extends WebRequestListener {
	public void onUpdateAlbumRecipientsResponse(UpdateAlbumRecipientsContext context, WebRequestManager.ResponseStatus status, UpdateAlbumRecipientsResult object);
}
