/*
 * Holds the list of recipients reported as succeeded, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class AddAlbumRecipientsResult extends WebRequestResult {
    public List<String> mSucceededRecipients = null;
}
