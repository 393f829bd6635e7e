/*
 * Carries one calendar month's year number, month number and item total, set from explicit values
 * or copied from a Month model's getters.
 */
package com.draratro.pmo.pmoa.calendar.dto;

import com.draratro.pmo.pmoa.calendar.model.Month;

public class CalendarMonthDto {

    public int mYearNumber = -1;

    public int mMonthNumber = -1;

    public int mTotalCountInMonth = -1;

    public CalendarMonthDto(int yearNumber, int monthNumber, int totalCount) {
        mYearNumber = yearNumber;
        mMonthNumber = monthNumber;
        mTotalCountInMonth = totalCount;
    }

    public CalendarMonthDto(Month month) {
        mYearNumber =  month.getYearNumber();
        mMonthNumber =  month.getMonthNumber();
        mTotalCountInMonth = month.getTotalCountInMonth();
    }

}
