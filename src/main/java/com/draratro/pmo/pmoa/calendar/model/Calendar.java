/*
 * Keeps the calendar's months in an ordered list, each Month holding its own days, along with a
 * running item total, a RecordedDateTable and an update-checked date string. Months and days
 * arrive either from API DigestItem lists (setMonthObjectList, updateMonthDigestItems, setDayList,
 * updateDayDigestItems, setDayAllItems) or from cache objects (setMonthCacheList,
 * setDayCacheList), and leave again as cache lists. Item lists from the update, day-list and
 * set-all calls are added to the RecordedDateTable. Every index-based accessor resolves its month
 * through getMonthObject(int), which throws on a bad index or a null slot, so the month list must
 * be loaded before any day-level call for that month.
 */
package com.draratro.pmo.pmoa.calendar.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.calendar.cache.DayCache;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Calendar implements Serializable {

    private static final long serialVersionUID = 921002552514773319L;

    private static final String TAG = "Calendar";

    /**
     * Only stored and returned by its setter and getter; nothing else in this class reads it.
     */
    private String mUpdateCheckedDate; 

    /**
     * Stays -1 until a month list is loaded. After that it holds the total set or summed by
     * whichever loader ran last, for example 3 + 5 = 8 for two valid months.
     */
    private int mTotalCountInAll = -1;

	/**
	 * Positions in this list are the monthIndex values used by the index-based methods.
	 * addMonthObject keeps descending digest-ID order, while the bulk loaders keep the order they
	 * are given.
	 */
	private ArrayList<Month> mMonthObjectList = new ArrayList<Month>();

	/**
	 * Filled through addContent by the update, day-list and set-all methods. The catch block in
	 * setMonthCacheList replaces it with a new empty table.
	 */
	private RecordedDateTable mRecordedDateTable = new RecordedDateTable();

	/**
	 * Adopts the caller's list object itself rather than a copy, so later changes on either side
	 * are shared. A null table keeps the current one, and the total is taken as given rather than
	 * recomputed.
	 */
	public void setMonthObjectList(ArrayList<Month> monthObjectList, int totalCountInAll, RecordedDateTable recordedDateTable) throws IllegalArgumentException {
		if(monthObjectList == null){
        	throw new IllegalArgumentException("monthObjectList == null");
        }
		mMonthObjectList = monthObjectList;
		mTotalCountInAll = totalCountInAll;
		if(recordedDateTable != null){
			mRecordedDateTable = recordedDateTable;
		}
	}

	public ArrayList<Month> getMonthObjectList() {
		return mMonthObjectList;
	}

	/**
	 * Loads months from cache with no month digest items attached.
	 */
	public void setMonthCacheList(ArrayList<MonthCache> monthCacheList, RecordedDateTable recordedDateTable) {
		setMonthCacheList(monthCacheList, null, recordedDateTable);
	}

	/**
	 * Rebuilds the months from cached entries. The total is reset and re-summed, null entries are
	 * logged and skipped, and each month gets its digest item when the map holds one under its
	 * month digest ID. Any exception, such as a null monthCacheList failing at size(), resets
	 * everything to an empty list, a zero total and a fresh table.
	 */
	public void setMonthCacheList(ArrayList<MonthCache> monthCacheList, HashMap<String, ContentDto> monthDigestItems, RecordedDateTable recordedDateTable) {
		mTotalCountInAll = 0;
		// Clears the current list object in place, so a list earlier passed to setMonthObjectList
		// is emptied as well.
		mMonthObjectList.clear();
		try{
			final int count = monthCacheList.size();
			for(int i = 0; i < count; i++){
				final MonthCache monthCache = monthCacheList.get(i);
				if(monthCache == null){
		   			PmoLog.e(TAG, "invalid monthCache:" + i);
		   			continue;
				}

				mTotalCountInAll += monthCache.mTotalCountInMonth;

				final Month monthObject = new Month(monthCache);

				if(monthDigestItems != null){
				    final String monthDigestId = monthObject.getMonthDigestId();
					final ContentDto monthDigestItem = monthDigestItems.get(monthDigestId);
					if(monthDigestItem != null){
						monthObject.setMonthDigestItem(monthDigestItem);
					}
				}

				mMonthObjectList.add(monthObject);
			}
			if(recordedDateTable != null){
				mRecordedDateTable = recordedDateTable;
			}
		}catch(Exception e){
			PmoLog.e(TAG, e);
			mTotalCountInAll = 0;
			mMonthObjectList.clear();
			mRecordedDateTable = new RecordedDateTable();
		}
   }

	/**
	 * Null month slots are skipped, so the result can be shorter than the month list, and its
	 * positions then differ from monthIndex values.
	 */
	public ArrayList<MonthCache> getMonthCacheList() throws IllegalStateException {
		final ArrayList<Month> monthObjectList = getMonthObjectList();
		if(monthObjectList == null){
        	throw new IllegalStateException("monthObjectList == null");
        }
		final ArrayList<MonthCache> monthCacheList = new ArrayList<MonthCache>(monthObjectList.size());
		final int count = monthObjectList.size();
		for(int i = 0; i < count; i++){
			final Month monthObject = monthObjectList.get(i);
			if(monthObject == null){
        		continue;
        	}
			final MonthCache monthCache = new MonthCache(monthObject);
			monthCacheList.add(monthCache);
		}
		return monthCacheList;
	}

	/**
	 * Replaces the day list of the month found by digest ID with Days built from the cache
	 * entries. An empty ID gives IllegalArgumentException, and an ID that matches no month gives
	 * IllegalStateException. Returns the dayCacheList positions whose cached all-item list
	 * ContentDto.isNecessaryToRefetch flags. A day with no entry in dayAllItems is never reported.
	 */
	public ArrayList<Integer> setDayCacheList(String monthDigestId, ArrayList<DayCache> dayCacheList, HashMap<String, ArrayList<ContentDto>> dayAllItems) throws IllegalStateException {

		final Month monthObject = getMonthObject(monthDigestId);
		if(monthObject == null){
        	throw new IllegalStateException("monthObject == null");
        }

		final ArrayList<Integer> refreshDayIndexes = new ArrayList<Integer>();

		final int count = dayCacheList.size();
		final ArrayList<Day> dayObjectList = new ArrayList<Day>(count);
		for(int i = 0; i < count; i++){

			final DayCache dayCache = dayCacheList.get(i);
        	if(dayCache == null){
        		PmoLog.e(TAG, "invalid dayCache:" + i);
        		continue;
        	}

        	final Day dayObject = new Day(dayCache);

    		if(dayAllItems != null){
                final String dayDigestId = dayObject.getDayDigestId();
    			final ArrayList<ContentDto> dayAllItemList = dayAllItems.get(dayDigestId);
		    	if(dayAllItemList != null){
		    		dayObject.setDayAllItems(dayAllItemList);
	    			if(ContentDto.isNecessaryToRefetch(dayAllItemList)){
	           			refreshDayIndexes.add(i);
	           		}
	    		}
    		}

        	dayObjectList.add(dayObject);
        }

		// Assigned only after the loop, so the month keeps its old days if building a Day throws.
		monthObject.setDayObjectList(dayObjectList);

		return refreshDayIndexes;
	}

	/**
	 * Null day entries are skipped, so positions in the returned list can differ from day indexes.
	 * An unknown or empty ID throws as in setDayCacheList.
	 */
	public ArrayList<DayCache> getDayCacheList(String monthDigestId) throws IllegalStateException {

		final Month monthObject = getMonthObject(monthDigestId);
		if(monthObject == null){
        	throw new IllegalStateException("monthObject == null");
        }

		final ArrayList<Day> dayObjectList = monthObject.getDayObjectList();
		final ArrayList<DayCache> dayCacheList = new ArrayList<DayCache>(dayObjectList.size());

		final int count = dayObjectList.size();
		for(int i = 0; i < count; i++){
			final Day dayObject = dayObjectList.get(i);
        	if(dayObject == null){
        		continue;
        	}
			final DayCache dayCache = new DayCache(dayObject);
        	dayCacheList.add(dayCache);
        }

       return dayCacheList;
	}

	public void setRecordedDateTable(RecordedDateTable recordedDateTable) {
		mRecordedDateTable = recordedDateTable;
	}

	public RecordedDateTable getRecordedDateTable() {
		return mRecordedDateTable;
	}

	public void setUpdateCheckedDate(String lastUpdatedDate) {
		PmoLog.e(TAG, "lastUpdatedDate: " + lastUpdatedDate);
		mUpdateCheckedDate = lastUpdatedDate;
	}

	public String getUpdateCheckedDate() {
		return mUpdateCheckedDate;
	}

	public int getTotalCountInAll() {
		return mTotalCountInAll;
	}

	/**
	 * A linear scan with case-insensitive matching that returns the first match, or logs and
	 * returns null when none matches. Null and empty IDs both throw, because TextUtils.isEmpty is
	 * true for both.
	 */
	public Month getMonthObject(String monthDigestId) throws IllegalArgumentException {
		if(TextUtils.isEmpty(monthDigestId)){
        	throw new IllegalArgumentException("monthDigestId == empty");
        }

		final int count = mMonthObjectList.size();
		for(int i = 0; i < count; i++){
			final Month month = mMonthObjectList.get(i);
        	if(month == null){
        		PmoLog.e(TAG, "monthObject == null");
        		continue;
        	}
            final String targetMonthDigestId = month.getMonthDigestId();
        	if(monthDigestId.equalsIgnoreCase(targetMonthDigestId)){
        		return month;
        	}
		}
		PmoLog.e(TAG, "monthObject not found");
		return null;
	}

	/**
	 * Unlike getMonthObject(String), the scan does not stop at a match, so with duplicate IDs this
	 * returns the last matching index. A result of -1 means not found.
	 */
	public int getMonthIndex(String monthDigestId) throws IllegalArgumentException {
		if(TextUtils.isEmpty(monthDigestId)){
        	throw new IllegalArgumentException("monthDigestId == empty");
        }

		int targetIndex = -1;

		final int count = mMonthObjectList.size();
		for(int i = 0; i < count; i++){
			final Month monthObject = mMonthObjectList.get(i);
        	if(monthObject == null){
        		PmoLog.e(TAG, "monthObject == null");
        		continue;
        	}
            final String targetMonthDigestId = monthObject.getMonthDigestId();
        	if(monthDigestId.equalsIgnoreCase(targetMonthDigestId)){
        		targetIndex = i;
        	}
		}
		return targetIndex;
	}

	/**
	 * Inserts or replaces so the list stays in descending compareTo order of digest IDs. An equal
	 * ID (compared case-sensitively here) replaces in place; otherwise the new month goes before
	 * the first entry with a smaller ID, or at the end. Example: with IDs m5, m3, adding m4
	 * compares below m5 and above m3, so it lands at index 1. Returns the position used.
	 */
	private int addMonthObject(Month newMonthObject) throws IllegalArgumentException {
		if(newMonthObject == null){
        	throw new IllegalArgumentException("newMonthObject == null");
        }

		final String newMonthDigestId = newMonthObject.getMonthDigestId();

		final int count = mMonthObjectList.size();
		int i;
		for(i = 0; i < count; i++){
			final Month month = mMonthObjectList.get(i);
        	if(month == null){
        		PmoLog.e(TAG, "monthObject == null");
        		continue;
        	}
        	final String targetMonthDigestId = month.getMonthDigestId();
        	final int compareResult = newMonthDigestId.compareTo(targetMonthDigestId);
        	if(compareResult == 0){	//targetMonthObjectItem has same name.
        		mMonthObjectList.set(i, newMonthObject);
        		return i;
        	}else if(compareResult > 0){	//newMonthObjectItem is new.
        		mMonthObjectList.add(i, newMonthObject);
        		return i;
        	}
		}
		mMonthObjectList.add(newMonthObject);
    	// After the loop i equals count, which is the index the appended month now has.
    	return i;
	}

	/**
	 * Central guard for every index-based call. A negative or too-large index gives
	 * IllegalArgumentException and a null slot gives IllegalStateException, so callers never
	 * receive null.
	 */
	public Month getMonthObject(int monthIndex) throws IllegalArgumentException, IllegalStateException {
		if(monthIndex < 0 || mMonthObjectList.size() <= monthIndex){
			throw new IllegalArgumentException("invalid monthIndex:" + monthIndex);
		}
		final Month monthObject = mMonthObjectList.get(monthIndex);
		if(monthObject == null){
        	throw new IllegalStateException("monthObject == null");
        }
		return monthObject;
	}

	public int getMonthCount(){
		return mMonthObjectList.size();
	}

	public String getMonthDigestId(int monthIndex) throws IllegalArgumentException, IllegalStateException {
		final Month monthObject = getMonthObject(monthIndex);
		return monthObject.getMonthDigestId();
	}

	public ContentDto getMonthDigestItem(int monthIndex) throws IllegalArgumentException, IllegalStateException {
		final Month monthObject = getMonthObject(monthIndex);
		return monthObject.getMonthDigestItem();
	}

	public void setMonthDigestItem(int monthIndex, ContentDto monthDigestItem) throws IllegalArgumentException, IllegalStateException {
		final Month monthObject = getMonthObject(monthIndex);
		monthObject.setMonthDigestItem(monthDigestItem);
	}

	/**
	 * Rebuilds the month list from API summaries, with totals but no item lists. Entries that are
	 * null, have an empty ID or have a null total are skipped and add nothing to the total, so
	 * totals 3, invalid, 5 give two months and 8. The RecordedDateTable is left unchanged.
	 */
	public void setMonthObjectList(List<DigestItem> monthObjectList) throws IllegalArgumentException {
		if(monthObjectList == null){
        	throw new IllegalArgumentException("monthObjectList == null");
        }
		mMonthObjectList.clear();
		mTotalCountInAll = 0;
		for(DigestItem monthDigest : monthObjectList){
			if(monthDigest == null || TextUtils.isEmpty(monthDigest.mDigestId) || monthDigest.mTotalItems == null){
        		PmoLog.e(TAG, "invalid monthDigest");
        		continue;
        	}
			mTotalCountInAll += monthDigest.mTotalItems.intValue();
			mMonthObjectList.add(new Month(monthDigest.mDigestId, monthDigest.mTotalItems.intValue()));
		}
	}

	/**
	 * Merges months through addMonthObject instead of clearing. A month with an existing ID is
	 * replaced by a new Month built from the digest, and a new ID is inserted in order. Item lists
	 * are also added to the RecordedDateTable, and mTotalCountInAll is not recomputed here.
	 * Returns the set of IDs that were merged.
	 */
	public HashSet<String> updateMonthDigestItems(List<DigestItem> monthObjectList) throws IllegalArgumentException {
		if(monthObjectList == null){
        	throw new IllegalArgumentException("monthObjectList == null");
        }
		final HashSet<String> monthDigestIds = new HashSet<String>();
		for(DigestItem monthDigest : monthObjectList){
			if(monthDigest == null || TextUtils.isEmpty(monthDigest.mDigestId) || monthDigest.mTotalItems == null){
        		PmoLog.e(TAG, "invalid monthDigest");
        		continue;
        	}
			addMonthObject(new Month(monthDigest.mDigestId, monthDigest.mTotalItems.intValue(), monthDigest.mItemList));
			if(monthDigest.mItemList != null){
				mRecordedDateTable.addContent(monthDigest.mItemList);
			}
			monthDigestIds.add(monthDigest.mDigestId);
		}
		return monthDigestIds;
	}

    public ArrayList<Day> getDayObjectList(int monthIndex) throws IllegalArgumentException, IllegalStateException {
    	final Month monthObject = getMonthObject(monthIndex);
    	return monthObject.getDayObjectList();
    }

	/**
	 * Throws IllegalStateException rather than returning 0 when the month has no day list.
	 */
	public int getDayCount(int monthIndex) throws IllegalArgumentException, IllegalStateException {
		final ArrayList<Day> dayObjectList = getDayObjectList(monthIndex);
		if(dayObjectList == null){
        	throw new IllegalStateException("dayObjectList == null");
        }
		return dayObjectList.size();
	}

    /**
     * A null from Month.getDayObject becomes an IllegalStateException, so callers get either a Day
     * or an exception.
     */
    public Day getDayObject(int monthIndex, int dayIndex) throws IllegalArgumentException, IllegalStateException {
    	final Month monthObject = getMonthObject(monthIndex);
		final Day dayObject = monthObject.getDayObject(dayIndex);
		if(dayObject == null){
        	throw new IllegalStateException("dayObject == null");
        }
		return dayObject;
	}

    public boolean hasDayList(int monthIndex) throws IllegalArgumentException, IllegalStateException {
    	final Month monthObject = getMonthObject(monthIndex);
    	return monthObject.hasDayList();
    }

    /**
     * A null dayList throws before the month is looked up. Each valid day summary goes to the
     * month's addDayObject, with its item list when one came, and that item list is also added to
     * the RecordedDateTable. Entries that are null, lack an ID or lack a total are logged and
     * skipped.
     */
    public void setDayList(int monthIndex, List<DigestItem> dayList) throws IllegalArgumentException, IllegalStateException {
    	if(dayList == null){
        	throw new IllegalArgumentException("dayList == null");
        }
		final Month monthObject = getMonthObject(monthIndex);
		for(DigestItem dayDigest : dayList){
			if(dayDigest == null || TextUtils.isEmpty(dayDigest.mDigestId) || dayDigest.mTotalItems == null){
        		PmoLog.e(TAG, "invalid dayDigest");
        		continue;
        	}
			if(dayDigest.mItemList == null){
				monthObject.addDayObject(new Day(dayDigest.mDigestId, dayDigest.mTotalItems.intValue()));
			}else{
				monthObject.addDayObject(new Day(dayDigest.mDigestId, dayDigest.mTotalItems.intValue(), dayDigest.mItemList));
				mRecordedDateTable.addContent(dayDigest.mItemList);
			}
		}
    }

	public ArrayList<ContentDto> getDayDigestItems(int monthIndex, int dayIndex) throws IllegalArgumentException, IllegalStateException {
		final Day dayObject = getDayObject(monthIndex, dayIndex);
		return dayObject.getDayDigestItems();
	}

	/**
	 * Pairs dayIndexes.get(i) with dayList.get(i) and stops at the shorter list, so three indexes
	 * and two summaries update two days. Each pair runs in its own try block, so a failing pair is
	 * logged and skipped without stopping the rest. A pair fails on a null index, an invalid
	 * summary, a missing day, or a day whose ID differs case-insensitively from the summary's.
	 * Returns the IDs of the days that were updated.
	 */
	public HashSet<String> updateDayDigestItems(int monthIndex, ArrayList<Integer> dayIndexes, List<DigestItem> dayList) throws IllegalArgumentException, IllegalStateException {
		final HashSet<String> dayDigestIds = new HashSet<String>();
		if(dayIndexes == null){
        	throw new IllegalArgumentException("dayIndexes == null");
        }
		if(dayList == null){
       		throw new IllegalArgumentException("dayList == null");
       	}
		final Month monthObject = getMonthObject(monthIndex);
		final int indexCount = dayIndexes.size();
		final int dayCount = dayList.size();
        for(int i = 0; i < indexCount && i < dayCount; i++){
        	try{
        		final Integer dayIndex = dayIndexes.get(i);
                if(dayIndex == null){
               		throw new IllegalArgumentException("invalid dayIndex:" + i);
               	}
               	final DigestItem dayDigest = dayList.get(i);
               	if(dayDigest == null || TextUtils.isEmpty(dayDigest.mDigestId) || dayDigest.mTotalItems == null){
               		throw new IllegalArgumentException("invalid dayDigest:" + i);
               	}
               	final Day dayObject = monthObject.getDayObject(dayIndex.intValue());
               	if(dayObject == null){
               		throw new IllegalStateException("invalid dayObject:" + i);
               	}
               	final String dayDigestId = dayObject.getDayDigestId();
               	if(!dayDigestId.equalsIgnoreCase(dayDigest.mDigestId)){
               		throw new IllegalStateException(dayDigestId + " != " + dayDigest.mDigestId);
               	}

               	dayObject.setTotalCountInDay(dayDigest.mTotalItems);
       			if(dayDigest.mItemList != null){
       				dayObject.setDayDigestItems(dayDigest.mItemList);
               		// When the total equals the number of items sent, the digest already holds the
               		// whole day, so it also becomes the all-item list. For example, total 3 with 3
               		// items sets both, while total 10 with 3 items sets only the digest.
               		if(dayDigest.mTotalItems.intValue() == dayDigest.mItemList.size()){
               			dayObject.setDayAllItems(dayDigest.mItemList);
               		}
       				mRecordedDateTable.addContent(dayDigest.mItemList);
       			}
				dayDigestIds.add(dayDigestId);
        	}catch (Exception e){
        		PmoLog.e(TAG, e);
        	}
        }
		return dayDigestIds;
	}

	/**
	 * Stores the full item list on the day and records it in the RecordedDateTable. The overload
	 * below does the same for ContentDto items.
	 */
	public void setDayAllItems(int monthIndex, int dayIndex, List<LibraryItem> dayAllItems) throws IllegalArgumentException, IllegalStateException {
		if(dayAllItems == null){
        	throw new IllegalArgumentException("dateItems == null");
        }
		final Day dayObject = getDayObject(monthIndex, dayIndex);
		dayObject.setDayAllItems(dayAllItems);
		mRecordedDateTable.addContent(dayAllItems);
	}

	public void setDayAllItems(int monthIndex, int dayIndex, ArrayList<ContentDto> dayAllItems) throws IllegalArgumentException, IllegalStateException {
		if(dayAllItems == null){
        	throw new IllegalArgumentException("dateItems == null");
        }
		final Day dayObject = getDayObject(monthIndex, dayIndex);
		dayObject.setDayAllItems(dayAllItems);
		mRecordedDateTable.addContent(dayAllItems);
	}

	public ArrayList<ContentDto> getDayAllItems(int monthIndex, int dayIndex) throws IllegalArgumentException, IllegalStateException {
		final Day dayObject = getDayObject(monthIndex, dayIndex);
		return dayObject.getDayAllItems();
	}

	/**
	 * Resolves the day through the same index checks as getDayObject, then asks it for the
	 * position of itemId.
	 */
	public Integer getIndexInDayAll(int monthIndex, int dayIndex, String itemId) throws IllegalArgumentException, IllegalStateException {
		final Day dayObject = getDayObject(monthIndex, dayIndex);
		return dayObject.getIndexInDayAll(itemId);
	}
}
