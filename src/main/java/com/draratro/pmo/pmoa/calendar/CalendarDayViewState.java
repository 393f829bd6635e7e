/*
 * Parcelable record of which days in the day detail view are expanded, keyed by a single int built
 * from the month and day index, so the state can be written to a Parcel and rebuilt through
 * CREATOR.
 */
package com.draratro.pmo.pmoa.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class CalendarDayViewState implements Parcelable {
    public static final Creator<CalendarDayViewState> CREATOR = new Creator<CalendarDayViewState>() {
        @Override
        public CalendarDayViewState createFromParcel(Parcel source) {
            return new CalendarDayViewState(source);
        }

        @Override
        public CalendarDayViewState[] newArray(int size) {
            return new CalendarDayViewState[size];
        }
    };

    private SparseBooleanArray mDayViewStateList;

    public CalendarDayViewState() {
        mDayViewStateList = new SparseBooleanArray();
    }

    private CalendarDayViewState(Parcel src) {
        // Reads back the single SparseBooleanArray that writeToParcel writes; the two must stay in
        // step.
        mDayViewStateList = src.readSparseBooleanArray();
    }

    public void setExpanded(int monthIndex, int dayIndex, boolean isExpanded) {
        int id = createDateId(monthIndex, dayIndex);
        mDayViewStateList.put(id, isExpanded);
    }

    public boolean isExpanded(int monthIndex, int dayIndex) {
        int id = createDateId(monthIndex, dayIndex);
        // A day that was never set reads as false, since SparseBooleanArray.get defaults to false.
        return mDayViewStateList.get(id);
    }

    private static int createDateId(int monthIndex, int dayIndex) {
        // Month 2, day 15 gives 215; keys stay distinct as long as dayIndex is between 0 and 99.
        return (monthIndex * 100) + dayIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseBooleanArray(mDayViewStateList);
    }
}
