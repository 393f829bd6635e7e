/*
 * Callback contract for a date-items request, handing back the originating context, the manager's
 * response status and the DateItemsResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.DateItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface DateItemsListener extends WebRequestListener {

	public void onDateItemsResponse(DateItemsContext context,
			WebRequestManager.ResponseStatus status,
			DateItemsResult result);
}
