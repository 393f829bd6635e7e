/*
 * Callback contract for fetching friends' album cover items: the method receives the request
 * context, the manager's response status and the FriendsAlbumsCoverItemResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface FriendsAlbumsCoverItemListener extends WebRequestListener {

	public void onFriendsAlbumsCoverItemResponse(FriendsAlbumsCoverItemContext context,
			WebRequestManager.ResponseStatus status,
			FriendsAlbumsCoverItemResult result);
}
