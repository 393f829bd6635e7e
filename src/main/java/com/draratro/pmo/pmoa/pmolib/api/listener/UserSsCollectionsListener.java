/*
 * Single callback that delivers the user Ss collections response, with the originating context,
 * the WebRequestManager status and the parsed UserSsCollectionsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserSsCollectionsListener extends WebRequestListener {
	public void onUserSsCollectionsResponse(UserSsCollectionsContext context, WebRequestManager.ResponseStatus status, UserSsCollectionsResult object);
}
