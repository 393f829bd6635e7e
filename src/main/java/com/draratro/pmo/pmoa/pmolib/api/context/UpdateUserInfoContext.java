package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

/**
 * First and last name of a user name update, stored as given.
 */
public class UpdateUserInfoContext extends WebRequestContext {

	private String mFirstName;
	private String mLastName;

	public UpdateUserInfoContext(Object userData, String firstName, String lastName) {
		super(userData);
		mFirstName = firstName;
		mLastName = lastName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

}
