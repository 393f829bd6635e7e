/*
 * Serializable per-month record of year, month and total item count, filled from raw numbers or
 * copied from a Month model object.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import com.draratro.pmo.pmoa.calendar.model.Month;

import java.io.Serializable;

public class MonthCache implements Serializable {

    private static final long serialVersionUID = 9136694525073879680L;
    public int mYearNumber = -1;
    public int mMonthNumber = -1;
    /**
     * Unlike DayCache, whose count defaults to 0, the month total defaults to -1 until a
     * constructor sets it.
     */
    public int mTotalCountInMonth = -1;

    /**
     * 年月ごとのキャッシュコンストラクタ
     *
     * @param year コンテンツが属する年
     * @param month コンテンツが属する月
     * @param totalCount 総数
     */
    public MonthCache(int year, int month, int totalCount) {
        this.mYearNumber = year;
        this.mMonthNumber = month;
        this.mTotalCountInMonth = totalCount;
    }

    /**
     * コピーコンストラクタ
     *
     * @param monthObject Monthオブジェクト
     */
    public MonthCache(Month monthObject) {
        // monthObject must not be null; getMonthCacheData and getMonthCacheList skip null months
        // before calling this.
        this.mYearNumber = monthObject.getYearNumber();
        this.mMonthNumber = monthObject.getMonthNumber();
        this.mTotalCountInMonth = monthObject.getTotalCountInMonth();
    }
}
