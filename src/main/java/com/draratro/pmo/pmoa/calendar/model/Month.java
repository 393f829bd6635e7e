/*
 * Models one calendar month: a validated year and month, a total item count, a single digest item,
 * and a list of Day objects. addDayObject keeps the day list ordered by descending day digest id,
 * replacing a day that has the same id. Days are looked up by position or by a case-insensitive
 * digest-id match. The list getters and setters share the lists by reference rather than copying
 * them.
 */
package com.draratro.pmo.pmoa.calendar.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Month implements Serializable {
	private static final long serialVersionUID = -9024455168383956312L;
	private static final String TAG = "Month";

	private int mYearNumber	    = -1;
	private int mMonthNumber	= -1;

	/**
	 * The value -1 marks a count that was never set. The setter only accepts values of 0 or more,
	 * but the MonthCache constructor copies whatever the cache holds.
	 */
	private int mTotalCountInMonth	   = -1;
	private ContentDto mMonthDigestItem  = null;

	private ArrayList<Day> mDayObjectList = new ArrayList<Day>();


	/**
	 * The cache values are copied without range checks, the digest item stays null, and the day
	 * list starts empty.
	 */
	public Month(MonthCache monthCache)
			throws IllegalArgumentException {

		this.mYearNumber = monthCache.mYearNumber;
		this.mMonthNumber = monthCache.mMonthNumber;
		this.mTotalCountInMonth = monthCache.mTotalCountInMonth;
	}

	public Month(String monthDigestId, int totalCountInMonth)
			throws IllegalArgumentException {

		setMonthDigestId(monthDigestId);
		setTotalCountInMonth(totalCountInMonth);
	}

	public Month(String monthDigestId, int totalCountInMonth, ContentDto digestItem)
			throws IllegalArgumentException {

		setMonthDigestId(monthDigestId);
		setTotalCountInMonth(totalCountInMonth);
		setMonthDigestItem(digestItem);
	}

	public Month(String monthDigestId, int totalCountInMonth, LibraryItem digestItem)
			throws IllegalArgumentException {

		setMonthDigestId(monthDigestId);
		setTotalCountInMonth(totalCountInMonth);
		setMonthDigestItem(digestItem);
	}

	public Month(String monthDigestId, int totalCountInMonth, List<LibraryItem> digestItemList)
			throws IllegalArgumentException {

		setMonthDigestId(monthDigestId);
		setTotalCountInMonth(totalCountInMonth);

		// A null list leaves the digest item null, but an empty non-null list still throws from
		// setMonthDigestItem.
		if (digestItemList != null) {
			setMonthDigestItem(digestItemList);
		}
	}

	//------------------------------
	// idenfiers (year number, month number)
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

	public void setMonthDigestId(String monthDigestId)
			throws IllegalArgumentException {

		if (TextUtils.isEmpty(monthDigestId)) {
			throw new IllegalArgumentException("monthDigestId == empty");
		}

		int[] yearMonth = CalendarUtil.parseMonthDigestId(monthDigestId);

		// The year is stored before the month is checked, so an invalid month throws after the
		// year has already changed.
		setYearNumber(yearMonth[0]);
		setMonthNumber(yearMonth[1]);
	}

	public String getMonthDigestId() {
		return CalendarUtil.createMonthDigestId(this.mYearNumber, this.mMonthNumber);
	}

	//------------------------------
	// total count
	//------------------------------
	public void setTotalCountInMonth(int totalCountInMonth)
		throws IllegalArgumentException {

		if (totalCountInMonth < 0) {
			throw new IllegalArgumentException("invalid totalCount:" + totalCountInMonth);
		}

		this.mTotalCountInMonth = totalCountInMonth;
	}

	public int getTotalCountInMonth() {
		return this.mTotalCountInMonth;
	}

	//------------------------------
	// digest item
	//------------------------------
	public void setMonthDigestItem(ContentDto digestItem)
			throws IllegalArgumentException {

		// An item with a null or empty id is rejected, so a stored digest item always has a
		// non-empty id.
		if (digestItem == null || TextUtils.isEmpty(digestItem.mId)) {
			throw new IllegalArgumentException("invalid digestItem");
		}

		this.mMonthDigestItem = digestItem;
	}

	public void setMonthDigestItem(LibraryItem digestItem)
			throws IllegalArgumentException {

		if (digestItem == null || TextUtils.isEmpty(digestItem.mId)) {
			throw new IllegalArgumentException("invalid digestItem");
		}

		this.mMonthDigestItem = new ContentDto(digestItem);
	}

	public void setMonthDigestItem(List<LibraryItem> digestItemList)
			throws IllegalArgumentException {

		if (digestItemList == null || digestItemList.isEmpty()) {
			throw new IllegalArgumentException("invalid digestItemList");
		}

		// Only the first element is used and the rest are ignored. A null first element, or one
		// with an empty id, throws from the LibraryItem overload.
		setMonthDigestItem(digestItemList.get(0));
	}

	public ContentDto getMonthDigestItem() {
		return this.mMonthDigestItem;
	}

	//------------------------------
	// day list
	//------------------------------
	public void setDayObjectList(ArrayList<Day> dayObjectList)
		throws IllegalArgumentException {

		if (dayObjectList == null) {
			throw new IllegalArgumentException("dayList == null");
		}

		// The list is stored by reference, and its order is not checked. addDayObject's insertion
		// assumes the list is already in descending id order.
		this.mDayObjectList = dayObjectList;
	}

	public ArrayList<Day> getDayObjectList() {
		return this.mDayObjectList;
	}

	//------------------------------
	// day object
	//------------------------------
	public boolean hasDayList() {
		// Null entries count, so this returns true for a list that holds only nulls.
		return !(this.mDayObjectList.isEmpty());
	}

	public Day getDayObject(int dayIndex)
			throws IllegalArgumentException {

		// An out-of-range index raises IllegalArgumentException rather than the list's own
		// IndexOutOfBoundsException.
		if (dayIndex < 0 ||
				this.mDayObjectList.size() <= dayIndex) {
			throw new IllegalArgumentException("invalid dayIndex:" + dayIndex);
		}

		return this.mDayObjectList.get(dayIndex);
	}

	public Day getDayObject(String dayDigestId)
			throws IllegalArgumentException {

		if (TextUtils.isEmpty(dayDigestId)) {
			throw new IllegalArgumentException("dayDigestId == empty");
		}

		int numberOfDays = this.mDayObjectList.size();
		for (int indexInDayList = 0; indexInDayList < numberOfDays; indexInDayList++) {
			Day dayObject = this.mDayObjectList.get(indexInDayList);
			if (dayObject == null) {
				PmoLog.e(TAG, "dayObject == null");
				continue;
			}

			// The match is a linear, case-insensitive scan. The first match wins, and null is
			// returned when nothing matches.
			if (dayDigestId.equalsIgnoreCase(dayObject.getDayDigestId())) {
				return dayObject;
			}
		}

		PmoLog.e(TAG, "dayObject not found");

		return null;
	}

	public int addDayObject(Day newDayObject)
			throws IllegalArgumentException {

		if (newDayObject == null) {
			throw new IllegalArgumentException("newDayObject == null");
		}

		String newDayDigestId = newDayObject.getDayDigestId();

		int indexInDayList = 0;
		int numberOfDays = mDayObjectList.size();

		// keep the list ordered by day digest id, newest first
		for (indexInDayList = 0; indexInDayList < numberOfDays; indexInDayList++) {
			Day dayObject = this.mDayObjectList.get(indexInDayList);
			if (dayObject == null) {
				PmoLog.e(TAG, "dayObject == null");
				continue;
			}

			// Example: with ids [X3, X1] in descending string order, adding X2 compares below X3
			// and above X1, so it is inserted at position 1 and 1 is returned. An equal id
			// replaces that entry in place.
			int compareResult = newDayDigestId.compareTo(dayObject.getDayDigestId());
			if (compareResult == 0) {
				this.mDayObjectList.set(indexInDayList, newDayObject);
				break;
			}
			else if (compareResult > 0) {
				this.mDayObjectList.add(indexInDayList, newDayObject);
				break;
			}
		}

		// The append runs only when the loop ends without a break, meaning no entry was equal or
		// smaller (or all were null). The returned position is then the old size.
		if (indexInDayList >= numberOfDays) {
			this.mDayObjectList.add(newDayObject);
			indexInDayList = numberOfDays;
		}

		return indexInDayList;
	}
}
