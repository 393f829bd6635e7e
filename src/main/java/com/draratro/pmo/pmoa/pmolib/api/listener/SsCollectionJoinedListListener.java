/*
 * Extends WebRequestListener with one typed callback for the list of joined Ss collections. Its
 * only method hands over the SsCollectionJoinedListContext, the WebRequestManager.ResponseStatus
 * and the parsed SsCollectionJoinedListResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionJoinedListContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionJoinedListResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsCollectionJoinedListResult of a SsCollectionJoinedListRequest.
 */
public interface SsCollectionJoinedListListener extends WebRequestListener {
	public void onSsCollectionJoinedListResponse(SsCollectionJoinedListContext context, WebRequestManager.ResponseStatus status, SsCollectionJoinedListResult object);
}
