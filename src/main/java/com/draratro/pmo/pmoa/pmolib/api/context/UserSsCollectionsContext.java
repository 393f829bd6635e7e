/*
 * Holds a fixed index, limit and sort key for a paged collections request, together with the
 * caller's user data.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserSsCollectionsContext extends WebRequestContext {

	private final int mIndex;
	private final int mLimit;
	private final String mOrderby;

	/**
	 * Unlike UserAlbumsContext, orderBy comes last here, so arguments must follow this order.
	 */
	public UserSsCollectionsContext(Object userData, int index, int limit, String orderBy) {
		super(userData);
		mIndex = index;
		mLimit = limit;
		mOrderby = orderBy;
	}

	public int getIndex() {
		return mIndex;
	}

	public int getLimit() {
		return mLimit;
	}

	public String getOrderBy() {
		return mOrderby;
	}

}
