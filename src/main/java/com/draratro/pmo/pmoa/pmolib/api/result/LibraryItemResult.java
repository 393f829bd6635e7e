/*
 * Wraps one library item, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class LibraryItemResult extends WebRequestResult {
    public LibraryItem mItem = null;
}
