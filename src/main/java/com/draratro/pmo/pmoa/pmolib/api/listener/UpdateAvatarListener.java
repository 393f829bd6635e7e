/*
 * Extends WebRequestListener with one typed callback for updating an avatar. An implementer
 * receives the UpdateAvatarContext, the WebRequestManager.ResponseStatus and the parsed
 * UpdateAvatarResult together in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed UpdateAvatarResult of a UpdateAvatarRequest.
 */
public interface UpdateAvatarListener extends WebRequestListener {
	public void onUpdateAvatarResponse(UpdateAvatarContext context, WebRequestManager.ResponseStatus status, UpdateAvatarResult object);
}
