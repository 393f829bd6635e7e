/*
 * Callback contract for fetching cover items of friends' collections; its single method gets the
 * request context, the manager's response status and the FriendsSsCollectionCoverItemResult
 * together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface FriendsSsCollectionCoverItemListener extends WebRequestListener {

	public void onFriendsSsCollectionCoverItemResponse(FriendsSsCollectionCoverItemContext context,
			WebRequestManager.ResponseStatus status,
			FriendsSsCollectionCoverItemResult result);
}
