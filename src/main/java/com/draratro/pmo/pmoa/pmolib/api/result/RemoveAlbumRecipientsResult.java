/*
 * Holds the list of recipients reported as succeeded, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class RemoveAlbumRecipientsResult extends WebRequestResult {
    public List<String> mSucceededRecipients = null;
}
