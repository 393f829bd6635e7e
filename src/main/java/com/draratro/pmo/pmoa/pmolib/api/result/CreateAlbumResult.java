/*
 * Holds the id of a newly created album, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class CreateAlbumResult extends WebRequestResult {
    public String mNewId = null;
}
