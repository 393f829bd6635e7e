/*
 * Holds the id of a deleted album, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class DeleteAlbumResult extends WebRequestResult {
    public String mDeletedId = null;
}
