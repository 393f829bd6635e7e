/*
 * Plain holder for the outcome of an all-items request: a response status starting as UNKNOWN, the
 * received items, and a remaining-item count starting at zero.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.util.List;

public class RequestAllItemsResult {

    public WebRequestManager.ResponseStatus mResponse = WebRequestManager.ResponseStatus.UNKNOWN;
    public List<LibraryItem> mLibraryItems = null;
    public int mRemainItemCount = 0;

    public RequestAllItemsResult() {
    }
}
