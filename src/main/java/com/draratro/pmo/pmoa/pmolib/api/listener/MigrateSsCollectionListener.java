/*
 * Extends WebRequestListener with one typed callback for migrating an Ss collection. Its only
 * method hands over the MigrateSsCollectionContext, the WebRequestManager.ResponseStatus and the
 * parsed MigrateSsCollectionResult in one call.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.MigrateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.MigrateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed MigrateSsCollectionResult of a MigrateSsCollectionRequest.
 */
public interface MigrateSsCollectionListener extends WebRequestListener {
	public void onMigrateSsCollectionResponse(MigrateSsCollectionContext context, WebRequestManager.ResponseStatus status, MigrateSsCollectionResult object);
}
