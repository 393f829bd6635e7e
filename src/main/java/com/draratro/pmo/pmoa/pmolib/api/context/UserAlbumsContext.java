/*
 * Holds the sort key, starting index and limit for a user-albums request. The caller's user data
 * goes to the base context.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserAlbumsContext extends WebRequestContext {

	private String mOrderBy;
	private int mIndex;
	private int mLimit;

	/**
	 * All three values are stored as given, with no range or null checks.
	 */
	public UserAlbumsContext(Object userData, String orderBy, int index, int limit) {
		super(userData);
		mOrderBy = orderBy;
		mIndex = index;
		mLimit = limit;
	}

	public String getOrderBy() {
		return mOrderBy;
	}

	public int getIndex() {
		return mIndex;
	}

	public int getLimit() {
		return mLimit;
	}

}
