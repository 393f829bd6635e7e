/*
 * Callback contract for removing a guest from a collection; its single method is handed the
 * originating context, the manager's response status and the ExpelGuestFromSsCollectionResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.ExpelGuestFromSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.ExpelGuestFromSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface ExpelGuestFromSsCollectionListener extends WebRequestListener {

	public void onExpelGuestFromSsCollectionResponse(ExpelGuestFromSsCollectionContext context,
			WebRequestManager.ResponseStatus status,
			ExpelGuestFromSsCollectionResult result);
}
