/*
 * Holds the state of a digest-items request: request type, update-check date and caller data.
 * addDigestItems keeps the first list and appends later ones into it, so that first list must be
 * modifiable. getDigestItems returns null before the first add.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;

import java.util.List;

public class RequestDigestItemsResult {

    public int mRequestType = 0;
    public String mUpdateCheckedDate = null;
    public Object mUserData = null;
    private List<DigestItem> mDigestList = null;

    public RequestDigestItemsResult(int requestType, String hasDateChecked) {
        mRequestType = requestType;
        mUpdateCheckedDate = hasDateChecked;
    }

    public void addDigestItems(final List<DigestItem> digestList) {
        if (mDigestList == null) {
            mDigestList = digestList;
        } else {
            mDigestList.addAll(digestList);
        }
    }

    public List<DigestItem> getDigestItems() {
        return mDigestList;
    }

    public int getRequestType() { return mRequestType; }
}
