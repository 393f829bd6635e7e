/*
 * Callback contract for an access-token request: its one method receives the originating context,
 * the manager's response status and the AccessTokenResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AccessTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AccessTokenListener extends WebRequestListener {

	public void onAccessTokenResponse(AccessTokenContext context,
			WebRequestManager.ResponseStatus status,
			AccessTokenResult result);
}
