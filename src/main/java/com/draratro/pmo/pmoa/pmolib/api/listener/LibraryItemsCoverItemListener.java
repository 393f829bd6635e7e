/*
 * Extends WebRequestListener with one typed callback for the library items cover item call. Its
 * only method delivers the LibraryItemsCoverItemContext, the WebRequestManager.ResponseStatus and
 * the parsed LibraryItemsCoverItemResult together.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed LibraryItemsCoverItemResult of a LibraryItemsCoverItemRequest.
 */
public interface LibraryItemsCoverItemListener extends WebRequestListener {
	public void onLibraryItemsCoverItemResponse(LibraryItemsCoverItemContext context, WebRequestManager.ResponseStatus status, LibraryItemsCoverItemResult object);
}
