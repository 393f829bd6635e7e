/*
 * Holds the state of one date-items request: request type, month and day indices, an update-check
 * date string, caller data, and the items gathered so far. addDateItems keeps the first list it
 * receives and appends later lists into it, so that first list is changed in place and must be
 * modifiable. getDateItems returns null until something has been added.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

import java.util.List;

public class RequestDateItemsResult {

    public int mRequestType = 0;
    public String mUpdateCheckedDate = null;
    public Object mUserData = null;
    public int mMonthIndex = 0;
    public int mDayIndex = 0;
    private List<LibraryItem> mDateItems = null;

    public RequestDateItemsResult(final int requestType, final int monthIndex, final int dayIndex, final String hasDateChecked) {
        mRequestType = requestType;
        mMonthIndex = monthIndex;
        mDayIndex = dayIndex;
        mUpdateCheckedDate = hasDateChecked;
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

    public int getRequestType() { return mRequestType; }
}
