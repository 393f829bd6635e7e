/*
 * Callback contract for adding items to a collection; its method is handed the request context,
 * the manager's response status and the AddSsCollectionItemsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.AddSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface AddSsCollectionItemsListener extends WebRequestListener {

	public void onAddSsCollectionItemsResponse(AddSsCollectionItemsContext context,
			WebRequestManager.ResponseStatus status,
			AddSsCollectionItemsResult result);
}
