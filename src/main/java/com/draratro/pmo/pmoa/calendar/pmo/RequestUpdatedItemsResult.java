/*
 * Holder for an updated-items check: a response status starting as UNKNOWN, caller data, and the
 * last updated date as a string, null until set.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public class RequestUpdatedItemsResult {

    public WebRequestManager.ResponseStatus mResponse = WebRequestManager.ResponseStatus.UNKNOWN;
    public Object mUserData = null;
    public String mLastUpdatedDate = null;

    public RequestUpdatedItemsResult() {
    }
}
