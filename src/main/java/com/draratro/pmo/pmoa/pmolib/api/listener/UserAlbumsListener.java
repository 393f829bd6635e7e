/*
 * Receives the outcome of a user albums request in one callback: the originating context, the
 * WebRequestManager status and the UserAlbumsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserAlbumsListener extends WebRequestListener {
	public void onUserAlbumsResponse(UserAlbumsContext context, WebRequestManager.ResponseStatus status, UserAlbumsResult object);
}
