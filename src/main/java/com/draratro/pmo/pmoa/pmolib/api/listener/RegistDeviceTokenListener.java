/*
 * Extends WebRequestListener with one typed callback for registering a device token. Its only
 * method delivers the RegistDeviceTokenContext, the WebRequestManager.ResponseStatus and the
 * parsed RegistDeviceTokenResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.RegistDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.result.RegistDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed RegistDeviceTokenResult of a RegistDeviceTokenRequest.
 */
public interface RegistDeviceTokenListener extends WebRequestListener {
	public void onRegistDeviceTokenResponse(RegistDeviceTokenContext context, WebRequestManager.ResponseStatus status, RegistDeviceTokenResult object);
}
