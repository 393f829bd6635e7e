/*
 * Base for the cover item results that extend it, giving each a status that starts as SUCCEEDED
 * and may be set to ALBUM_NOT_FOUND or COVER_ITEM_NOT_FOUND.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class CoverItemResultBase extends WebRequestResult {
	public enum CoverItemResultStatus {
		SUCCEEDED,
		ALBUM_NOT_FOUND,
		COVER_ITEM_NOT_FOUND,
	}

    public CoverItemResultStatus mCoverItemResult = CoverItemResultStatus.SUCCEEDED;
}
