/*
 * Carries only the caller's user data, which is handed unchanged to the base context.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UserSsCollectionCoverItemContext extends WebRequestContext {

	public UserSsCollectionCoverItemContext(Object userData) {
		super(userData);
	}

}
