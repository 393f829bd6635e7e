/*
 * Outcome of an update check: whether content changed, the new checked date, and whether no
 * content exists.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

class UpdateCheckResult {
	public boolean mUpdated = false;
	public String  mUpdateCheckedDate = null;
	public boolean mEmpty = false;

	public UpdateCheckResult(boolean updated, String updateCheckedDate, boolean empty) {
		mUpdated         = updated;
		mUpdateCheckedDate = updateCheckedDate;
		mEmpty             = empty;
	}
}
