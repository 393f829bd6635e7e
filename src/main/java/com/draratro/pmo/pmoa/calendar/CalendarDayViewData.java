/*
 * Keeps the day detail rows of each month twice, once for portrait and once for landscape, as a
 * list of month slots that each hold a list of CalendarDayViewLine. initialize must be called
 * first to create the slots. createDayDigestInlineTable then fills one month from
 * InlineLayoutHelper for the orientation of the given CalendarSize, createDayAllInlineTable swaps
 * one day's row for its full set of rows, and resetDayList empties a slot. The public methods
 * catch and log every exception and return a default (false, null or 0) instead of throwing.
 */
package com.draratro.pmo.pmoa.calendar;

import com.draratro.pmo.pmoa.calendar.dto.CalendarDayDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 日詳細表示データクラス
 * 月ごとのデータリストのリスト
 *  [month1] - [day1] - CalendarDayViewLine
 *                   |-- [day2] - CalendarDayViewLine
 *                   |-- ...
 *  [month2] - [day1] - CalendarDayViewLine
 *                   |-- [day2] - CalendarDayViewLine
 *                   |-- ...
 */
public class CalendarDayViewData implements Serializable {
    private static final long serialVersionUID = 864001937685117283L;
    private static final String TAG = "CalendarDayViewData";

    /**
     * Portrait slots, indexed by month; a null slot means that month has no rows yet.
     */
    private ArrayList<ArrayList<CalendarDayViewLine>> mPortDayViewLines;
    private ArrayList<ArrayList<CalendarDayViewLine>> mLandDayViewLines;

    public void initialize(int monthCountMax) {
        // Each slot is pre-filled with null because ArrayList.set only replaces existing
        // positions; initialize(3) gives [null, null, null], so a later set(2, rows) works.
        mPortDayViewLines = new ArrayList<ArrayList<CalendarDayViewLine>>(monthCountMax);
        mLandDayViewLines = new ArrayList<ArrayList<CalendarDayViewLine>>(monthCountMax);
        for (int idx=0; idx<monthCountMax; idx++) {
            mPortDayViewLines.add(null);
            mLandDayViewLines.add(null);
        }
    }

    /**
     * True between initialize and uninitialize, which both assign or clear the two lists together.
     */
    public boolean isInitialized() {
        return (mPortDayViewLines != null && mLandDayViewLines != null);
    }

    public void uninitialize() {
        mPortDayViewLines = null;
        mLandDayViewLines = null;
    }

    /**
     * isVertical true picks the portrait list, matching CalendarSize.isPortrait in the create
     * methods.
     */
    private ArrayList<ArrayList<CalendarDayViewLine>> getMonthViewLines(boolean isVertical) {
        return isVertical ? mPortDayViewLines : mLandDayViewLines;
    }

    /**
     * The private helpers throw IllegalStateException for a missing list or a negative index; the
     * public callers turn it into a debug log and a default value.
     */
    private ArrayList<CalendarDayViewLine> getDayViewLines(int monthIndex, boolean isVertical) throws IllegalStateException {
        ArrayList<ArrayList<CalendarDayViewLine>> monthViewLines = getMonthViewLines(isVertical);
        if (monthViewLines == null) {
            throw new IllegalStateException("monthViewLines == null");
        }
        if (monthIndex < 0 || monthViewLines.size() < monthIndex) {
            throw new IllegalStateException("invalid monthIndex: " + monthIndex);
        }
        return monthViewLines.get(monthIndex);
    }

    private CalendarDayViewLine getDayViewOneLine(int monthIndex, int dayIndex, boolean isVertical) throws IllegalStateException {
        ArrayList<CalendarDayViewLine> dayViewLines = getDayViewLines(monthIndex, isVertical);
        if (dayViewLines == null) {
            throw new IllegalStateException("dayViewLines == null");
        }
        if (dayIndex < 0 || dayViewLines.size() < dayIndex) {
            throw new IllegalStateException("invalid dayPosition: " + dayIndex);
        }
        return dayViewLines.get(dayIndex);
    }

    /**
     * Reads the flag from the month's first row (index 0); returns false when the month has not
     * been built.
     */
    public boolean isFirstDayReady(int monthIndex, boolean isVertical) {
        boolean isFirstDayReady = false;
        try {
            CalendarDayViewLine firstDayViewInfo = getDayViewOneLine(monthIndex, 0, isVertical);
            if (firstDayViewInfo == null) {
                throw new IllegalStateException("firstDayViewInfo == null");
            }
            isFirstDayReady = firstDayViewInfo.isFirstDayReady;
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return isFirstDayReady;
    }

    /**
     * Returns the list stored in the slot itself, not a copy, so changes the caller makes alter
     * this data.
     */
    public ArrayList<CalendarDayViewLine> getDayList(int monthIndex, boolean isVertical) {
        ArrayList<CalendarDayViewLine> dayList = null;
        try {
            ArrayList<ArrayList<CalendarDayViewLine>> monthViewLines = getMonthViewLines(isVertical);
            if (monthViewLines == null) {
                throw new IllegalStateException("monthViewLines == null");
            }
            if (monthIndex < 0 || monthViewLines.size() < monthIndex) {
                throw new IllegalStateException("invalid monthIndex: " + monthIndex);
            }
            dayList = monthViewLines.get(monthIndex);
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return dayList;
    }

    /**
     * False both for an unbuilt month (null slot, reported as an exception and logged) and for a
     * built month with no rows.
     */
    public boolean hasDayList(int monthIndex, boolean isVertical) {
        boolean hasDayList = false;
        try {
            ArrayList<CalendarDayViewLine> dayViewLines = getDayViewLines(monthIndex, isVertical);
            if (dayViewLines == null) {
                throw new IllegalStateException("dayViewLines == null");
            }
            hasDayList = (dayViewLines != null && !dayViewLines.isEmpty());
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return hasDayList;
    }

    /**
     * The orientation is chosen by sizeCal.isPortrait(), so one call fills only one orientation.
     * Calling this before initialize fails with a NullPointerException that is caught and logged.
     */
    public void createDayDigestInlineTable(int monthIndex, ArrayList<CalendarDayDto> monthDays, CalendarSize sizeCal) {
        try {
            ArrayList<CalendarDayViewLine> dayDigestViewLines
                    = InlineLayoutHelper.createDayDigestInlineTable(monthIndex, monthDays, sizeCal);

            if (sizeCal.isPortrait()) {
                mPortDayViewLines.set(monthIndex, dayDigestViewLines);
            } else {
                mLandDayViewLines.set(monthIndex, dayDigestViewLines);
            }
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Expands one day in place: the row at dayIndex is removed, and the rows built from
     * dayAllItems are inserted at the same position in the list stored for the month.
     */
    public void createDayAllInlineTable(int monthIndex, int dayIndex, ArrayList<ContentDto> dayAllItems, CalendarSize sizeCal) {
        try {
            boolean isVertical = sizeCal.isPortrait();
            ArrayList<CalendarDayViewLine> dayViewLines = getDayList(monthIndex, isVertical);
            if (dayViewLines == null) {
                throw new IllegalStateException("dayDigestList == null");
            }
            if (dayIndex < 0 || dayViewLines.size() < dayIndex) {
                throw new IllegalStateException("invalid dayPosition: " + dayIndex);
            }

            CalendarDayViewLine dayDigestViewInfo = dayViewLines.get(dayIndex);
            ArrayList<CalendarDayViewLine> dayAllViewLines
                    = InlineLayoutHelper.createDayAllInlineTable(dayAllItems, dayDigestViewInfo, sizeCal);

            // リストに挿入
            dayViewLines.remove(dayIndex);
            // Later rows shift by the number of added rows minus one. In a 10-row month, expanding
            // index 3 into 4 rows makes 13 rows, and the old index 4 moves to 7.
            dayViewLines.addAll(dayIndex, dayAllViewLines);
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }


    /**
     * Gives 0 for an unbuilt month as well as for a bad index, since the exception is logged and
     * the default is kept.
     */
    public int getDayLineCount(int monthIndex, boolean isVertical) {
        int dayLineCount = 0;
        try {
            ArrayList<CalendarDayViewLine> dayViewLines = getDayViewLines(monthIndex, isVertical);
            if (dayViewLines != null) {
                dayLineCount = dayViewLines.size();
            }
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return dayLineCount;
    }

    public CalendarDayViewLine getDayViewLine(int monthIndex, int dayIndex, boolean isVertical) {
        CalendarDayViewLine dayViewInfo = null;
        try {
            dayViewInfo = getDayViewOneLine(monthIndex, dayIndex, isVertical);
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return dayViewInfo;
    }

    /**
     * Only the slot is set to null, so the list keeps its size and other months keep their
     * indexes; this month reads as not built until it is recreated.
     */
    public void resetDayList(int monthIndex, boolean isVertical) {
        try {
            ArrayList<ArrayList<CalendarDayViewLine>> monthViewLines = getMonthViewLines(isVertical);
            if (monthViewLines == null) {
                throw new IllegalStateException("monthViewLines == null");
            }
            if (monthIndex < 0 || monthViewLines.size() < monthIndex) {
                throw new IllegalStateException("invalid monthIndex: " + monthIndex);
            }
            monthViewLines.set(monthIndex, null);
        } catch (IllegalStateException e) {
            PmoLog.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
