/*
 * Maps item ids to their recorded dates so that an item's month or day digest id can be looked up.
 * Every addContent overload ends in the String-and-Date form, and every removeContent overload
 * ends in the String form. Digest ids are built from the stored date read as a GMT calendar date.
 */
package com.draratro.pmo.pmoa.calendar.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class RecordedDateTable {
	/**
	 * A stored date may be null, and such an id then behaves like a missing one in the digest-id
	 * lookups.
	 */
	private HashMap<String, Date> mItemIdToDateMap;

	public RecordedDateTable() {
		this.mItemIdToDateMap = new HashMap<String, Date>();
	}

	public RecordedDateTable(HashMap<String, Date> recordedDateTable)
			throws IllegalArgumentException {

		if (recordedDateTable == null) {
			throw new IllegalArgumentException("recordedDateTable == null");
		}

		// The caller's map is kept by reference, so adds and removes here change that map as well.
		this.mItemIdToDateMap = recordedDateTable;
	}

	public HashMap<String, Date> getRecordedDateTable() {
		return this.mItemIdToDateMap;
	}

	public void addContent(String itemId, Date recordedDate)
			throws IllegalArgumentException {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		// An existing id is overwritten, and a null date is stored without complaint.
		this.mItemIdToDateMap.put(itemId, recordedDate);
	}

	public void addContent(ContentDto content)
			throws IllegalArgumentException {

		if (content == null) {
			throw new IllegalArgumentException("content == null");
		}

		// A content with a null or empty id throws from the String overload.
		addContent(content.mId, content.mRecordedDate);
	}

	public void addContent(ArrayList<ContentDto> itemList)
			throws IllegalArgumentException {

		if (itemList == null) {
			throw new IllegalArgumentException("itemList == null");
		}

		// A null element throws partway through, and entries added before it stay in the map.
		for (ContentDto content : itemList) {
			addContent(content);
		}
	}

	public void addContent(LibraryItem item)
			throws IllegalArgumentException {

		if (item == null) {
			throw new IllegalArgumentException("item == null");
		}

		addContent(item.mId, item.mRecordedDate);
	}

	public void addContent(List<LibraryItem> itemList)
			throws IllegalArgumentException {

		if (itemList == null) {
			throw new IllegalArgumentException("itemList == null");
		}

		for (LibraryItem item : itemList) {
			addContent(item);
		}
	}

	public void removeContent(String itemId)
			throws IllegalArgumentException {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		// Removing an id that is not present does nothing.
		this.mItemIdToDateMap.remove(itemId);
	}

	public void removeContent(ContentDto content)
			throws IllegalArgumentException {

		if (content == null) {
			throw new IllegalArgumentException("content == null");
		}

		removeContent(content.mId);
	}

	public Date getRecordedDate(String itemId) {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		// Returns null both when the id is absent and when it was stored with a null date.
		return this.mItemIdToDateMap.get(itemId);
	}

	public String getMonthDigestId(String itemId) {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		Date recordedDate = this.mItemIdToDateMap.get(itemId);
		if (recordedDate == null) {
			return null;
		}

		// The date is read in GMT, not the device zone. For example, 02:00 on the first day of a
		// month in a UTC+9 zone is 17:00 UTC on the last day of the previous month, so it maps to
		// that earlier day and month.
		Calendar localCalendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		localCalendar.setTime(recordedDate);

		int yearNumber = localCalendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so March gives 2, and adding 1 yields the 1–12 range that
		// Month and Day expect.
		int monthNumber = localCalendar.get(Calendar.MONTH) + 1;

		String monthDigestId = CalendarUtil.createMonthDigestId(yearNumber, monthNumber);

		return monthDigestId;
	}

	public String getDayDigestId(String itemId) {

		if (TextUtils.isEmpty(itemId)) {
			throw new IllegalArgumentException("itemId == empty");
		}

		Date recordedDate = this.mItemIdToDateMap.get(itemId);
		if (recordedDate == null) {
			return null;
		}

		Calendar localCalendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		localCalendar.setTime(recordedDate);

		int yearNumber  = localCalendar.get(Calendar.YEAR);
		int monthNumber = localCalendar.get(Calendar.MONTH) + 1;
		// DAY_OF_MONTH already counts from 1, so it needs no adjustment, unlike the month.
		int dateNumber  = localCalendar.get(Calendar.DAY_OF_MONTH);

		String dayDigestId = CalendarUtil.createDayDigestId(yearNumber, monthNumber, dateNumber);

		return dayDigestId;
	}
}
