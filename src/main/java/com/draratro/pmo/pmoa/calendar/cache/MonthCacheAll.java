/*
 * Result of CalendarCacheUtil.getMonthCacheData: the month caches plus each month's digest item
 * keyed by its digest id, kept as the given references.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.util.ArrayList;
import java.util.HashMap;

public class MonthCacheAll {
    public ArrayList<MonthCache> monthCacheList;
    public HashMap<String, ContentDto> monthDigestItems;

    public MonthCacheAll(ArrayList<MonthCache> monthCacheList, HashMap<String, ContentDto> monthDigestItems) {
        this.monthCacheList = monthCacheList;
        this.monthDigestItems = monthDigestItems;
    }
}
