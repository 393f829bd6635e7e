/*
 * Holds an int array of partial ids next to the caller's user data. The getter returns the same
 * array reference the constructor stored.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserAlbumsCoverItemContext extends WebRequestContext {

	private int[] mPartislIdList;

	public UserAlbumsCoverItemContext(Object userData, int[] partialIdList) {
		super(userData);
		mPartislIdList = partialIdList;
	}

	public int[] getPartialIdList() {
		return mPartislIdList;
	}

}
