/*
 * Holds updated item, image and video counts, a last-updated string, a list of updated items and
 * two flags.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class UpdatedItemsResult extends WebRequestResult {
	public Integer mTotalUpdatedItemCount = null;
	public Integer mTotalUpdatedImageCount = null;
	public Integer mTotalUpdatedVideoCount = null;
	public String mLastUpdatedData = null;
	public List<UpdatedItem> mUpdatedItemList = null;
	/**
	 * Unlike the counts, string and list above, which start null, these two Boolean flags start
	 * false, so they read false unless set.
	 */
	public Boolean mOutOfRange = false;
        public Boolean mTokenExpired = false;
}
