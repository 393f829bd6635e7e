/*
 * One callback receiving a user info response: the context that started it, the WebRequestManager
 * status and the resulting UserInfoResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserInfoListener extends WebRequestListener {
	public void onUserInfoResponse(UserInfoContext context, WebRequestManager.ResponseStatus status, UserInfoResult object);
}
