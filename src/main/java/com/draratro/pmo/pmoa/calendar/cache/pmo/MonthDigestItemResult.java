/*
 * Mutable holder that pairs a month digest id with its fetched LibraryItem, the total item count
 * and the response status, which defaults to UNKNOWN until set.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

class MonthDigestItemResult {
	public String digestId = null;

	public int totalItems = 0;

	public LibraryItem digestItem = null;

	public WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;

	public MonthDigestItemResult(String _digestId, int _totalItems, LibraryItem _digestItem,
			WebRequestManager.ResponseStatus _status) {
		this.digestId = _digestId;
		this.totalItems = _totalItems;
		this.digestItem = _digestItem;
		this.status = _status;
	}
}
