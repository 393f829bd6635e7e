/*
 * Extends WebRequestListener with a single typed callback for removing album recipients. It hands
 * over the RemoveAlbumRecipientsContext, the WebRequestManager.ResponseStatus and the parsed
 * RemoveAlbumRecipientsResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed RemoveAlbumRecipientsResult of a RemoveAlbumRecipientsRequest.
 */
public interface RemoveAlbumRecipientsListener extends WebRequestListener {
	public void onRemoveAlbumRecipientsResponse(RemoveAlbumRecipientsContext context, WebRequestManager.ResponseStatus status, RemoveAlbumRecipientsResult object);
}
