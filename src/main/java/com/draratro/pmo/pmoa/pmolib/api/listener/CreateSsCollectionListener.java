/*
 * Callback contract for creating a collection: the method receives the request context, the
 * manager's response status and the CreateSsCollectionResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.CreateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface CreateSsCollectionListener extends WebRequestListener {

	public void onCreateSsCollectionResponse(CreateSsCollectionContext context,
			WebRequestManager.ResponseStatus status,
			CreateSsCollectionResult result);
}
