/*
 * Callback contract for listing friends' collections: the method receives the originating context,
 * the manager's response status and the FriendsSsCollectionsResult in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface FriendsSsCollectionsListener extends WebRequestListener {

	public void onFriendsSsCollectionsResponse(FriendsSsCollectionsContext context,
			WebRequestManager.ResponseStatus status,
			FriendsSsCollectionsResult result);
}
