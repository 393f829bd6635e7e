/*
 * Holds a service's name, description, guide url and two flags; the strings start null and both
 * booleans start false.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class PmoServiceResult  extends WebRequestResult {
    public String mServiceName = null;
    public String mDescription = null;
    public boolean mIsAvailable = false;
    public String mGuideUrl = null;
    public boolean mPremium = false;
}
