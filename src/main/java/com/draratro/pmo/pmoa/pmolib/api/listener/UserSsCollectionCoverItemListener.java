/*
 * Callback contract for a user Ss collection cover item request: one method receives the request
 * context, the manager's ResponseStatus and the UserSsCollectionCoverItemResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserSsCollectionCoverItemListener extends WebRequestListener {
	public void onUserSsCollectionCoverItemResponse(UserSsCollectionCoverItemContext context, WebRequestManager.ResponseStatus status, UserSsCollectionCoverItemResult object);
}
