/*
 * Single callback for a user avatar request, handing back the request context, the manager's
 * ResponseStatus and the parsed UserAvatarResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserAvatarListener extends WebRequestListener {
	public void onUserAvatarResponse(UserAvatarContext context, WebRequestManager.ResponseStatus status, UserAvatarResult object);
}
