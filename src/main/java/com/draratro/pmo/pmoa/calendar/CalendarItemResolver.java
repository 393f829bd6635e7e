/*
 * Keeps the calendar's month and day data in a Calendar model. For each request it decides whether
 * to restore that data from the disk cache through CalendarCacheManager or fetch it through
 * PmoWebConnectCalendar, then reports the result to a single CalendarItemChangeListener. Four
 * status maps, keyed by month or day digest id, hold LOADING while a restore or web request is
 * outstanding, so repeated post calls for the same id do not start a second one. setPmoWebConnect
 * must be called before any post or image method. The web callbacks update the model, write fresh
 * data back to the cache and forward the outcome. Image, delete and add-to-album calls are passed
 * straight through to the web connector.
 */
package com.draratro.pmo.pmoa.calendar;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheManager;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheUtil;
import com.draratro.pmo.pmoa.calendar.cache.DayCache;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.calendar.dto.CalendarDayDto;
import com.draratro.pmo.pmoa.calendar.dto.CalendarMonthDto;
import com.draratro.pmo.pmoa.calendar.model.Calendar;
import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.calendar.model.RecordedDateTable;
import com.draratro.pmo.pmoa.calendar.pmo.PmoWebConnectCalendar;
import com.draratro.pmo.pmoa.calendar.pmo.RequestDateItemsResult;
import com.draratro.pmo.pmoa.calendar.pmo.RequestDigestItemsResult;
import com.draratro.pmo.pmoa.calendar.pmo.RequestMonthImage;
import com.draratro.pmo.pmoa.calendar.pmo.RequestMonthImageResult;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the callback target for the web connector's calendar results, month-image results and
 * rectangular-thumbnail results, so every asynchronous result passes through here before reaching
 * mCalendarListener.
 */
public class CalendarItemResolver implements PmoWebConnectCalendar.CalendarListener, PmoWebConnectCalendar.OnFetchMonthImageListener, FetchImageListener.OnFetchRectThumbnailListener {
	private static final String TAG = "CalendarItemResolver";

	// status
	public static final int FETCH_STATUS_UNKNOWN = 0;
	/**
	 * Status codes stored in the four status maps and returned by the get*Status methods; a getter
	 * returns UNKNOWN only when it cannot resolve an id or catches an exception, and NOT_CACHED
	 * when an id has no map entry yet.
	 */
	public static final int FETCH_STATUS_SUCCEEDED = 1;
	public static final int FETCH_STATUS_FAILED = 2;
	public static final int FETCH_STATUS_CANCELED = 3;
	public static final int FETCH_STATUS_LOADING = 4;
	public static final int FETCH_STATUS_NOT_CACHED = 5;
	/**
	 * Set when a cache restore fails; the post methods treat it as a reason to skip the cache, so
	 * the next request for that id goes to the web instead of retrying the restore.
	 */
	public static final int FETCH_STATUS_RESTORE_FAILED = 6;

	/**
	 * Runs the asynchronous restores and the saves; every save here is started with a null
	 * listener, so its outcome is not tracked by this class.
	 */
	private CalendarCacheManager mCalendarCacheManager;
	/**
	 * postMonthListRequest and postUpdateCheckedDateRequest throw IllegalStateException while this
	 * is null; the other post and image methods call it directly.
	 */
	private PmoWebConnectCalendar mPmoWebCalendar;
	/**
	 * May be null; every notification is guarded, so results are still stored in the model and the
	 * maps when no listener is attached.
	 */
	private CalendarItemChangeListener mCalendarListener;

	/**
	 * Month digest item status, keyed by month digest id.
	 */
	private HashMap<String, Integer> mMonthStatusMap = new HashMap<>();

	/**
	 * Day list status per month, keyed by the month digest id rather than by any day id.
	 */
	private HashMap<String, Integer> mDayListStatusMap = new HashMap<>();

	/**
	 * Keyed by day digest id; read by getDayDigestItemsStatus and reset by onLoadingStopped and
	 * refresh.
	 */
	private HashMap<String, Integer> mDayDigestItemsStatusMap = new HashMap<>();

	/**
	 * Day all-items status keyed by day digest id; requestDayAllItems uses a LOADING entry here to
	 * avoid posting a second request for the same day.
	 */
	private HashMap<String, Integer> mDayAllItemsStatusMap = new HashMap<>();

	/**
	 * Holds all fetched data, including the update-checked date that every cache lookup, cache
	 * save and web request here is keyed on; refresh replaces it wholesale.
	 */
	private Calendar  mCalendar;

	/**
	 * Starts with an empty Calendar; nothing is available until the month list is set from cache
	 * or fetched.
	 */
	public CalendarItemResolver(CalendarCacheManager cacheManager) {
		mCalendarCacheManager = cacheManager;

		mCalendar = new Calendar();
	}

	public void setUpdateCheckedDate(String updateCheckedDate) {
		mCalendar.setUpdateCheckedDate(updateCheckedDate);
	}

	public String getUpdateCheckedDate() {
		return mCalendar.getUpdateCheckedDate();
	}

	public void setRecordedDateTable(RecordedDateTable recordedDateTable) {
		mCalendar.setRecordedDateTable(recordedDateTable);
	}

	public RecordedDateTable getRecordedDateTable() {
		return mCalendar.getRecordedDateTable();
	}

	/**
	 * Seeds the model from already built Month objects, setting the update-checked date first so
	 * later cache lookups use it.
	 */
	public void setMonthObjectList(String updateCheckedDate, ArrayList<Month> monthObjects, int totalItemCount, RecordedDateTable recordedDateTable) {
		mCalendar.setUpdateCheckedDate(updateCheckedDate);
		mCalendar.setMonthObjectList(monthObjects, totalItemCount, recordedDateTable);
	}

	/**
	 * Seeds the model from MonthCache entries read from storage; getMonthCacheList produces the
	 * matching list from the current model for saving.
	 */
	public void setMonthCacheList(String updateCheckedDate, ArrayList<MonthCache> monthCaches, RecordedDateTable recordedDateTable) {
		mCalendar.setUpdateCheckedDate(updateCheckedDate);
		mCalendar.setMonthCacheList(monthCaches, recordedDateTable);
	}

	public ArrayList<MonthCache> getMonthCacheList() {
		ArrayList<MonthCache> monthCaches = CalendarCacheUtil.getMonthCacheList(mCalendar.getMonthObjectList());
		return monthCaches;
	}

	public void setPmoWebConnect(PmoWebConnectCalendar pmoWebCalendar) {
		mPmoWebCalendar = pmoWebCalendar;
	}

	public void setCalendarItemChangeListener(CalendarItemChangeListener listener) {
		mCalendarListener = listener;
	}

	/**
	 * Call when loading stops. Any id still marked LOADING is set back to NOT_CACHED, because its
	 * pending result may never arrive, and a LOADING entry would otherwise block every later post
	 * for that id.
	 */
	public void onLoadingStopped() {
		// 読込停止時

		// 読込中ステータスを未読込に戻す。
		Set<String> keys;
		Integer status;

		// month
		keys = mMonthStatusMap.keySet();
		// Replacing the value of an existing key is not a structural change to a HashMap, so
		// updating entries while iterating keySet does not throw ConcurrentModificationException.
		for (String monthDigestId : keys) {
			status = mMonthStatusMap.get(monthDigestId);
			if (status != null && status == FETCH_STATUS_LOADING) {
				mMonthStatusMap.put(monthDigestId, FETCH_STATUS_NOT_CACHED);
			}
		}

		// day list
		keys = mDayListStatusMap.keySet();
		for (String monthDigestId : keys) {
			status = mDayListStatusMap.get(monthDigestId);
			if (status != null && status == FETCH_STATUS_LOADING) {
				mDayListStatusMap.put(monthDigestId, FETCH_STATUS_NOT_CACHED);
			}
		}

		// day digest items
		keys = mDayDigestItemsStatusMap.keySet();
		for (String dayDigestId : keys) {
			status = mDayDigestItemsStatusMap.get(dayDigestId);
			if (status != null && status == FETCH_STATUS_LOADING) {
				mDayDigestItemsStatusMap.put(dayDigestId, FETCH_STATUS_NOT_CACHED);
			}
		}

		// day all items
		keys = mDayAllItemsStatusMap.keySet();
		for (String dayDigestId : keys) {
			status = mDayAllItemsStatusMap.get(dayDigestId);
			if (status != null && status == FETCH_STATUS_LOADING) {
				mDayAllItemsStatusMap.put(dayDigestId, FETCH_STATUS_NOT_CACHED);
			}
		}
	}

	public int getTotalItemCount() {
		int totalItemCount = 0;

		totalItemCount = mCalendar.getTotalCountInAll();

		return totalItemCount;
	}

	public int getMonthCount() {
		int monthCount = mCalendar.getMonthCount();

		return monthCount;
	}

	public String getMonthDigestId(int monthIndex) {
		return mCalendar.getMonthDigestId(monthIndex);
	}

	public int getDayCount(int monthIndex) {
		int dayCount = mCalendar.getDayCount(monthIndex);

		return dayCount;
	}

	/**
	 * A null return means there is no Day at these indexes; postDayAllItemsRequest and
	 * requestDayAllItems log it as invalid indexes and return.
	 */
	public String getDayDigestId(int monthIndex, int dayIndex) {
		Day day = mCalendar.getDayObject(monthIndex, dayIndex);
		return (day == null) ? null : day.getDayDigestId();
	}

	/**
	 * Reports SUCCEEDED as soon as the model holds at least one month and NOT_CACHED otherwise; no
	 * status map is consulted, so an in-flight month list request still reads as NOT_CACHED.
	 */
	public int getMonthListStatus() {
		int status = FETCH_STATUS_NOT_CACHED;

		try {
			ArrayList<Month> monthList = mCalendar.getMonthObjectList();
			if (monthList != null && !monthList.isEmpty()) {
				status = FETCH_STATUS_SUCCEEDED;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return status;
	}

	/**
	 * Returns null, after logging, if reading the month or building the DTO throws.
	 */
	public CalendarMonthDto getMonthInfo(int monthIndex) {
		CalendarMonthDto monthInfo = null;

		try {
			Month month = mCalendar.getMonthObject(monthIndex);
			monthInfo = new CalendarMonthDto(month);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return monthInfo;
	}

	/**
	 * Asks the web for the month list as of the stored update-checked date; the answer arrives in
	 * onMonthListFetched.
	 */
	public void postMonthListRequest() throws IllegalStateException {
		if (mPmoWebCalendar == null) {
			throw new IllegalStateException("mPmoWebCalendar == null");
		}

		mPmoWebCalendar.postMonthListRequest(mCalendar.getUpdateCheckedDate());
	}

	/**
	 * Replaces the model's month list only when the response succeeded and carries a digest item
	 * list. Any failure is logged, and the listener still gets the raw status with a count of 0.
	 */
	@Override
	public void onMonthListFetched(RequestDigestItemsResult monthDigestListResult, ResponseStatus status) {
		int totalItemCount = 0;

		try {
			if (status != ResponseStatus.SUCCEEDED) {
				throw new FetchFailedException("status:" + status);
			}
			if (monthDigestListResult == null) {
				throw new IllegalStateException("monthDigestList == null");
			}

			List<DigestItem> monthList = monthDigestListResult.getDigestItems();
			if (monthList == null) {
				throw new IllegalStateException("digestItems == null");
			}

			mCalendar.setMonthObjectList(monthList);
			// The count passed to the listener is the number of month digest items received, for
			// example 12 when twelve months come back.
			totalItemCount = monthList.size();
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		if (mCalendarListener != null) {
			mCalendarListener.onMonthListFetched(status, totalItemCount);
		}
	}

	/**
	 * Returns the cached month digest item with SUCCEEDED when the model already has it. Otherwise
	 * it returns a null item with the month's map status, NOT_CACHED when there is no entry, or
	 * UNKNOWN when the month digest id cannot be found.
	 */
	public Pair<ContentDto, Integer> getMonthDigestItemsStatus(int monthIndex) {
		ContentDto cachedItem = null;
		int status = FETCH_STATUS_UNKNOWN;

		try {
			cachedItem = getMonthDigestItem(monthIndex);
			if (cachedItem != null) {
				status = FETCH_STATUS_SUCCEEDED;
				return new Pair<ContentDto, Integer>(cachedItem, status);
			}

			String monthDigestId = getMonthDigestId(monthIndex);
			if (monthDigestId == null) {
				throw new IllegalStateException("monthDigestId == null");
			}
			Integer MonthStatus = mMonthStatusMap.get(monthDigestId);
			if (MonthStatus == null) {
				status = FETCH_STATUS_NOT_CACHED;
			} else {
				status = MonthStatus;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return new Pair<ContentDto, Integer>(null, status);
	}

	public ContentDto getMonthDigestItem(int monthIndex) {
		return mCalendar.getMonthDigestItem(monthIndex);
	}

	/**
	 * Loads one month's digest item and prefers the disk cache. The cache is used when it holds
	 * the item and the month is neither LOADING nor RESTORE_FAILED; otherwise a web request is
	 * posted unless one is already LOADING. Validation failures are logged and nothing is posted.
	 */
	public void postMonthDigestItemRequest(int monthIndex, final PosInfo posInfo) {
		try {
			ArrayList<Month> monthList = mCalendar.getMonthObjectList();
			if (monthList == null) {
				throw new IllegalStateException("monthList == null");
			}
			final int paramMonthIndex = monthIndex;
			final int cachedMonthIndex;
			int monthCount = monthList.size();
			// Accepts 0 to size minus 1; with 12 months, index 12 is rejected because 11 < 12.
			if (monthIndex < 0 || monthCount - 1 < monthIndex) {
				throw new IllegalArgumentException("invalid monthIndex:" + monthIndex);
			}
			Month month = monthList.get(monthIndex);
			if (month == null) {
				throw new IllegalStateException("monthObject == null : " + monthIndex);
			}

			final String monthDigestId = month.getMonthDigestId();
			if (TextUtils.isEmpty(monthDigestId)) {
				throw new IllegalStateException("monthDigestId == empty : " + monthIndex);
			}
			// Copied into a final local so the anonymous restore listener stores the item at the
			// index that was requested.
			cachedMonthIndex = monthIndex;

			Integer MonthStatus = mMonthStatusMap.get(monthDigestId);
			final String updateCheckedDate = mCalendar.getUpdateCheckedDate();
			boolean hasCache = CalendarCacheStore.hasMonthDigestItem(updateCheckedDate, monthDigestId);
			if (hasCache && (MonthStatus == null || (MonthStatus != FETCH_STATUS_RESTORE_FAILED
			                                         && MonthStatus != FETCH_STATUS_LOADING) ) ) {
				final String cachedMonthDigestId = monthDigestId;
				// Marked before the restore starts, so a second call made before it finishes takes
				// neither branch.
				mMonthStatusMap.put(monthDigestId, FETCH_STATUS_LOADING);
				mCalendarCacheManager.startToRestoreMonthDigestItem(updateCheckedDate, monthDigestId, new CalendarCacheManager.RestoreMonthDigestItemListener() {
					@Override
					public void onMonthDigestItemRestored(ContentDto monthDigestItem) {
						// Starts as RESTORE_FAILED, so a null item or any exception leaves the
						// month set to go to the web on the next request, and the listener
						// receives UNKNOWN rather than SUCCEEDED.
						int status = FETCH_STATUS_RESTORE_FAILED;
						try {
							if (TextUtils.isEmpty(cachedMonthDigestId)) {
								throw new IllegalStateException("monthDigestId == empty");
							}
							if (monthDigestItem == null) {
								throw new IllegalStateException("monthDigestItem == null");
							}

							mCalendar.setMonthDigestItem(cachedMonthIndex, monthDigestItem);
							status = FETCH_STATUS_SUCCEEDED;
						} catch (Exception e) {
							PmoLog.e(TAG, e);
						}

						mMonthStatusMap.put(cachedMonthDigestId, status);

						if (mCalendarListener != null) {
							ResponseStatus responseStatus = ResponseStatus.UNKNOWN;
							if (status == FETCH_STATUS_SUCCEEDED) {
								responseStatus = ResponseStatus.SUCCEEDED;
							}
							mCalendarListener.onMonthDigestItemFetched(responseStatus);
						}
					} // onMonthDigestItemRestored
				});
			} else {
				// Reached when there is no cache or an earlier restore failed; a LOADING entry
				// means a request is already outstanding.
				if (MonthStatus == null || MonthStatus != FETCH_STATUS_LOADING) {
					mMonthStatusMap.put(monthDigestId, FETCH_STATUS_LOADING);
					mPmoWebCalendar.postMonthDigestItemRequest(monthDigestId, paramMonthIndex, updateCheckedDate);
				}
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Stores a web-fetched month digest item. It counts as SUCCEEDED only when the response
	 * succeeded and the item has a non-empty mId; only then is it put in the model and saved to
	 * the cache under the current update-checked date.
	 */
	@Override
	public void onMonthDigestItemFetched(String monthDigestId, int monthIndex, ContentDto monthDigestItem, ResponseStatus status) {
		try {
			int responseStatus = FETCH_STATUS_SUCCEEDED;
			if (status != ResponseStatus.SUCCEEDED) {
				responseStatus = FETCH_STATUS_FAILED;
			}
			if (monthDigestItem == null || TextUtils.isEmpty(monthDigestItem.mId)) {
				responseStatus = FETCH_STATUS_FAILED;
			}
			mMonthStatusMap.put(monthDigestId, responseStatus);

			if (responseStatus == FETCH_STATUS_SUCCEEDED) {
				mCalendar.setMonthDigestItem(monthIndex, monthDigestItem);

				String updateCheckedDate = mCalendar.getUpdateCheckedDate();
				mCalendarCacheManager.startToSaveMonthDigestItem(updateCheckedDate, monthDigestId, monthDigestItem, null);
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		// The listener receives the web status unchanged; the stricter outcome recorded in the map
		// is available through getMonthDigestItemsStatus.
		if (mCalendarListener != null) {
			mCalendarListener.onMonthDigestItemFetched(status);
		}
	}

	/**
	 * A loaded day list takes precedence over the map. Without a month digest id the result stays
	 * UNKNOWN, and a month with no map entry reads NOT_CACHED.
	 */
	public int getDayListStatus(int monthIndex) {
		int status = FETCH_STATUS_UNKNOWN;

		if (hasDayList(monthIndex)) {
			status = FETCH_STATUS_SUCCEEDED;
		} else {
			String monthDigestId = getMonthDigestId(monthIndex);
			if (monthDigestId == null) {
				return status;
			}
			Integer DayStatus = mDayListStatusMap.get(monthDigestId);
			status = (DayStatus == null) ? FETCH_STATUS_NOT_CACHED : DayStatus;
		}

		return status;
	}

	public boolean hasDayList(int monthIndex) {
		boolean hasList = mCalendar.hasDayList(monthIndex);

		return hasList;
	}

	public CalendarDayDto getDayInfo(int monthIndex, int dayIndex) {
		CalendarDayDto dayInfo = null;
		Day day = mCalendar.getDayObject(monthIndex, dayIndex);
		if (day == null) {
			return dayInfo;
		}
		return new CalendarDayDto(day);
	}

	/**
	 * Returns null rather than an empty list when the month has no days; null Day entries are
	 * logged and skipped, so the result can be shorter than getDayCount.
	 */
	public ArrayList<CalendarDayDto> getDayList(int monthIndex) {

		ArrayList<CalendarDayDto> dayInfoList = null;
		ArrayList<Day> dayList = mCalendar.getDayObjectList(monthIndex);
		if (dayList == null || dayList.isEmpty()) {
			return dayInfoList;
		}

		dayInfoList = new ArrayList<>();
		int daySize = dayList.size();
		for (int i = 0; i < daySize; ++i) {
			Day day = dayList.get(i);
			if (day == null) {
				PmoLog.e(TAG, "dayObject == null");
				continue;
			}
			CalendarDayDto dayInfo = new CalendarDayDto(day);
			dayInfoList.add(dayInfo);
		}

		return dayInfoList;
	}

	/**
	 * Loads a month's day list with the same cache-or-web rule as postMonthDigestItemRequest,
	 * keyed by month digest id in mDayListStatusMap. A successful restore also yields a list of
	 * day indexes from setDayCacheList, and requestDayAllItems is called for each of them after
	 * the listener is notified.
	 */
	public void postDayListRequest(int monthIndex) {
		final int paramMonthIndex = monthIndex;
		final String updateCheckedDate = mCalendar.getUpdateCheckedDate();

		String monthDigestId = getMonthDigestId(monthIndex);

		Integer DayStatus = mDayListStatusMap.get(monthDigestId);
		boolean hasCache = CalendarCacheStore.hasDayList(updateCheckedDate, monthDigestId);
		if (hasCache && (DayStatus == null || (DayStatus != FETCH_STATUS_RESTORE_FAILED
		                                       && DayStatus != FETCH_STATUS_LOADING)) ) {
			final String monthDigestIdValue = monthDigestId;
			mDayListStatusMap.put(monthDigestId, FETCH_STATUS_LOADING);
			mCalendarCacheManager.startToRestoreDayData(updateCheckedDate, monthDigestId, new CalendarCacheManager.RestoreDayDataListener() {
				@Override
				public void onDayDataRestored(ArrayList<DayCache> dayCacheList, HashMap<String, ArrayList<ContentDto>> dayAllItems) {
					int status = FETCH_STATUS_RESTORE_FAILED;
					ArrayList<Integer> updateDayIndexes = null;
					try {
						if (TextUtils.isEmpty(monthDigestIdValue)) {
							throw new IllegalStateException("monthDigestId: empty");
						}
						if (dayCacheList == null || dayCacheList.isEmpty()) {
							throw new IllegalStateException("dayCacheList: empty");
						}
						updateDayIndexes = mCalendar.setDayCacheList(monthDigestIdValue, dayCacheList, dayAllItems);
						status = FETCH_STATUS_SUCCEEDED;
					} catch (Exception e) {
						PmoLog.e(TAG, e);
					}

					mDayListStatusMap.put(monthDigestIdValue, status);

					if (mCalendarListener != null) {
						ResponseStatus responseStatus = ResponseStatus.UNKNOWN;
						if (status == FETCH_STATUS_SUCCEEDED) {
							responseStatus = ResponseStatus.SUCCEEDED;
						}
						mCalendarListener.onDayListFetched(paramMonthIndex, responseStatus);
					}

					// Null or negative entries in the index list are skipped; requestDayAllItems
					// itself ignores days that are already LOADING.
					if (status == FETCH_STATUS_SUCCEEDED && updateDayIndexes != null) {
						for (Integer dayIndex : updateDayIndexes) {
							if (dayIndex == null || dayIndex.intValue() < 0) {
								continue;
							}
							int index = dayIndex.intValue();
							requestDayAllItems(paramMonthIndex, index);
						}
					}
				} // onDayDataRestored
			});
		} else {
			// On the web path, the month index and month digest id are handed to the connector and
			// come back in the result's mUserData, which onDayListFetched reads to know which
			// month to update.
			if (DayStatus == null || DayStatus != FETCH_STATUS_LOADING) {
				mDayListStatusMap.put(monthDigestId, FETCH_STATUS_LOADING);
				mPmoWebCalendar.postDayListRequest(monthIndex, getMonthDigestId(monthIndex), mCalendar.getUpdateCheckedDate());
			}
		}
	}

	/**
	 * Handles a web day list. If mUserData is not a usable Pair of month index and month digest
	 * id, neither the model nor the map can be updated, so the month stays LOADING until
	 * onLoadingStopped or refresh. On success the list is stored, and a non-empty DayCache list
	 * rebuilt from it is saved when the result carries an update-checked date.
	 */
	@Override
	public void onDayListFetched(RequestDigestItemsResult dayListResult, ResponseStatus status) {
		final int defaultStatus = FETCH_STATUS_FAILED;
		int responseStatus = FETCH_STATUS_FAILED;
		if (status == ResponseStatus.SUCCEEDED) {
			responseStatus = FETCH_STATUS_SUCCEEDED;
		} else {
			responseStatus = defaultStatus;
		}
		int monthIndex = -1;
		String monthDigestId = null;

		try {
			if (dayListResult == null) {
				throw new IllegalStateException("dayList == null");
			}
			Object userData = dayListResult.mUserData;
			if (userData == null || !(userData instanceof Pair)) {
				throw new IllegalStateException("invalid object");
			}
			// Only the Pair type is checked here; unboxing first and assigning second check the
			// element types, and a mismatch throws ClassCastException, which the catch turns into
			// FAILED.
			Pair<Integer, String> userMap = (Pair<Integer, String>)userData;
			if (userMap == null || userMap.first == null || userMap.second == null) {
				throw new IllegalStateException("invalid userData");
			}
			monthIndex = userMap.first.intValue();
			monthDigestId = userMap.second;

			if (responseStatus != FETCH_STATUS_SUCCEEDED) {
				throw new IllegalStateException("result != FETCH_STATUS_SUCCEEDED");
			}

			List<DigestItem> dayList = dayListResult.getDigestItems();
			if (dayList == null) {
				throw new IllegalStateException("digestItems == null");
			}

			mCalendar.setDayList(monthIndex, dayList);

			// The save is keyed by the result's own update-checked date rather than the one held
			// in mCalendar.
			if (!TextUtils.isEmpty(dayListResult.mUpdateCheckedDate)) {
				ArrayList<Day> days = mCalendar.getDayObjectList(monthIndex);
				ArrayList<DayCache> dayCaches = CalendarCacheUtil.getDayCacheList(days);
				if (dayCaches.isEmpty() == false) {
					mCalendarCacheManager.startToSaveDayList(dayListResult.mUpdateCheckedDate, monthDigestId, dayCaches, null);
				}
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			responseStatus = FETCH_STATUS_FAILED;
		}

		if (!TextUtils.isEmpty(monthDigestId)) {
			mDayListStatusMap.put(monthDigestId, responseStatus);
		}
		// monthIndex is still -1 here when the user data could not be read.
		if (mCalendarListener != null) {
			mCalendarListener.onDayListFetched(monthIndex, status);
		}
	}

	/**
	 * Returns SUCCEEDED with the items when the model has a non-empty digest list for the day.
	 * Otherwise it returns null items with the map status, NOT_CACHED when there is no entry, or
	 * UNKNOWN when the day digest id is missing or empty.
	 */
	public Pair<ArrayList<ContentDto>, Integer> getDayDigestItemsStatus(int monthIndex, int dayIndex) {
		ArrayList<ContentDto> cachedItems = null;
		int status = FETCH_STATUS_UNKNOWN;

		try {
			cachedItems = getDayDigestItems(monthIndex, dayIndex);
			if (cachedItems != null) {
				status = FETCH_STATUS_SUCCEEDED;
				return new Pair<ArrayList<ContentDto>, Integer>(cachedItems, status);
			}

			String dayDigestId = getDayDigestId(monthIndex, dayIndex);
			if (TextUtils.isEmpty(dayDigestId)) {
				throw new IllegalStateException("dayDigestId == null");
			}
			Integer DayStatus = mDayDigestItemsStatusMap.get(dayDigestId);
			if (DayStatus == null) {
				status = FETCH_STATUS_NOT_CACHED;
			} else {
				status = DayStatus;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return new Pair<ArrayList<ContentDto>, Integer>(null, status);
	}

	/**
	 * An empty list from the model becomes null, so by this value alone a day with no digest items
	 * looks the same as one not yet loaded.
	 */
	public ArrayList<ContentDto> getDayDigestItems(int monthIndex, int dayIndex) {
		ArrayList<ContentDto> digestItems = null;
		if (mCalendar == null) {
			return digestItems;
		}

		digestItems = mCalendar.getDayDigestItems(monthIndex, dayIndex);
		if (digestItems.isEmpty()) {
			digestItems = null;
		}

		return digestItems;
	}

	public Pair<ArrayList<ContentDto>, Integer> getDayAllItemsStatus(int monthIndex, int dayIndex) {
		ArrayList<ContentDto> cachedItems = null;
		int status = FETCH_STATUS_UNKNOWN;

		try {
			cachedItems = getDayAllItems(monthIndex, dayIndex);
			if (cachedItems != null) {
				status = FETCH_STATUS_SUCCEEDED;
				return new Pair<ArrayList<ContentDto>, Integer>(cachedItems, status);
			}

			String dayDigestId = getDayDigestId(monthIndex, dayIndex);
			if (TextUtils.isEmpty(dayDigestId)) {
				throw new IllegalStateException("dayDigestId == null");
			}
			Integer DayStatus = mDayAllItemsStatusMap.get(dayDigestId);
			if (DayStatus == null) {
				status = FETCH_STATUS_NOT_CACHED;
			} else {
				status = DayStatus;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return new Pair<ArrayList<ContentDto>, Integer>(null, status);
	}

	/**
	 * Null and empty lists both come back as null, which makes getDayAllItemsStatus fall through
	 * to the status map.
	 */
	public ArrayList<ContentDto> getDayAllItems(int monthIndex, int dayIndex) {
		ArrayList<ContentDto> allItems = null;
		if (mCalendar == null) {
			return allItems;
		}

		allItems = mCalendar.getDayAllItems(monthIndex, dayIndex);
		if (allItems == null || allItems.isEmpty()) {
			allItems = null;
		}

		return allItems;

	}

	/**
	 * Position of itemId within the day's all-items list, as computed by the model.
	 */
	public Integer getIndexInDayAll(int monthIndex, int dayIndex, String itemId) {
		if (mCalendar == null) {
			return null;
		}

		return mCalendar.getIndexInDayAll(monthIndex, dayIndex, itemId);
	}

	/**
	 * Replaces the day's all-items list in the model only; neither the cache nor the status map is
	 * touched.
	 */
	public void setDayAllItems(int monthIndex, int dayIndex, ArrayList<ContentDto> allItems) {
		if (mCalendar == null) {
			return;
		}

		mCalendar.setDayAllItems(monthIndex, dayIndex, allItems);
	}

	/**
	 * Loads all items of one day. The day index is checked first (with 5 days, 0 to 4 is
	 * accepted), and an outstanding LOADING request makes the call a no-op. The cache is then
	 * restored if present and not marked RESTORE_FAILED; otherwise requestDayAllItems posts a web
	 * request.
	 */
	public void postDayAllItemsRequest(final int monthIndex, final int dayIndex) {
		ArrayList<Day> dayList = mCalendar.getDayObjectList(monthIndex);
		if (dayList == null) {
			PmoLog.e(TAG, "dayList == null");
			return;
		}
		int daySize = dayList.size();
		if (dayIndex < 0 || dayIndex > daySize - 1) {
			PmoLog.e(TAG, "invalid dayIndex:" + dayIndex);
			return;
		}

		String dayDigestId = getDayDigestId(monthIndex, dayIndex);
		if (dayDigestId == null) {
			PmoLog.e(TAG, "invalid index: month:" + monthIndex + " day:" + dayIndex);
			return;
		}

		Integer DayStatus = mDayAllItemsStatusMap.get(dayDigestId);
		if (DayStatus != null) {
			if (DayStatus == FETCH_STATUS_LOADING) {
				return;
			}
		}

		final String updateCheckedDate = mCalendar.getUpdateCheckedDate();
		boolean hasCache = CalendarCacheStore.hasDayAllItems(updateCheckedDate, dayDigestId);
		if (hasCache && (DayStatus == null || (DayStatus != FETCH_STATUS_RESTORE_FAILED
		                                       && DayStatus != FETCH_STATUS_LOADING) ) ) {
			final String dayDigestIdValue = dayDigestId;
			mDayAllItemsStatusMap.put(dayDigestId, FETCH_STATUS_LOADING);
			mCalendarCacheManager.startToRestoreDayAllItems(updateCheckedDate, dayDigestId, new CalendarCacheManager.RestoreDayAllItemsListener() {
				@Override
				public void onDayAllItemsRestored(ArrayList<ContentDto> allItems) {
					int status = FETCH_STATUS_RESTORE_FAILED;
					try {
						if (TextUtils.isEmpty(dayDigestIdValue)) {
							throw new IllegalStateException("dayDigestId: empty");
						}
						if (allItems == null || allItems.isEmpty()) {
							throw new IllegalStateException("dayCacheList: empty");
						}
						mCalendar.setDayAllItems(monthIndex, dayIndex, allItems);
						status = FETCH_STATUS_SUCCEEDED;
					} catch (Exception e) {
						PmoLog.e(TAG, e);
					}

					// Written before the refetch below: requestDayAllItems skips a day that is
					// still LOADING, so the status must leave LOADING first.
					mDayAllItemsStatusMap.put(dayDigestIdValue, status);

					if (mCalendarListener != null) {
						ResponseStatus responseStatus = ResponseStatus.UNKNOWN;
						if (status == FETCH_STATUS_SUCCEEDED) {
							responseStatus = ResponseStatus.SUCCEEDED;
						}
						mCalendarListener.onDayAllItemsFetched(monthIndex, dayIndex, responseStatus);
					}

					// When ContentDto.isNecessaryToRefetch says the restored items need it, a web
					// fetch follows the cached data already delivered, and its result arrives in
					// onDayAllItemsFetched.
					if (status == FETCH_STATUS_SUCCEEDED && ContentDto.isNecessaryToRefetch(allItems)) {
						requestDayAllItems(monthIndex, dayIndex);
					}
				}
			});
		} else {
			requestDayAllItems(monthIndex, dayIndex);
		}
	}

	/**
	 * The only place that posts a day all-items web request. It marks the day LOADING and skips
	 * the post when one is already outstanding, which also collapses duplicate refetches triggered
	 * by day list and all-items restores.
	 */
	private void requestDayAllItems(int monthIndex, int dayIndex) {
		String dayDigestId = getDayDigestId(monthIndex, dayIndex);
		if (dayDigestId == null) {
			PmoLog.e(TAG, "invalid index: month:" + monthIndex + " day:" + dayIndex);
			return;
		}

		Integer DayStatus = mDayAllItemsStatusMap.get(dayDigestId);
		if (DayStatus == null || DayStatus != FETCH_STATUS_LOADING) {
			mDayAllItemsStatusMap.put(dayDigestId, FETCH_STATUS_LOADING);
			mPmoWebCalendar.postDayAllItemsRequest(monthIndex, dayIndex, dayDigestId, mCalendar.getUpdateCheckedDate());
		}
	}

	/**
	 * Handles a web all-items result whose mUserData must be a Pair of (month index, day index)
	 * and day digest id. On success the items are stored, and when the result carries an
	 * update-checked date, the list read back from the model is saved under that date. The map
	 * entry is updated only when the day digest id could be read.
	 */
	@Override
	public void onDayAllItemsFetched(RequestDateItemsResult dayAllItemsResult, ResponseStatus status) {
		PmoLog.v(TAG, "status:" + status);
		int responseStatus = FETCH_STATUS_FAILED;
		if (status == ResponseStatus.SUCCEEDED) {
			responseStatus = FETCH_STATUS_SUCCEEDED;
		}
		String dayDigestId = null;
		try {
			if (dayAllItemsResult == null) {
				throw new IllegalStateException("dayAllItems == null");
			}
			Object userData = dayAllItemsResult.mUserData;
			if (userData == null || !(userData instanceof Pair)) {
				throw new IllegalStateException("invalid userData");
			}
			Pair<Pair<Integer, Integer>, String> userMap = (Pair<Pair<Integer, Integer>, String>)userData;
			Pair<Integer, Integer> indexes = userMap.first;
			dayDigestId = userMap.second;
			if (indexes == null || indexes.first == null || indexes.second == null) {
				throw new IllegalStateException("invalid indexes");
			}
			if (TextUtils.isEmpty(dayDigestId)) {
				throw new IllegalStateException("dayDigestId == empty");
			}
			int monthIndex = indexes.first.intValue();
			int dayIndex = indexes.second.intValue();

			if (responseStatus != FETCH_STATUS_SUCCEEDED) {
				throw new IllegalStateException("result != FETCH_STATUS_SUCCEEDED");
			}

			mCalendar.setDayAllItems(monthIndex, dayIndex, dayAllItemsResult.getDateItems());

			if (!TextUtils.isEmpty(dayAllItemsResult.mUpdateCheckedDate)) {
				ArrayList<ContentDto> allItems = mCalendar.getDayAllItems(monthIndex, dayIndex);
				mCalendarCacheManager.startToSaveDayAllItems(dayAllItemsResult.mUpdateCheckedDate, dayDigestId, allItems, null);
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			responseStatus = FETCH_STATUS_FAILED;
		}

		if (!TextUtils.isEmpty(dayDigestId)) {
			mDayAllItemsStatusMap.put(dayDigestId, responseStatus);
		}
		if (mCalendarListener != null) {
			// The listener gets the indexes from the result's mMonthIndex and mDayIndex fields,
			// not from the user data pair, and -1 for both when the result is null.
			int resultMonthIndex = (dayAllItemsResult != null) ? dayAllItemsResult.mMonthIndex : -1;
			int resultDayIndex = (dayAllItemsResult != null) ? dayAllItemsResult.mDayIndex : -1;
			mCalendarListener.onDayAllItemsFetched(resultMonthIndex, resultDayIndex, status);
		}
	}

	/**
	 * Passes the delete request to the web connector; the outcome comes back through
	 * onItemsDeleted and is forwarded unchanged, and this class does not remove anything from the
	 * model.
	 */
	public WebRequestFuture<DeleteItemsResult> postDeleteItemsRequest(ArrayList<String> itemIds, HashMap<String, ContentDto> items) {

		// 削除リクエストを発行
		return mPmoWebCalendar.postDeleteItemsRequest(itemIds, items);
	}

	@Override
	public void onItemsDeleted(ResponseStatus status, List<String> succeededItemIds, HashMap<String, ContentDto> items) {
		if (mCalendarListener != null) {
			mCalendarListener.onItemsDeleted(status, succeededItemIds, items);
		}
	}

	/**
	 * Same pass-through pattern as deletion; the outcome is forwarded by onItemsAddedToAlbum.
	 */
	public WebRequestFuture<AddAlbumItemsResult> postAddItemsToAlbumRequest(String albumId, ArrayList<String> itemIds) {
		// アルバムにアイテムを追加するリクエストを発行
		return mPmoWebCalendar.postAddItemsToAlbumRequest(albumId, itemIds);
	}

	@Override
	public void onItemsAddedToAlbum(ResponseStatus status, String albumId) {
		if (mCalendarListener != null) {
			mCalendarListener.onItemsAddedToAlbum(status, albumId);
		}
	}

	/**
	 * Chooses a placeholder bitmap by fetch status: PENDING gives the pending image, FAILED the
	 * broken image, and every other status the loading image.
	 */
	public Bitmap getRectTempImage(FetchStatus status, int widthPixelSize, int heightPixelSize) {
		Bitmap image;
		switch (status) {
			case PENDING:
				image = getRectPendingImage(widthPixelSize, heightPixelSize);
				break;
			case FAILED:
				image = getRectBrokenImage(widthPixelSize, heightPixelSize);
				break;
			default:
				image = getRectLoadingImage(widthPixelSize, heightPixelSize);
				break;
		}
		return image;
	}

	public Bitmap getRectLoadingImage(int widthPixelSize, int heightPixelSize) {
		return mPmoWebCalendar.getRectLoadingImage(widthPixelSize, heightPixelSize);
	}

	public Bitmap getRectLoadingImage(int widthPixelSize, int heightPixelSize, int colorResId) {
		return mPmoWebCalendar.getRectLoadingImage(widthPixelSize, heightPixelSize, colorResId);
	}

	public Bitmap getRectPendingImage(int widthPixelSize, int heightPixelSize) {
		return mPmoWebCalendar.getRectPendingImage(widthPixelSize, heightPixelSize);
	}

	public Bitmap getRectPendingImage(int widthPixelSize, int heightPixelSize, int colorResId) {
		return mPmoWebCalendar.getRectPendingImage(widthPixelSize, heightPixelSize, colorResId);
	}

	public Bitmap getRectBrokenImage(int widthPixelSize, int heightPixelSize) {
		return mPmoWebCalendar.getRectBrokenImage(widthPixelSize, heightPixelSize);
	}

	public Bitmap getRectBrokenImage(int widthPixelSize, int heightPixelSize, int colorResId) {
		return mPmoWebCalendar.getRectBrokenImage(widthPixelSize, heightPixelSize, colorResId);
	}

	public Bitmap getLoadingFirstDayBackImage(int widthPixelSize, int heightPixelSize) {
		return mPmoWebCalendar.getLoadingFirstDayBackImage(widthPixelSize, heightPixelSize);
	}

	/**
	 * Looks up an already cached circumscribed thumbnail without posting a request; the request
	 * carries no PosInfo.
	 */
	public RectThumbnailResult getCachedThumbnailImage(ContentDto item, int widthPixelSize, int heightPixelSize) {
		PmoLog.v(TAG);

		RectThumbnailRequest request = new RectThumbnailRequest(item, widthPixelSize, heightPixelSize, null);
		return mPmoWebCalendar.getCachedRectThumbnail(request, PmoWebImageCache.FLAG_CIRCUMSCRIBED_IMAGE);
	}

	/**
	 * Posts a thumbnail fetch with this resolver as the callback, so the result reaches
	 * onRectThumbnailFetched and then the listener, with pos carried along in the request.
	 */
	public void postThumbnailImageRequest(ContentDto item, int widthPixelSize, int heightPixelSize, PosInfo pos) {
		PmoLog.v(TAG);

		RectThumbnailRequest request = new RectThumbnailRequest(item, widthPixelSize, heightPixelSize, pos);
		mPmoWebCalendar.postRectThumbnailRequest(request, this, PmoWebImageCache.FLAG_CIRCUMSCRIBED_IMAGE);
	}

	@Override
	public void onRectThumbnailFetched(RectThumbnailResult result) {
		PmoLog.v(TAG);

		if (mCalendarListener != null) {
			mCalendarListener.onThumbnailImageFetched(result);
		}
	}

	/**
	 * Cache-only lookups for the month and first-day background images; each builds its request
	 * with a fixed image type and no PosInfo, whereas postMonthImageRequest takes the type from
	 * its caller.
	 */
	public RequestMonthImageResult getCachedMonthBackImage(ContentDto item, int widthPixelSize, int heightPixelSize) {
		RequestMonthImage request = new RequestMonthImage(item, widthPixelSize, heightPixelSize,
		                                                  1, null);
		return mPmoWebCalendar.getCachedMonthBackImage(request);
	}

	public RequestMonthImageResult getCachedFirstDayBackImage(ContentDto item, int widthPixelSize, int heightPixelSize) {
		RequestMonthImage request = new RequestMonthImage(item, widthPixelSize, heightPixelSize,
		                                                  2, null);
		return mPmoWebCalendar.getCachedFirstDayBackImage(request);
	}

	/**
	 * Results come back through onMonthBackImageFetched or onFirstDayBackImageFetched, and both
	 * are forwarded to the listener unchanged.
	 */
	public void postMonthImageRequest(CalendarSize calcCalendarMeasure, ContentDto item, int monthWidthPixelSize, int monthHeightPixelSize, int imageType, PosInfo pos) {

		// 引数でImageTypeを分岐させる
		RequestMonthImage request = new RequestMonthImage(item, monthWidthPixelSize, monthHeightPixelSize, imageType, pos);
		mPmoWebCalendar.postMonthBackImageRequest(request, calcCalendarMeasure, this);
	}

	@Override
	public void onMonthBackImageFetched(RequestMonthImageResult result) {
		if (mCalendarListener != null) {
			mCalendarListener.onMonthBackImageFetched(result);
		}
	}

	@Override
	public void onFirstDayBackImageFetched(RequestMonthImageResult result) {
		if (mCalendarListener != null) {
			mCalendarListener.onFirstDayBackImageFetched(result);
		}
	}

	/**
	 * Discards the model, including its update-checked date and recorded-date table, and clears
	 * every status map. No id is left marked LOADING, and the month list has to be loaded again
	 * before months or days can be requested.
	 */
	public void refresh() {
		mCalendar = new Calendar();

		mMonthStatusMap.clear();
		mDayListStatusMap.clear();
		mDayDigestItemsStatusMap.clear();
		mDayAllItemsStatusMap.clear();
	}

	/**
	 * Asks the web for the latest update-checked date; the answer arrives in
	 * onLastUpdateCheckedDateFetched.
	 */
	public void postUpdateCheckedDateRequest() throws IllegalStateException {
		if (mPmoWebCalendar == null) {
			throw new IllegalStateException("mPmoWebCalendar == null");
		}
		mPmoWebCalendar.postUpdateCheckedDateRequest();
	}

	/**
	 * Adopts the new date only on success with a non-empty value, and later cache lookups and
	 * requests use it; the listener is told in every case.
	 */
	@Override
	public void onLastUpdateCheckedDateFetched(ResponseStatus status, String lastUpdatedDate) {
		if (status == ResponseStatus.SUCCEEDED && !TextUtils.isEmpty(lastUpdatedDate)) {
			mCalendar.setUpdateCheckedDate(lastUpdatedDate);
		}

		if (mCalendarListener != null) {
			mCalendarListener.onLastUpdateDateFetched(status, lastUpdatedDate);
		}
	}

	/**
	 * Receives every result the resolver forwards. Web results carry the connector's
	 * ResponseStatus; for cache restores the resolver reports SUCCEEDED, or UNKNOWN on any restore
	 * failure.
	 */
	public interface CalendarItemChangeListener {
		void onMonthListFetched(ResponseStatus status, int monthCount);
		void onMonthDigestItemFetched(ResponseStatus status);
		void onDayListFetched(int monthIndex, ResponseStatus status);
		void onDayDigestItemsFetched(ResponseStatus status);
		void onDayAllItemsFetched(int monthIndex, int dayIndex, ResponseStatus status);
		void onItemsDeleted(ResponseStatus status, List<String> succeededItemIds, HashMap<String, ContentDto> items);
		void onItemsAddedToAlbum(ResponseStatus status, String albumId);
		void onMonthBackImageFetched(RequestMonthImageResult result);
		void onFirstDayBackImageFetched(RequestMonthImageResult result);
		void onThumbnailImageFetched(RectThumbnailResult result);
		void onLastUpdateDateFetched(ResponseStatus status, String lastUpdatedDate);
	}
}
