/*
 * Pairs the per-day cache list with a map from a string key to a list of content items; it only
 * holds the references it is given.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.util.ArrayList;
import java.util.HashMap;

public class DayCacheAll {
    public ArrayList<DayCache> dayCacheList;
    public HashMap<String, ArrayList<ContentDto>> dayAllItems;

    public DayCacheAll(ArrayList<DayCache> dayCacheList, HashMap<String, ArrayList<ContentDto>> dayAllItems) {
        this.dayCacheList = dayCacheList;
        this.dayAllItems = dayAllItems;
    }
}
