/*
 * Holds a recipient count and a list of recipient items; both stay null until filled, so check
 * before unboxing the count.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.RecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class AlbumRecipientsResult extends WebRequestResult {
    public Integer mTotalRecipients = null;
    public List<RecipientItem> mRecipients = null;
}
