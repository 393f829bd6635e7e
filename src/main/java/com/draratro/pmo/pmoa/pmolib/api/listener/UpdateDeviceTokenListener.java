/*
 * Extends WebRequestListener with a single typed callback for updating a device token. Its only
 * method delivers the UpdateDeviceTokenContext, the WebRequestManager.ResponseStatus and the
 * parsed UpdateDeviceTokenResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateDeviceTokenResult of a UpdateDeviceTokenRequest.
 */
public interface UpdateDeviceTokenListener extends WebRequestListener {
	public void onUpdateDeviceTokenResponse(UpdateDeviceTokenContext context, WebRequestManager.ResponseStatus status, UpdateDeviceTokenResult object);
}
