/*
 * Extends WebRequestListener with one typed callback for updating user info. A single
 * implementation gets the UpdateUserInfoContext, the WebRequestManager.ResponseStatus and the
 * parsed UpdateUserInfoResult in one method call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateUserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateUserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateUserInfoResult of a UpdateUserInfoRequest.
 */
public interface UpdateUserInfoListener extends WebRequestListener {
	public void onUpdateUserInfoResponse(UpdateUserInfoContext context, WebRequestManager.ResponseStatus status, UpdateUserInfoResult object);
}
