/*
 * Holds total item, image and video counts and a list of library items; all four stay null until
 * filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class LibraryItemsResult extends WebRequestResult {
	/**
	 * Boxed Integers, so a missing count reads as null rather than zero.
	 */
	public Integer mTotalItems = null;
	public Integer mTotalImages = null;
	public Integer mTotalVideos = null;
	public List<LibraryItem> mItemList = null;
}
