/*
 * Extends WebRequestListener with one typed callback for updating Ss collection info. Its only
 * method passes the UpdateSsCollectionInfoContext, the WebRequestManager.ResponseStatus and the
 * parsed UpdateSsCollectionInfoResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateSsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateSsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateSsCollectionInfoResult of a UpdateSsCollectionInfoRequest.
 */
public interface UpdateSsCollectionInfoListener extends WebRequestListener {
	public void onUpdateSsCollectionInfoResponse(UpdateSsCollectionInfoContext context, WebRequestManager.ResponseStatus status, UpdateSsCollectionInfoResult object);
}
