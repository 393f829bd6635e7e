/*
 * Callback contract for listing friends' albums, delivering the originating context, the manager's
 * response status and the FriendsAlbumsResult to one method.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface FriendsAlbumsListener extends WebRequestListener {

	public void onFriendsAlbumsResponse(FriendsAlbumsContext context,
			WebRequestManager.ResponseStatus status,
			FriendsAlbumsResult result);
}
