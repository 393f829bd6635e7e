/*
 * Holds an error detail string, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class UpdateSsCollectionInfoResult extends WebRequestResult {
    public String mErrorDetail = null;
}
