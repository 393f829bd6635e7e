/*
 * Callback contract for a digest-items request: the method receives the originating context, the
 * manager's response status and the DigestItemsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.DigestItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.DigestItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface DigestItemsListener extends WebRequestListener {

	public void onDigestItemsResponse(DigestItemsContext context,
			WebRequestManager.ResponseStatus status,
			DigestItemsResult result);
}
