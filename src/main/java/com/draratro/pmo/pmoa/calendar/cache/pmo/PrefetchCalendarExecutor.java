/*
 * Runs one calendar prefetch on a single background thread. It pauses auto upload and asks the
 * server whether content changed since the last checked date. It then renames the old cache
 * directory, migrates the old cache using a set of changed dates, or rebuilds the month list from
 * scratch. After that it fills in month digest items, day lists and per-day items still missing
 * from the cache. mStopped and the thread interrupt flag are polled between steps so
 * stopPrefetching can end a run early. The finally block shuts down the request manager, posts
 * onPrefetchFinished and restarts auto upload.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.cache.DayCache;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.calendar.model.RecordedDateTable;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.Iso8601Format;
import com.draratro.pmo.pmoa.upload.UploadControlService;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PrefetchCalendarExecutor {
	private static final String TAG = "PrefetchCalendarExecutor";

	private static final int REQUEST_MANAGER_THREAD_COUNT = 1;

	/**
	 * Created lazily by startPrefetching and set to null by stopPrefetching, so each start gets a
	 * fresh single-thread executor.
	 */
	private ExecutorService mExecutor;

	/**
	 * Set by stopPrefetching and read on the worker thread through verifyInterrupted to abort
	 * between steps.
	 */
	private boolean mStopped = false;

	/**
	 * Stops any earlier run first, then builds a new WebRequestManager carrying the account's
	 * access token; that manager is shut down when the run ends.
	 */
	public void startPrefetching(final Context applicationContext,
			final String lastUpdateCheckedDate,
			final PrefetchCalendarListener listener)
			throws IllegalArgumentException, IllegalStateException {
		PmoLog.v(TAG);

		stopPrefetching();

		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}

		final WebRequestManager requestManager = new WebRequestManager(
				PmoApplication.API_SERVER_URL,
				PmoUserAgent.getPmoUserAgent(applicationContext),
				REQUEST_MANAGER_THREAD_COUNT);

		AccountManager accountManager = AccountManager.getInstance(applicationContext);
		// Checked before the task is submitted, so with no token nothing runs and no listener
		// callback fires.
		if (!accountManager.hasAccessToken()) {
			throw new IllegalStateException("accessToken == empty");
		}
		AccessTokenDto accessToken = accountManager.getAccessToken();
		requestManager.setAccessToken(accessToken.getAccessToken(),
				accessToken.getAccessTokenSecret());

		// new Handler() binds to the calling thread's Looper, so with a listener this must be
		// called on a thread that has one; the notify methods skip posting when either value is
		// null.
		final Handler uiThreadHandler = (listener != null) ? new Handler()
				: null;
		// Reset here because the stopPrefetching call above had set it to true.
		mStopped = false;
		mExecutor.submit(new Runnable() {
			public void run() {
				prefetchCalendar(lastUpdateCheckedDate, requestManager, uiThreadHandler,
						listener, applicationContext);
			}
		});
	}

	/**
	 * Sets the stop flag, then waits up to 10000 ms for the task to notice it, then uses
	 * shutdownNow to interrupt whatever is still running; any exception is only logged.
	 */
	public void stopPrefetching() {
		PmoLog.v(TAG);

		try {
			mStopped = true;
			if (mExecutor != null) {
				mExecutor.shutdown();
				try {
					mExecutor.awaitTermination(
							10000L,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// NoOp
				}
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Failures are logged and swallowed, so the prefetch still proceeds if auto upload cannot be
	 * paused.
	 */
	private static void pauseAutoUpload(Context context) {
		PmoLog.d(TAG);

		try {
			UploadModelHelper.stopAutoUpload(context);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	private static void restartAutoUpload(Context context) {
		PmoLog.d(TAG);

		try {
			UploadControlService.startUploadControlServiceForAuto(context);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Aborts on either an explicit stop or a thread interrupt; Thread.interrupted clears the flag
	 * as it reads it.
	 */
	private void verifyInterrupted() throws InterruptedException {
		if (mStopped) {
			throw new InterruptedException();
		}
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	private void prefetchCalendar(String lastUpdateCheckedDate,
			WebRequestManager requestManager, Handler handler,
			PrefetchCalendarListener listener,
			Context context) {
		boolean result = false;
		try {
			pauseAutoUpload(context);
			// Checked once before any network work so a stop issued right after start costs no
			// requests.
			verifyInterrupted();

			if (requestManager == null) {
				throw new IllegalStateException("requestManager == null");
			}

			UpdateCheckResult updateCheckResult = CalendarCacher
					.checkUpdateExists(lastUpdateCheckedDate, requestManager,
							handler, listener);
			if (updateCheckResult == null) {
				throw new IllegalStateException("invalid result");
			}
			// For empty content, the month list is still fetched under the previous checked date
			// with an empty table, then ItemNotFoundException ends the run with result false.
			if (updateCheckResult.mEmpty) {
				if (lastUpdateCheckedDate != null) {
					RecordedDateTable recordedDateTable = new RecordedDateTable(
							new HashMap<String, Date>());
					CalendarCacher.cacheMonthList(lastUpdateCheckedDate,
							requestManager, handler, listener,
							recordedDateTable);
				}
				throw new ItemNotFoundException();
			}
			final boolean updated = updateCheckResult.mUpdated;
			final String updateCheckedDate = updateCheckResult.mUpdateCheckedDate;

			RecordedDateTable migratedTable = null;
			// When nothing changed, the cached data is reused by renaming the old date's directory
			// to the new date; with no previous date nothing is renamed.
			if (!updated) {
				if (!TextUtils.isEmpty(lastUpdateCheckedDate)) {
					CalendarCacheStore.renameUpdateCheckedDir(
							lastUpdateCheckedDate, updateCheckedDate);
				}
			} else {
				HashSet<Date> updatedDateSet = null;
				// Migration needs a previous date; without one, updatedDateSet stays null and the
				// full rebuild below runs.
				if (!TextUtils.isEmpty(lastUpdateCheckedDate)) {
					try {
						updatedDateSet = new HashSet<Date>();

						// The restored table maps item ids to recorded dates; a missing table
						// becomes empty, so lookups for deleted or edited items then fail and
						// force a rebuild.
						HashMap<String, Date> recordedDateTableMap = CalendarCacheStore
								.restoreRecordedDateTable(lastUpdateCheckedDate);
						if (recordedDateTableMap == null) {
							recordedDateTableMap = new HashMap<String, Date>();
						}
						migratedTable = new RecordedDateTable(
								recordedDateTableMap);

						List<UpdatedItem> updatedItems = CalendarFetcher
								.fetchUpdatedItems(requestManager,
										lastUpdateCheckedDate,
										updateCheckedDate);
						if (updatedItems == null || updatedItems.isEmpty()) {
							throw new IllegalStateException(
									"updatedItems == empty");
						}
						for (UpdatedItem updateItem : updatedItems) {
							if ((updateItem == null)
									|| (TextUtils.isEmpty(updateItem.mId))) {
								throw new IllegalStateException("invalid item");
							}
							// A deleted item marks its previously recorded date as changed and is
							// removed from the table.
							if (((updateItem.mIsDeleted != null) && (updateItem.mIsDeleted.booleanValue()))) {
								Date recordedDate = migratedTable
										.getRecordedDate(updateItem.mId);
								if (recordedDate == null) {
									throw new IllegalStateException(
											"recordedDate not found");
								}
								updatedDateSet.add(recordedDate);
								migratedTable.removeContent(updateItem.mId);
								continue;
							}

							if (updateItem.mRecordedDate == null
									|| updateItem.mUploadedDate == null) {
								throw new IllegalStateException("invalid item");
							}
							Date lastDate = Iso8601Format
									.parse(lastUpdateCheckedDate);

							// An item uploaded after the last check is new, so only its recorded
							// date is marked; an older item was edited, so both old and new
							// recorded dates are marked, e.g. an item moved from one day to
							// another refreshes both days.
							if (updateItem.mUploadedDate.getTime() > lastDate
									.getTime()) {
								updatedDateSet.add(updateItem.mRecordedDate);
							} else {
								Date recordedDate = migratedTable
										.getRecordedDate(updateItem.mId);
								if (recordedDate == null) {
									throw new IllegalStateException(
											"recordedDate not found");
								}
								updatedDateSet.add(recordedDate);
								updatedDateSet.add(updateItem.mRecordedDate);
							}
							// Must run after the lookup above, because it overwrites the old
							// recorded date that the lookup needs.
							migratedTable.addContent(updateItem.mId,
									updateItem.mRecordedDate);
						}
					} catch (Exception e) {
						updatedDateSet = null;
						migratedTable = null;
					}
				}

				verifyInterrupted();

				// Full rebuild path: a fresh table is filled by caching the whole month list for
				// the new date.
				if ((updatedDateSet == null) || (updatedDateSet.isEmpty())
						|| migratedTable == null) {
					migratedTable = new RecordedDateTable();
					ArrayList<Month> monthArrayList = CalendarCacher
							.cacheMonthList(updateCheckedDate, requestManager,
									handler, listener, migratedTable);
					if (monthArrayList == null) {
						throw new IllegalStateException("monthList == null");
					}
					notifyReadyForUpdate(handler, listener);
				} else {
					ArrayList<Month> monthArrayList = CalendarCacher
							.cacheMonthList(updateCheckedDate, requestManager,
									handler, listener, migratedTable);
					if (monthArrayList == null) {
						throw new IllegalStateException("monthList == null");
					}

					// Several changed items on the same day collapse into one month id and one day
					// id here.
					HashSet<String> updatedMonthDigestIdSet = new HashSet<String>();
					HashSet<String> updatedDayDigestIdSet = new HashSet<String>();

					for (Date updatedDate : updatedDateSet) {
						String monthDigestId = CalendarUtil
								.createMonthDigestId(updatedDate);
						updatedMonthDigestIdSet.add(monthDigestId);

						String dayDigestId = CalendarUtil
								.createDayDigestId(updatedDate);
						updatedDayDigestIdSet.add(dayDigestId);
					}

					// The old cache is migrated to the new date, given the changed ids, only when
					// the server returned at least one month.
					if (!monthArrayList.isEmpty()) {
						CalendarCacheStore.migrateLastUpdateCheckedCache(
								lastUpdateCheckedDate, updateCheckedDate,
								updatedMonthDigestIdSet, updatedDayDigestIdSet);
					}

					CalendarCacher.cacheMonthDigestItems(updateCheckedDate,
							updatedMonthDigestIdSet, requestManager,
							migratedTable);
					verifyInterrupted();

					for (String monthDigestId : updatedMonthDigestIdSet) {
						CalendarCacher.cacheDayList(updateCheckedDate,
								monthDigestId, requestManager, handler,
								listener, migratedTable);
					}

					// The table is saved before onReadyForUpdate is posted, so it already covers
					// the refetched day lists; the slower per-day item fetch follows.
					CalendarCacheStore.saveRecordedDateTable(updateCheckedDate,
							migratedTable.getRecordedDateTable());
					notifyReadyForUpdate(handler, listener);
					verifyInterrupted();

					CalendarCacher
							.cacheDayAllItems(updateCheckedDate,
									updatedDayDigestIdSet, requestManager,
									migratedTable);
				}
			}

			// This fill-in stage runs after every branch above; if no month list is cached for the
			// new date, it is skipped.
			ArrayList<MonthCache> monthList = CalendarCacheStore
					.restoreMonthList(updateCheckedDate);
			if (monthList != null) {
				// Only the unchanged path reaches here without a table, so it is loaded from the
				// renamed directory.
				if (migratedTable == null) {
					HashMap<String, Date> recordedDateTableMap = CalendarCacheStore
							.restoreRecordedDateTable(updateCheckedDate);
					migratedTable = new RecordedDateTable(recordedDateTableMap);
				}

				// First pass fetches missing digest items for every month; the second pass then
				// handles day lists and day items.
				for (MonthCache monthCache : monthList) {
					verifyInterrupted();

					if (monthCache == null) {
						PmoLog.e(TAG, "monthCache == null");
						continue;
					}
					Month monthObject = new Month(monthCache);
					String monthDigestId = monthObject.getMonthDigestId();
					if (TextUtils.isEmpty(monthDigestId)) {
						PmoLog.e(TAG, "monthDigestId == empty");
						continue;
					}
					boolean hasMonthDigestItem = CalendarCacheStore
							.hasMonthDigestItem(updateCheckedDate,
									monthDigestId);
					if (!hasMonthDigestItem) {
						CalendarCacher.cacheMonthDigestItem(updateCheckedDate,
								monthDigestId, requestManager, migratedTable);
					}
				}

				for (MonthCache monthCache : monthList) {
					verifyInterrupted();

					if (monthCache == null) {
						PmoLog.e(TAG, "monthCache == null");
						continue;
					}
					Month monthObject = new Month(monthCache);
					String monthDigestId = monthObject.getMonthDigestId();
					if (TextUtils.isEmpty(monthDigestId)) {
						PmoLog.e(TAG, "monthDigestId == empty");
						continue;
					}
					boolean hasDayList = CalendarCacheStore.hasDayList(
							updateCheckedDate, monthDigestId);
					if (!hasDayList) {
						CalendarCacher.cacheDayList(updateCheckedDate,
								monthDigestId, requestManager, handler,
								listener, migratedTable);
					}

					// Saved after each month so the table on disk keeps the progress made so far
					// if a later step is stopped or fails.
					CalendarCacheStore.saveRecordedDateTable(updateCheckedDate,
							migratedTable.getRecordedDateTable());

					verifyInterrupted();

					ArrayList<DayCache> dayCacheList = CalendarCacheStore
							.restoreDayList(updateCheckedDate, monthDigestId);
					if (dayCacheList == null) {
						PmoLog.e(TAG, "dayCacheList == null");
						continue;
					}

					for (DayCache dayCache : dayCacheList) {
						verifyInterrupted();

						if (dayCache == null) {
							PmoLog.e(TAG, "dayCache == null");
							continue;
						}
						Day dayObject = new Day(dayCache);
						String dayDigestId = dayObject.getDayDigestId();
						if (TextUtils.isEmpty(dayDigestId)) {
							PmoLog.e(TAG, "dayDigestId == empty");
							continue;
						}
						boolean hasDayAllItems = CalendarCacheStore
								.hasDayAllItems(updateCheckedDate, dayDigestId);
						// Only missing per-day items are fetched, so a later run resumes where a
						// stopped one left off.
						if (!hasDayAllItems) {
							CalendarCacher.cacheDayAllItems(updateCheckedDate,
									dayDigestId, requestManager, migratedTable);
						}
					}
				}
			}

			// Reached only when every step finished without an exception or a stop.
			result = true;
		} catch (InterruptedException e) {
			PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (requestManager != null) {
				requestManager.shutdown();
			}
			notifyFetchFinished(result, handler, listener);
			restartAutoUpload(context);
		}
	}

	/**
	 * Posts the callback to the handler's thread; it does nothing without both a listener and a
	 * handler.
	 */
	private static void notifyReadyForUpdate(Handler handler,
			final PrefetchCalendarListener listener) {
		if (listener != null && handler != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onReadyForUpdate();
				}
			});
		}
	}

	private static void notifyFetchFinished(final boolean result,
			Handler handler, final PrefetchCalendarListener listener) {
		if (listener != null && handler != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onPrefetchFinished(result);
				}
			});
		}
	}

	/**
	 * onReadyForUpdate and onPrefetchFinished are posted by this class through the Handler; the
	 * other three are handed to CalendarCacher together with the handler.
	 */
	public interface PrefetchCalendarListener {
		void onUpdateChecked(
				WebRequestManager.ResponseStatus status,
				boolean updated, String updateCheckedDate);

		void onMonthObjectListFetched(
				WebRequestManager.ResponseStatus status,
				String updateCheckedDate, ArrayList<Month> monthObjectList,
				int totalCountInAll, RecordedDateTable recordedDateTable);

		void onDayObjectListFetched(
				WebRequestManager.ResponseStatus status,
				String updateCheckedDate, String monthDigestId,
				ArrayList<Day> dayObjectList, int totalCountInMonth,
				RecordedDateTable recordedDateTable);

		void onReadyForUpdate();

		void onPrefetchFinished(boolean result);
	}
}
