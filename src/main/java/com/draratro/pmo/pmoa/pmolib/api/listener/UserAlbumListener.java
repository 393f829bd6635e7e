/*
 * Single callback that receives the outcome of a user album request: the originating context, the
 * manager's ResponseStatus and the parsed UserAlbumResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserAlbumListener extends WebRequestListener {
	public void onUserAlbumResponse(UserAlbumContext context, WebRequestManager.ResponseStatus status, UserAlbumResult object);
}
