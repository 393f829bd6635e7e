/*
 * Callback contract for deleting items, delivering the originating context, the manager's response
 * status and the DeleteItemsResult in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface DeleteItemsListener extends WebRequestListener {

	public void onDeleteItemsResponse(DeleteItemsContext context,
			WebRequestManager.ResponseStatus status,
			DeleteItemsResult result);
}
