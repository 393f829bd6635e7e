/*
 * Pairs one collection id, fixed at construction, with the caller's user data passed to the base
 * context.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class WithdrawSsCollectionContext extends WebRequestContext {

	private final String mSsCollectionId;

	public WithdrawSsCollectionContext(Object userData, String ssCollectionId) {
		super(userData);
		mSsCollectionId = ssCollectionId;
	}

	public String getSsCollectionId() {
		return mSsCollectionId;
	}

}
