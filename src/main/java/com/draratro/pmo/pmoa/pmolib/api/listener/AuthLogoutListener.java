/*
 * Callback contract for a logout request: the method receives the originating context, the
 * manager's response status and the AuthLogoutResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AuthLogoutContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthLogoutResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AuthLogoutListener extends WebRequestListener {

	public void onAuthLogoutResponse(AuthLogoutContext context,
			WebRequestManager.ResponseStatus status,
			AuthLogoutResult result);
}
