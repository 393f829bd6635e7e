/*
 * User data for FetchDayAllItemsWithAllThreads: the month and day indices travel with each page
 * request and come back through the response context. Items gather here as in the other holders,
 * with the first list kept and later lists appended into it.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.util.List;

public class RequestDayAllItemsResult {

    public WebRequestManager.ResponseStatus mResponse = WebRequestManager.ResponseStatus.UNKNOWN;
    private List<LibraryItem> mDateItems = null;
    public int mMonthIndex;
    public int mDayIndex;

    public RequestDayAllItemsResult(final int monthIndex, final int dayIndex) {
        mMonthIndex = monthIndex;
        mDayIndex = dayIndex;
    }

    public void addDateItems(final List<LibraryItem> dateRange) {
        if (mDateItems == null) {
            mDateItems = dateRange;
        } else {
            mDateItems.addAll(dateRange);
        }
    }

    public List<LibraryItem> getDateItems() {
        return mDateItems;
    }
}
