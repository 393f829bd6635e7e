/*
 * Holds a total album count and a list of shared album items; both null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SharedAlbumItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class FriendsAlbumsResult extends WebRequestResult {
	/**
	 * Boxed, so it reads null rather than zero when unset.
	 */
	public Integer mTotalAlbums = null;
	public List<SharedAlbumItem> mAlbumList = null;
}
