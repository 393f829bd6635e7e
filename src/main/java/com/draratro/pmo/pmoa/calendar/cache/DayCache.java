/*
 * Serializable per-day record of a date and how many content items fall on it, filled either from
 * raw numbers or from a Day model object.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import com.draratro.pmo.pmoa.calendar.model.Day;

import java.io.Serializable;

public class DayCache implements Serializable {

    private static final long serialVersionUID = 8373086993082478797L;
    /**
     * -1 marks a date part that was never set; every constructor overwrites these.
     */
    public int mYearNumber = -1;
    public int mMonthNumber = -1;
    public int mDateNumber = -1;
    public int mTotalCountInDay = 0;

    /**
     * 日ごとのキャッシュコンストラクタ
     *
     * @param year コンテンツが属する年
     * @param month コンテンツが属する月
     * @param day コンテンツが属する日
     * @param totalItems 日に属するコンテンツ数
     */
    public DayCache(int year, int month, int day, int totalItems) {
        this.mYearNumber = year;
        this.mMonthNumber = month;
        this.mDateNumber = day;
        this.mTotalCountInDay = totalItems;
    }

    /**
     * コピーコンストラクタ
     *
     * @param dayObject Dayオブジェクト
     */
    public DayCache(Day dayObject) {
        // dayObject must not be null; getDayCacheList skips null days before calling this.
        this.mYearNumber = dayObject.getYearNumber();
        this.mMonthNumber = dayObject.getMonthNumber();
        this.mDateNumber = dayObject.getDateNumber();
        this.mTotalCountInDay = dayObject.getTotalCountInDay();
    }
}
