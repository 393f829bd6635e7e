/*
 * Holds a library-items request's target content id and a response status that starts as UNKNOWN.
 * addLibraryItems keeps the first list and appends later ones into it, so the caller's first list
 * is changed in place. getLibraryItems returns null before any add.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.util.List;

public class RequestLibraryItemsResult {

    public WebRequestManager.ResponseStatus mResponse = WebRequestManager.ResponseStatus.UNKNOWN;
    public String mTargetContentId = null;
    private List<LibraryItem> mLibraryItems = null;

    public RequestLibraryItemsResult(final String targetContentId) {
        mTargetContentId = targetContentId;
    }

    public void addLibraryItems(final List<LibraryItem> libraryItems) {
        if (mLibraryItems == null) {
            mLibraryItems = libraryItems;
        } else {
            mLibraryItems.addAll(libraryItems);
        }
    }

    public List<LibraryItem> getLibraryItems() {
        return mLibraryItems;
    }
}
