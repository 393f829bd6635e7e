/*
 * Bundles a user id and a size string with the caller's user data for an avatar request. Both
 * values are fixed once constructed.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserAvatarContext extends WebRequestContext {

	private final String mUserId;
	private final String mSize;

	public UserAvatarContext(Object userData, String userId, String size) {
		super(userData);
		mUserId = userId;
		mSize = size;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getSize() {
		return mSize;
	}

}
