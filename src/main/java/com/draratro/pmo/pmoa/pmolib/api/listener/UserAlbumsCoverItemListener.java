/*
 * One callback delivering a user-albums cover item response, pairing the request context and the
 * manager's ResponseStatus with the parsed UserAlbumsCoverItemResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface UserAlbumsCoverItemListener extends WebRequestListener {
	public void onUserAlbumsCoverItemResponse(UserAlbumsCoverItemContext context, WebRequestManager.ResponseStatus status, UserAlbumsCoverItemResult object);
}
