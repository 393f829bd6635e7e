/*
 * Extends WebRequestListener with a single typed callback for the Ss user avatar call. It delivers
 * the SsUserAvatarContext, the WebRequestManager.ResponseStatus and the parsed SsUserAvatarResult
 * in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.SsUserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.result.SsUserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed SsUserAvatarResult of a SsUserAvatarRequest.
 */
public interface SsUserAvatarListener extends WebRequestListener {
	public void onSsUserAvatarResponse(SsUserAvatarContext context, WebRequestManager.ResponseStatus status, SsUserAvatarResult object);
}
