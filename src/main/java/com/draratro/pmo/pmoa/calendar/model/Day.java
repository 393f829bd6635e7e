/*
 * Models one calendar day: a validated year, month and date, a total item count, every item
 * recorded that day, and a digest of up to twenty of them. Either setDayAllItems overload rebuilds
 * the whole structure. It fills the all-items list, takes the digest from it by score, re-sorts it
 * by recorded date, and then maps each item id to its position. The digest and all-items lists
 * hold the same ContentDto objects, and both getters return the live lists. A day from a DayCache
 * keeps its cached fields without the range checks the setters apply.
 */
package com.draratro.pmo.pmoa.calendar.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.calendar.cache.DayCache;
import com.draratro.pmo.pmoa.content.ContentComparatorRecordedDateDesc;
import com.draratro.pmo.pmoa.content.ContentComparatorScoreDesc;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Day implements Serializable {
	private static final long serialVersionUID = 2336490150748602463L;
	private static final String TAG = "Day";

	/**
	 * These stay at -1 until set, so getDayDigestId on a day that was never given a date builds
	 * its id from -1 values.
	 */
	private int mYearNumber     = -1;
	private int mMonthNumber    = -1;
	private int mDateNumber     = -1;

	/**
	 * This is set apart from the item lists and is never computed from them, so it can differ from
	 * mDayAllItems.size().
	 */
	private int mTotalCountInDay = 0;
	private ArrayList<ContentDto> mDayDigestItems = new ArrayList<ContentDto>();

	private ArrayList<ContentDto> mDayAllItems    = new ArrayList<ContentDto>();
	/**
	 * Each item id maps to its position in mDayAllItems after the recorded-date sort. The map is
	 * rebuilt only by setDayAllItems, so any other reordering of that list makes the positions
	 * stale.
	 */
	private HashMap<String, Integer> mDayAllIndexes = new HashMap<String, Integer>();

	/**
	 * The cache values are copied as they are, with no range checks, and both item lists stay
	 * empty.
	 */
	public Day(DayCache dayCache)
			throws IllegalArgumentException {

		this.mYearNumber     = dayCache.mYearNumber;
		this.mMonthNumber    = dayCache.mMonthNumber;
		this.mDateNumber     = dayCache.mDateNumber;
		this.mTotalCountInDay = dayCache.mTotalCountInDay;
	}

	public Day(String dayDigestId, int totalCountInDay)
			throws IllegalArgumentException {

		// The id is parsed and each part is range-checked, so an id outside 1970–2100 or an
		// invalid month or date makes construction throw.
		setDayDigestId(dayDigestId);
		setTotalCountInDay(totalCountInDay);
	}

	public Day(String dayDigestId, int totalCountInDay, List<LibraryItem> digestItemList)
			throws IllegalArgumentException {

		setDayDigestId(dayDigestId);
		setTotalCountInDay(totalCountInDay);
		// This binds to the List<LibraryItem> overload by its static type, so null entries are
		// logged and skipped rather than stored.
		setDayDigestItems(digestItemList);
	}

	//------------------------------
	// identifiers (year, month, date)
	//------------------------------
	public void setYearNumber(int yearNumber)
		throws IllegalArgumentException {

		if (yearNumber < 1970 || 2100 < yearNumber) {
			throw new IllegalArgumentException("invalid yearNumber:" + yearNumber);
		}

		this.mYearNumber = yearNumber;
	}

	public int getYearNumber() {
		return this.mYearNumber;
	}

	public void setMonthNumber(int monthNumber)
		throws IllegalArgumentException {

		if (monthNumber < 1 || 12 < monthNumber) {
			throw new IllegalArgumentException("invalid monthNumber:" + monthNumber);
		}

		this.mMonthNumber = monthNumber;
	}

	public int getMonthNumber() {
		return this.mMonthNumber;
	}

	public void setDateNumber(int dateNumber)
		throws IllegalArgumentException {

		// The date is only checked against 1–31 and not against the month's length, so month 2
		// with date 31 is accepted.
		if (dateNumber < 1 || 31 < dateNumber) {
			throw new IllegalArgumentException("invalid dateNumber:" + dateNumber);
		}

		this.mDateNumber = dateNumber;
	}

	public int getDateNumber() {
		return this.mDateNumber;
	}

	public void setDayDigestId(String dayDigestId)
			throws IllegalArgumentException {

		if (TextUtils.isEmpty(dayDigestId)) {
			throw new IllegalArgumentException("dayDigestId == empty");
		}

		// Positions 0, 1 and 2 of the parsed array are taken as year, month and date.
		int[] yearMonthDate = CalendarUtil.parseDayDigestId(dayDigestId);

		// The setters run in order, so an invalid month throws after the year has already been
		// replaced, leaving a partial update.
		setYearNumber(yearMonthDate[0]);
		setMonthNumber(yearMonthDate[1]);
		setDateNumber(yearMonthDate[2]);
	}

	public String getDayDigestId() {
		return CalendarUtil.createDayDigestId(this.mYearNumber, this.mMonthNumber, this.mDateNumber);
	}

	//------------------------------
	// total count
	//------------------------------
	public void setTotalCountInDay(int totalCount) {

		if (totalCount < 0) {
			throw new IllegalArgumentException("invalid count:" + totalCount);
		}

		this.mTotalCountInDay = totalCount;
	}

	/**
	 * Calls with an int literal bind to the int overload. This one also rejects null, which would
	 * otherwise fail on unboxing.
	 */
	public void setTotalCountInDay(Integer totalCount) {

		if (totalCount == null || totalCount < 0) {
			throw new IllegalArgumentException("invalid totalCount:" + totalCount);
		}

		this.mTotalCountInDay = totalCount.intValue();
	}

	public int getTotalCountInDay() {
		return this.mTotalCountInDay;
	}

	//------------------------------
	// digest items
	//------------------------------
	public void setDayDigestItems(ArrayList<ContentDto> digestItems)
			throws IllegalArgumentException {

		if (digestItems == null) {
			throw new IllegalArgumentException("digestItems == null");
		}

		// The caller's list is stored by reference and sorted in place, so the caller sees its own
		// list reordered and later changes go both ways.
		this.mDayDigestItems = digestItems;

		Collections.sort(this.mDayDigestItems, new ContentComparatorRecordedDateDesc());
	}

	public void setDayDigestItems(List<LibraryItem> digestItemList)
			throws IllegalArgumentException {

		if (digestItemList == null) {
			throw new IllegalArgumentException("digestItems == null");
		}

		// The current list is cleared in place. If it came from a caller's ArrayList through the
		// other overload, that caller's list is emptied too.
		this.mDayDigestItems.clear();

		for (LibraryItem item : digestItemList) {
			// Here only a null id is filtered, so an item with an empty id is kept, unlike the
			// checks in setDayAllItems.
			if (item == null || item.mId == null) {
				PmoLog.e(TAG, "item == null");
			}
			else {
				this.mDayDigestItems.add(new ContentDto(item));
			}
		}

		Collections.sort(this.mDayDigestItems, new ContentComparatorRecordedDateDesc());
	}

	public ArrayList<ContentDto> getDayDigestItems() {
		return this.mDayDigestItems;
	}

	//------------------------------
	// all items
	//------------------------------
	public void setDayAllItems(ArrayList<ContentDto> allItems)
			throws IllegalArgumentException {

		if (allItems == null) {
			throw new IllegalArgumentException("allItems == null");
		}

		this.mDayAllItems = allItems;
		this.mDayAllIndexes.clear();

		// The order matters. Building the digest sorts the list by score, the date sort then
		// restores date order, and only then are the indexes built, so the positions match what
		// getDayAllItems returns.
		createDayDigestFromDayAll(this.mDayAllItems, this.mDayDigestItems);

		Collections.sort(this.mDayAllItems, new ContentComparatorRecordedDateDesc());

		createDayAllIndexes(this.mDayAllItems, this.mDayAllIndexes);
	}

	/**
	 * With duplicate ids the later position overwrites the earlier one. An entry that is null or
	 * has an empty id gets no key, so getIndexInDayAll returns null for it.
	 */
	private static void createDayAllIndexes(ArrayList<ContentDto> dayAllItems, HashMap<String, Integer> dayAllIndexes) {

		dayAllIndexes.clear();

		if (dayAllItems == null) {
			return;
		}

		final int numberOfItems = dayAllItems.size();
		for (int indexInDayAll = 0; indexInDayAll < numberOfItems; indexInDayAll++) {
			ContentDto item = dayAllItems.get(indexInDayAll);
			if (item == null || TextUtils.isEmpty(item.mId)) {
				PmoLog.e(TAG, "invalid content:" + indexInDayAll);
				continue;
			}
			dayAllIndexes.put(item.mId, Integer.valueOf(indexInDayAll));
		}
	}

	public void setDayAllItems(List<LibraryItem> allItems)
			throws IllegalArgumentException {

		if (allItems == null) {
			throw new IllegalArgumentException("allItems == null");
		}

		// The existing list is cleared and refilled in place rather than replaced. Invalid entries
		// are dropped here, so later positions shift down by one for each skipped entry.
		this.mDayAllItems.clear();

		final int numberOfItems = allItems.size();
		for (int indexInDayAll = 0; indexInDayAll < numberOfItems; indexInDayAll++) {
			LibraryItem item = allItems.get(indexInDayAll);
			if (item == null || TextUtils.isEmpty(item.mId)) {
				PmoLog.e(TAG, "invalid content:" + indexInDayAll);
				continue;
			}
			this.mDayAllItems.add(new ContentDto(item));
		}

		createDayDigestFromDayAll(this.mDayAllItems, this.mDayDigestItems);

		Collections.sort(this.mDayAllItems, new ContentComparatorRecordedDateDesc());

		createDayAllIndexes(this.mDayAllItems, this.mDayAllIndexes);
	}

	/**
	 * Example: 25 items are sorted by score, the first 20 are taken, and those are re-sorted by
	 * recorded date. A null or empty-id entry among the top 20 is skipped without being replaced,
	 * so the digest may hold 19. The dayAllItems list is left in score order.
	 */
	private static void createDayDigestFromDayAll(ArrayList<ContentDto> dayAllItems, ArrayList<ContentDto> dayDigestItems) {

		dayDigestItems.clear();

		Collections.sort(dayAllItems, new ContentComparatorScoreDesc());

		// the digest holds at most the 20 highest-scored items
		int count = Math.min(dayAllItems.size(), 20);
		for (int indexInDayAll = 0; indexInDayAll < count; indexInDayAll++) {
			ContentDto content = dayAllItems.get(indexInDayAll);

			if (content == null || TextUtils.isEmpty(content.mId)) {
				PmoLog.e(TAG, "invalid content:" + indexInDayAll);
				continue;
			}

			dayDigestItems.add(content);
		}

		Collections.sort(dayDigestItems, new ContentComparatorRecordedDateDesc());
	}

	public ArrayList<ContentDto> getDayAllItems() {
		return this.mDayAllItems;
	}

	//------------------------------
	// indexes
	//------------------------------
	public HashMap<String, Integer> getDayAllIndexes() {
		return this.mDayAllIndexes;
	}

	/**
	 * Returns null when the id has no entry, including ids of items that were skipped while the
	 * index was built.
	 */
	public Integer getIndexInDayAll(String itemId)
		throws IllegalArgumentException {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		return this.mDayAllIndexes.get(itemId);
	}

}
