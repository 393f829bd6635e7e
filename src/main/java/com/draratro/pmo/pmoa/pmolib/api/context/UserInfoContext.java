/*
 * Pairs a user id with the caller's user data for a user-info request. The id is set once, in the
 * constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserInfoContext extends WebRequestContext {

	private String mUserId;

	public UserInfoContext(Object userData, String userId) {
		super(userData);
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

}
