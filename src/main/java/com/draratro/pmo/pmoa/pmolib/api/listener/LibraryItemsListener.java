/*
 * Extends WebRequestListener with a single typed callback for the library items call. An
 * implementation receives the LibraryItemsContext, the WebRequestManager.ResponseStatus and the
 * parsed LibraryItemsResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed LibraryItemsResult of a LibraryItemsRequest.
 */
public interface LibraryItemsListener extends WebRequestListener {
	public void onLibraryItemsResponse(LibraryItemsContext context, WebRequestManager.ResponseStatus status, LibraryItemsResult object);
}
