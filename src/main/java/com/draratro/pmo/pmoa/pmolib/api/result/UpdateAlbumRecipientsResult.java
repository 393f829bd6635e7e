/*
 * Holds two recipient lists, the deleted ones and the added ones, both null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class UpdateAlbumRecipientsResult extends WebRequestResult {
    public List<String> mDeletedRecipients = null;
    public List<String> mAddedRecipients = null;
}
