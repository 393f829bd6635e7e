/*
 * Holds a list of user relation items, null by default since the field has no initializer.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class SsGuestUserRelationsResult extends WebRequestResult {
    public List<SsUserRelationItem> mSsUserRelationsItems;
}
