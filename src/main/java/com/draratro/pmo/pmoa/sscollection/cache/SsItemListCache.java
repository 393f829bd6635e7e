/*
 * Pairs a modified date with a list of content items, each stored as an SsItemCache, so one
 * collection's items serialize as a single object. getItemList turns the snapshots back into new
 * content objects, and null elements are logged and skipped in both directions.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SsItemListCache implements Serializable {

    private static final String TAG = "SsItemListCache";

    private static final long serialVersionUID = 1886627763883462948L;

    public Date mModifiedDate;

    public ArrayList<SsItemCache> mItemCacheList;

    /**
     * The date is stored as the caller's own Date object, not a copy; both arguments must be
     * non-null.
     */
    public SsItemListCache(Date modifiedDate, ArrayList<ContentDto> itemList)
            throws IllegalArgumentException {
        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }
        if (itemList == null) {
            throw new IllegalArgumentException("itemList == null");
        }

        mModifiedDate = modifiedDate;
        mItemCacheList = new ArrayList<SsItemCache>(itemList.size());
        // Items are wrapped in list order; [x, null, y] gives two entries and one error log.
        for (ContentDto item : itemList) {
            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }
            mItemCacheList.add(new SsItemCache(item));
        }
    }

    /**
     * Returns null only when the public list field is null; otherwise a new list of newly built
     * content objects on each call.
     */
    public ArrayList<ContentDto> getItemList() {
        ArrayList<ContentDto> itemList;
        if (mItemCacheList == null) {
            itemList = null;
        } else {
            itemList = new ArrayList<ContentDto>(mItemCacheList.size());
            for (SsItemCache cache : mItemCacheList) {
                if (cache == null) {
                    PmoLog.e(TAG, "cache == null");
                    continue;
                }
                itemList.add(new ContentDto(cache));
            }
        }
        return itemList;
    }
}
