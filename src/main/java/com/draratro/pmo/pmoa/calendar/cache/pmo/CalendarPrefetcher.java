/*
 * Keeps at most one process-wide PrefetchCalendarExecutor in a static field guarded by
 * sPrefetchLock. It starts that executor with the cached last update-checked date and a listener
 * that releases a one-count latch. waitForPrefetching blocks callers until the first month list
 * arrives or the whole prefetch ends, whichever comes first. The expected order is start, then
 * optionally wait, then stop. Stop clears the executor, so isPrefetching reports false and a new
 * start can run.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import android.content.Context;

import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.calendar.model.RecordedDateTable;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class CalendarPrefetcher {
	private static final String TAG = "CalendarPrefetcher";

	public static void startPrefetching(Context context) {
		synchronized (sPrefetchLock) {
			if (sPrefetchExecutor != null) {
				// A second start while one is active is refused and only logged, and the running
				// prefetch carries on untouched.
				PmoLog.e(TAG, "sPrefetchCalendarExecutor != null");
			} else {
				sPrefetchExecutor = new PrefetchCalendarExecutor();
				// The count is 1, so whichever of the two countDown calls comes first releases all
				// waiters, and the later call has no effect.
				final CountDownLatch latch = new CountDownLatch(1);
				sPrefetchLatch = latch;
				String lastUpdateCheckedDate = CalendarCacheStore
						.getUpdateCheckedDate();
				sPrefetchExecutor.startPrefetching(context,
						lastUpdateCheckedDate,
						new PrefetchCalendarExecutor.PrefetchCalendarListener() {
							public void onUpdateChecked(
									WebRequestManager.ResponseStatus status,
									boolean updated, String updatedDate) {

							}

							public void onMonthObjectListFetched(
									WebRequestManager.ResponseStatus status,
									String digestId,
									ArrayList<Month> monthObjectList,
									int totalCount,
									RecordedDateTable recordedDateTable) {
								// Releasing here lets waiters go on as soon as the first month
								// list is available, without waiting for day lists and day items.
								latch.countDown();
							}

							public void onDayObjectListFetched(
									WebRequestManager.ResponseStatus status,
									String digestId, String monthDigestId,
									ArrayList<Day> dayObjectList,
									int totalCount,
									RecordedDateTable recordedDateTable) {
							}

							public void onReadyForUpdate() {
							}

							public void onPrefetchFinished(boolean result) {
								// This also wakes waiters when the run fails or is stopped before
								// any month list arrives, so await cannot hang on those paths.
								latch.countDown();
							}
						});
			}
		}
	}

	/**
	 * This can block for up to the executor's 10-second wait while the worker notices the stop
	 * flag.
	 */
	public static void stopPrefetching() {
		synchronized (sPrefetchLock) {
			if (sPrefetchExecutor != null) {
				sPrefetchExecutor.stopPrefetching();
				sPrefetchExecutor = null;
			}
		}
	}

	public static boolean isPrefetching() {
		synchronized (sPrefetchLock) {
			return sPrefetchExecutor != null;
		}
	}

	/**
	 * Returns false at once when no prefetch was started, and true after the latch is released.
	 */
	public static boolean waitForPrefetching() throws InterruptedException {
		synchronized (sPrefetchLock) {
			if (sPrefetchExecutor == null) {
				PmoLog.e(TAG, "mPrefetchCalendarExecutor == null");
				return false;
			}
		}

		// The latch is awaited outside sPrefetchLock, so stopPrefetching and isPrefetching are not
		// blocked while a caller waits.
		boolean first = false;
		if (sPrefetchLatch != null) {
			sPrefetchLatch.await();
			first = true;
		}
		return first;
	}

	private static final Object sPrefetchLock = new Object();

	private static PrefetchCalendarExecutor sPrefetchExecutor = null;

	private static CountDownLatch sPrefetchLatch = null;
}
