/*
 * Extends WebRequestListener with one typed callback for a library item call. The implementer gets
 * the LibraryItemContext, the WebRequestManager.ResponseStatus and the parsed LibraryItemResult in
 * a single method.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed LibraryItemResult of a LibraryItemRequest.
 */
public interface LibraryItemListener extends WebRequestListener {
	public void onLibraryItemResponse(LibraryItemContext context, WebRequestManager.ResponseStatus status, LibraryItemResult object);
}
