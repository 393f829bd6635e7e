/*
 * Holds one recall result made of a type, a description and a list of library items, each null
 * until set.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class RecallItemsResult extends WebRequestResult {
	/**
	 * Recall kind codes numbered 0 to 7, one per name below.
	 */
	public static int RECALL_TYPE_PAST_N_YEAR_SAME_DAY = 0;
	public static int RECALL_TYPE_LAST_MOMTH_SAME_DAY = 1;
	public static int RECALL_TYPE_PAST_N_YER_SAME_MONTH = 2;
	public static int RECALL_TYPE_PAST_N_WEEK_SAME_WEEKDAY = 3;
	public static int RECALL_TYPE_LAST_WEEK = 4;
	public static int RECALL_TYPE_LAST_MONTH = 5;
	public static int RECALL_TYPE_RANDOM = 6;
	public static int RECALL_TYPE_MY_COLLECTION = 7;

	/**
	 * Boxed Integer, so an unset type reads as null, not as 0, which is a valid code above.
	 */
	public Integer mType = null;
	public String mDescription = null;
	public List<LibraryItem> mItemList = null;
}
