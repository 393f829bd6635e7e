/*
 * Callback contract for deleting a collection; the single method gets the request context, the
 * manager's response status and the DeleteSsCollectionResult.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface DeleteSsCollectionListener extends WebRequestListener {

	public void onDeleteSsCollectionResponse(DeleteSsCollectionContext context,
			WebRequestManager.ResponseStatus status,
			DeleteSsCollectionResult result);
}
