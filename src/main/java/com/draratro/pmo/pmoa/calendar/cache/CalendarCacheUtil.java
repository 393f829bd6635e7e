/*
 * Turns lists of calendar model objects into their serializable cache forms, and turns cached
 * content back into ContentDto objects. Every method throws IllegalArgumentException for a null
 * list, skips null elements and keeps the order of the rest, so a result can be shorter than its
 * input but never longer. getMonthCacheData also gathers each month's digest item into a map keyed
 * by digest id, and wraps the map and the month list in a MonthCacheAll.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.content.ContentDto;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarCacheUtil {

    /**
     * Builds the month list and the digest map in one pass. Example: three months where the second
     * is null and the third has digest id "a" with an item give two MonthCache entries and one map
     * entry under "a".
     */
    public static MonthCacheAll getMonthCacheData(ArrayList<Month> monthObjectList) throws IllegalArgumentException{
        if (monthObjectList == null) {
            throw new IllegalArgumentException("monthObjectList == null");
        }

        ArrayList<MonthCache> monthCacheList = new ArrayList<MonthCache>(monthObjectList.size());
        // Sized to the input, although only months with both a digest id and an item add an entry.
        HashMap<String, ContentDto> monthDigestItemList = new HashMap<String, ContentDto>(monthObjectList.size());

        int count = monthObjectList.size();
        for (int i = 0; i < count; i++) {
            Month monthObject = monthObjectList.get(i);
            if (monthObject == null) {
                continue;
            }
            monthCacheList.add(new MonthCache(monthObject));

            String monthDigestId = monthObject.getMonthDigestId();
            // TextUtils.isEmpty is true for both a null and a zero-length id, so such months add
            // no digest entry; a month whose id is set but whose item is null is also left out of
            // the map.
            if(!TextUtils.isEmpty(monthDigestId)) {
                ContentDto monthDigestItem = monthObject.getMonthDigestItem();
                if(monthDigestItem != null) {
                    // If two months share a digest id, the later one in the list replaces the
                    // earlier entry.
                    monthDigestItemList.put(monthDigestId, monthDigestItem);
                }
            }
        }
        return new MonthCacheAll(monthCacheList, monthDigestItemList);
    }

    /**
     * Same as the list half of getMonthCacheData, without collecting digest items.
     */
    public static ArrayList<MonthCache> getMonthCacheList(ArrayList<Month> monthObjectList) throws IllegalArgumentException{
        if (monthObjectList == null) {
            throw new IllegalArgumentException("monthObjectList == null");
        }

        ArrayList<MonthCache> monthCacheList = new ArrayList<MonthCache>(monthObjectList.size());
        int count = monthObjectList.size();
        for (int i = 0; i < count; i++) {
            Month monthObject = monthObjectList.get(i);
            if (monthObject == null) {
                continue;
            }
            monthCacheList.add(new MonthCache(monthObject));
        }
        return monthCacheList;
    }

    public static ArrayList<DayCache> getDayCacheList(ArrayList<Day> dayObjectList) throws IllegalArgumentException{
        if (dayObjectList == null) {
            throw new IllegalArgumentException("dayObjectList == null");
        }

        ArrayList<DayCache> dayCacheList = new ArrayList<DayCache>(dayObjectList.size());
        int count = dayObjectList.size();
        for (int i = 0; i < count; i++) {
        	Day dayObject = dayObjectList.get(i);
            if (dayObject == null) {
                continue;
            }
            dayCacheList.add(new DayCache(dayObject));
        }
        return dayCacheList;
    }

    public static ArrayList<ContentCache> getContentCacheList(ArrayList<ContentDto> contentObjectList) throws IllegalArgumentException {
        if (contentObjectList == null) {
            throw new IllegalArgumentException("contentList == null");
        }

        ArrayList<ContentCache> contentCacheList = new ArrayList<ContentCache>(contentObjectList.size());
        int count = contentObjectList.size();
        for (int i = 0; i < count; i++) {
            ContentDto contentObject = contentObjectList.get(i);
            if (contentObject == null) {
                continue;
            }
            contentCacheList.add(new ContentCache(contentObject));
        }
        return contentCacheList;
    }

    public static ArrayList<ContentDto> getContentObjectList(ArrayList<ContentCache> contentCacheList) throws IllegalArgumentException {
        if (contentCacheList == null) {
            throw new IllegalArgumentException("contentCacheList == null");
        }

        ArrayList<ContentDto> contentObjectList = new ArrayList<ContentDto>(contentCacheList.size());
        int count = contentCacheList.size();
        for (int i = 0; i < count; i++) {
            ContentCache contentCache = contentCacheList.get(i);
            if (contentCache == null) {
                continue;
            }
            // The reverse of getContentCacheList: each non-null cache becomes a new ContentDto.
            contentObjectList.add(new ContentDto(contentCache));
        }
        return contentObjectList;
    }
}
