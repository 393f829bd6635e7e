/*
 * Carries one calendar day's year, month and date numbers, its item total and its digest item
 * list. They are set either from explicit values or from a Day model.
 */
package com.draratro.pmo.pmoa.calendar.dto;

import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.content.ContentDto;

import java.util.ArrayList;

public class CalendarDayDto {

    public int mYearNumber = -1;
    public int mMonthNumber = -1;
    public int mDateNumber = -1;
    public int mTotalCountInDay = -1;
    public ArrayList<ContentDto> mDayDigestItems = null;

    /**
     * Stores dayDigestItems by reference, so later changes to that list show through this object.
     */
    public CalendarDayDto(int yearNumber, int monthNumber, int dateNumber, int totalItems, ArrayList<ContentDto> dayDigestItems) {
        mYearNumber = yearNumber;
        mMonthNumber = monthNumber;
        mDateNumber = dateNumber;
        mTotalCountInDay = totalItems;
        mDayDigestItems = dayDigestItems;
    }

    /**
     * Copies each value from the Day's getters. The digest list is kept exactly as the getter
     * returns it, with no copy made here.
     */
    public CalendarDayDto(Day day) {
        mYearNumber = day.getYearNumber();
        mMonthNumber = day.getMonthNumber();
        mDateNumber = day.getDateNumber();
        mTotalCountInDay = day.getTotalCountInDay();
        mDayDigestItems = day.getDayDigestItems();
    }

}
