/*
 * Callback contract for a session request, delivering the request context, the manager's response
 * status and the AuthSessionResult to one method.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AuthSessionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthSessionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AuthSessionListener extends WebRequestListener {

	public void onAuthSessionResponse(AuthSessionContext context,
			WebRequestManager.ResponseStatus status,
			AuthSessionResult result);
}
