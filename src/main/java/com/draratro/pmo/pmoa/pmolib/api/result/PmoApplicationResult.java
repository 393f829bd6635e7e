/*
 * Holds a list of application items, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.AppItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class PmoApplicationResult extends WebRequestResult {
    public List<AppItem> mAppList = null;
}
