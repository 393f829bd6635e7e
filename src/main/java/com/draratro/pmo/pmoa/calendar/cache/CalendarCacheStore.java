/*
 * Persists calendar cache data as serialized files, with one directory under the calendar
 * disk-cache root for each update-checked date string. The data covers month lists, per-month
 * digest items, per-month day lists, per-day content lists and a table of recorded dates. Public
 * save and restore methods validate their arguments, map an ID to a fixed file name and the date
 * string to a directory name, then delegate reading and writing to DiskCacheController. Most
 * failures are logged and swallowed, so callers get null, false or a partial result instead of an
 * exception. Directory names are also turned back into date strings to find the newest cached
 * date, to prune older directories, and to copy unchanged files from an older date directory into
 * a newer one.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.FileUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Every member is static and no in-memory state is kept between calls. Methods see each other's
 * results only through the files under DIR_ID, so, for example, a restore reads whatever the last
 * save for the same date directory and file name left on disk.
 */
public class CalendarCacheStore {

    /**
     * Root handed to every DiskCacheController call. Each update-checked date gets its own
     * subdirectory below it, and removeAllCache clears this whole root, every date directory
     * included.
     */
    private static final DiskCacheController.DirId DIR_ID = DiskCacheController.DirId.CALENDAR;

    /**
     * 最終更新日付文字列の形式はISO8601を想定. '_'でsplit()した要素数.
     */
    private static final int ISO8601_SPLIT_COUNT = 6;

    /**
     * 最終更新日文字列の書式(ミリ秒まで). ディレクトリ名の長さ判定に使う.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-ddTHH:mm:ss.SSS";
    
    /**
     * 削除せずに残す最終更新日ディレクトリの数.
     */
    private static final int UPDATE_CHECKED_DIR_MAX_COUNT = 3;

    private static final String TAG = "CalendarCacheStore";

    /**
     * 記録日付テーブル.
     */
    private static final String RECORDED_DATE_TABLE_FILE = "recorded_date_table.ser";

    /**
     * 月リスト.
     */
    private static final String MONTH_LIST_FILE = "month_list.ser";

    /**
     * 月アイテムファイルのプレフィックス.
     */
    private static final String MONTH_ITEM_PREFIX = "month_digest_";

    /**
     * 日リストファイルのプレフィックス.
     */
    private static final String DAY_LIST_FILE_PREFIX = "day_list_";

    /**
     * 特定の日の全コンテンツアイテムファイルのプレフィックス.
     */
    private static final String DAY_ITEM_FILE_PREFIX = "day_all_";

    /**
     * 拡張子.
     */
    private static final String EXT = ".ser";
    
    /**
     * Only emptiness is checked here; the exact-length check happens in
     * getUpdateCheckedDateDirName. Public methods reach that check inside their try blocks, so an
     * empty date throws to the caller, while a non-empty date of the wrong length is only logged
     * and the method returns its default null or false.
     */
    private static void verifyUpdateCheckedDate(
            final String updateCheckedDate) throws IllegalArgumentException {
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
    }
    
    private static void verifyMonthCacheAll(
            final MonthCacheAll monthCacheAll) throws IllegalArgumentException {
        if (monthCacheAll == null) {
            throw new IllegalArgumentException("monthCacheAll == null");
        }
    }
    
    private static void verifyMonthCacheList(
            final ArrayList<MonthCache> monthCacheList) throws IllegalArgumentException {
        if (monthCacheList == null) {
            throw new IllegalArgumentException("monthCacheList == null");
        }
    }
    
    private static void verifyMonthDigestId(
            final String monthDigestId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
    }
    
    /**
     * Besides rejecting null, this requires a non-empty mId. restoreMonthCacheAll applies the same
     * mId test when reading items back, so an item saved through saveMonthDigestItem passes that
     * test on restore.
     */
    private static void verifyMonthDigestItem(
            final ContentDto monthDigestItem) throws IllegalArgumentException {
        if (monthDigestItem == null) {
            throw new IllegalArgumentException("monthDigestItem == null");
        }
        if (TextUtils.isEmpty(monthDigestItem.mId)) {
            throw new IllegalArgumentException("monthDigestItem.mId == empty");
        }
    }
    
    private static void verifyDayDigestId(
            final String dayDigestId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(dayDigestId)) {
            throw new IllegalArgumentException("dayDigestId == empty");
        }
    }
    
    private static void verifyDayCacheAll(
            final DayCacheAll dayCacheAll) throws IllegalArgumentException {
        if (dayCacheAll == null) {
            throw new IllegalArgumentException("dayCacheAll == null");
        }
    }
    
    private static void verifyDayCacheList(
            final ArrayList<DayCache> dayCacheList) throws IllegalArgumentException {
        if (dayCacheList == null) {
            throw new IllegalArgumentException("dayCacheList == null");
        }
    }
    
    private static void verifyRecordedDateTable(
            final HashMap<String, Date> recordedDateTable) throws IllegalArgumentException {
        if (recordedDateTable == null) {
            throw new IllegalArgumentException("recordedDateTable == null");
        }
    }
    
    private static void verifyDayAllItems(
            final ArrayList<ContentDto> dayAllItems) throws IllegalArgumentException {
        if (dayAllItems == null) {
            throw new IllegalArgumentException("dayAllItems == null");
        }
    }
    
    /**
     * Shared write path for every save method. The date is converted to its directory name first,
     * so a date whose length differs from ISO8601_FORMAT fails with IllegalArgumentException
     * before DiskCacheController is called.
     */
    private static void saveData(
            final String updateCheckedDate,
            final String cacheFileName,
            final Serializable cacheData)
            throws IllegalArgumentException, IllegalStateException {
        final String updateCheckedDateDirName = getUpdateCheckedDateDirName(updateCheckedDate);
        DiskCacheController.saveDataToDiskCache(DIR_ID, updateCheckedDateDirName,
                cacheFileName, cacheData);
    }
    
    /**
     * Returns whatever DiskCacheController hands back, without checking its type. Each caller
     * tests the result with instanceof and treats null or an unexpected type as absent.
     */
    private static Serializable restoreData(
            final String updateCheckedDate,
            final String cacheFileName)
            throws IllegalArgumentException, IllegalStateException {
        final String updateCheckedDateDirName = getUpdateCheckedDateDirName(updateCheckedDate);
        return DiskCacheController.restoreDataFromDiskCache(DIR_ID, updateCheckedDateDirName,
                cacheFileName);
    }
    
    /**
     * Uses the same directory and file-name mapping as saveData and restoreData, so it answers for
     * exactly the file those two would write or read.
     */
    private static boolean hasFile(
            final String updateCheckedDate,
            final String cacheFileName)
            throws IllegalArgumentException, IllegalStateException {
        final String updateCheckedDateDirName = getUpdateCheckedDateDirName(updateCheckedDate);
        return DiskCacheController.hasFileInDiskCache(DIR_ID, updateCheckedDateDirName,
                cacheFileName);
    }

    /**
     * カレンダー系キャッシュをすべて削除.
     * @throws IOException
     */
    public static void removeAllCache() throws IOException {
        // IOException from clearing the root is not caught here but passed to the caller, unlike
        // the logged-and-swallowed failures of the other public methods.
        PmoLog.v(TAG);
        DiskCacheController.clearCacheDir(DIR_ID);
    }
     
    /**
     * 月リストと日キャッシュをまとめて保存.
     */
    public static void saveCalendarData(
            final String updateCheckedDate,
            final ArrayList<MonthCache> monthCacheList,
            final HashMap<String, DayCache> dayCacheList)
            throws IllegalArgumentException {
        // Despite its name, dayCacheList is a map keyed by day-digest ID. The month list is always
        // written first, and a null or empty map ends the method after that write.
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthCacheList(monthCacheList);

        try {
            final String monthListFileName = getMonthListCacheFileName();
            saveData(updateCheckedDate, monthListFileName, monthCacheList);

            if (dayCacheList == null || dayCacheList.isEmpty()) {
                return;
            }

            // Empty keys and null values are logged and skipped. The try block, however, wraps the
            // whole loop, so an exception from hasFile or saveData ends the loop and any later
            // entries are not written.
            for (final Map.Entry<String, DayCache> entry : dayCacheList.entrySet()) {
                final String dayDigestId = entry.getKey();
                if (TextUtils.isEmpty(dayDigestId)) {
                    PmoLog.e(TAG, "dayDigestId == empty");
                    continue;
                }
                final DayCache dayCache = entry.getValue();
                if (dayCache == null) {
                    PmoLog.e(TAG, "dayCache == null");
                    continue;
                }

                final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
                // Each DayCache is written under the same "day_all_" file name that
                // saveDayAllItems and restoreDayAllItems use for a day's content list, so an
                // existing content list is kept as is.
                if (hasFile(updateCheckedDate, dayAllFileName)) {
                    continue;
                }
                saveData(updateCheckedDate, dayAllFileName, dayCache);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Both parts are optional: a null monthCacheList writes no month-list file, and a null map
     * writes no items. Each map entry is saved inside its own try, so a bad entry is logged and
     * the remaining entries are still written, unlike saveCalendarData where one failure ends its
     * loop.
     */
    public static void saveMonthCacheAll(
            final String updateCheckedDate, final MonthCacheAll monthCacheAll)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthCacheAll(monthCacheAll);

        try {
            /**
             * 月リストを保存.
             */
            if (monthCacheAll.monthCacheList != null) {
                /**
                 * 空リストでもそのまま保存.
                 */
                final String monthListFileName = getMonthListCacheFileName();
                saveData(updateCheckedDate, monthListFileName, monthCacheAll.monthCacheList);
            }

            /**
             * 月アイテムを保存.
             */
            if (monthCacheAll.monthDigestItems != null) {
                for (final Map.Entry<String, ContentDto> entry :
                        monthCacheAll.monthDigestItems.entrySet()) {
                    try {
                        final String monthDigestId = entry.getKey();
                        final ContentDto monthDigestItem = entry.getValue();
                        if (TextUtils.isEmpty(monthDigestId)) {
                            // Thrown only to reach the per-entry catch below, which logs the
                            // problem and continues with the next entry.
                            throw new IllegalStateException("monthDigestId == empty");
                        }
                        if (monthDigestItem == null) {
                            throw new IllegalStateException("monthDigestItem == null");
                        }
                        final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
                        saveData(updateCheckedDate, monthDigestFileName, monthDigestItem);
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Reading is driven by the month list: an item is looked up only for months named in that
     * list, so an item file with no matching list entry is never loaded. The result is (null,
     * null) when no month list restores. Otherwise the map holds only those months whose item file
     * restored as a ContentDto with a non-empty mId.
     */
    public static MonthCacheAll restoreMonthCacheAll(final String updateCheckedDate)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);

        ArrayList<MonthCache> monthCacheList = null;
        HashMap<String, ContentDto> monthDigestItemList = null;
        try {
            /**
             * 月リストキャッシュが無ければnull、有れば復元.
             */
            final String monthListFileName = getMonthListCacheFileName();
            final Serializable object = restoreData(updateCheckedDate, monthListFileName);
            // The cast is unchecked, so element types are not verified here. An element of another
            // type would raise ClassCastException when the loop below reads it, and since that
            // happens outside the inner try, the outer catch would end the loop.
            if ((object != null) && (object instanceof ArrayList)) {
                monthCacheList = (ArrayList<MonthCache>) object;
            }

            if (monthCacheList == null) {
                return new MonthCacheAll(monthCacheList, monthDigestItemList);
            }

            // Sized to the number of months, since at most one item is put per month.
            monthDigestItemList = new HashMap<String, ContentDto>(monthCacheList.size());

            /**
             * 月リストの各アイテムに紐づく月アイテムを復元.
             */
            for (final MonthCache monthCache : monthCacheList) {
                try {
                    if (monthCache == null) {
                        throw new IllegalStateException("monthCache == null");
                    }

                    // The key is rebuilt from the cached year and month numbers, not read from a
                    // stored field. The item file is therefore found only if this ID equals the
                    // monthDigestId the item was saved under.
                    final String monthDigestId =
                            CalendarUtil.createMonthDigestId(monthCache.mYearNumber, monthCache.mMonthNumber);
                    if (TextUtils.isEmpty(monthDigestId)) {
                        throw new IllegalStateException("monthDigestId == empty");
                    }

                    /**
                     * 無ければ例外、有れば復元.
                     */
                    final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
                    final Serializable object1 = restoreData(updateCheckedDate, monthDigestFileName);
                    if ((object1 == null) || !(object1 instanceof ContentDto)) {
                        throw new IllegalStateException("invalid serializable");
                    }
                    final ContentDto content = (ContentDto) object1;
                    if ((content == null) || TextUtils.isEmpty(content.mId)) {
                        throw new IllegalStateException("content == null");
                    }

                    // Keyed by the rebuilt ID, so two MonthCache entries with the same year and
                    // month share one key, and the later restore replaces the earlier one.
                    monthDigestItemList.put(monthDigestId, content);
                } catch (Exception e) {
                    /**
                     * 復元できなかった月アイテムはマップに含めない.
                     */
                    PmoLog.e(TAG, "Exception: " + e);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // Also reached after an outer exception. In that case the result holds whatever was
        // assigned before the failure, for example a restored list together with a map filled only
        // for the months processed so far.
        return new MonthCacheAll(monthCacheList, monthDigestItemList);
    }

    /**
     * 月リストを保存.
     */
    public static void saveMonthList(
            final String updateCheckedDate, final ArrayList<MonthCache> monthCacheList)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthCacheList(monthCacheList);

        try {
            final String monthListFileName = getMonthListCacheFileName();
            // An empty list passes verification and is written just like a non-empty one.
            saveData(updateCheckedDate, monthListFileName, monthCacheList);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 月リストを復元.
     */
    public static ArrayList<MonthCache> restoreMonthList(final String updateCheckedDate)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);

        ArrayList<MonthCache> monthCacheList = null;
        try {
            final String monthListFileName = getMonthListCacheFileName();
            final Serializable object = restoreData(updateCheckedDate, monthListFileName);
            if ((object != null) && (object instanceof ArrayList)) {
                monthCacheList = (ArrayList<MonthCache>) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return monthCacheList;
    }

    /**
     * 該当月アイテムキャッシュが既に存在するか.
     */
    public static boolean hasMonthDigestItem(final String updateCheckedDate, final String monthDigestId)
            throws IllegalArgumentException {
        // Only the file's presence is tested; its contents are not read. A true result therefore
        // does not guarantee that restoreMonthDigestItem returns a non-null item.
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);

        try {
            final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
            return hasFile(updateCheckedDate, monthDigestFileName);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return false;
    }
    
    /**
     * 月アイテムを保存.
     */
    public static void saveMonthDigestItem(final String updateCheckedDate,
            final String monthDigestId, final ContentDto monthDigestItem)
                    throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        verifyMonthDigestItem(monthDigestItem);

        try {
            final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
            // The file name comes from monthDigestId, not from monthDigestItem.mId.
            // restoreMonthCacheAll finds this file only if that ID equals the one CalendarUtil
            // builds from the month's year and month numbers.
            saveData(updateCheckedDate, monthDigestFileName, monthDigestItem);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 月アイテムを復元.
     */
    public static ContentDto restoreMonthDigestItem(final String updateCheckedDate,
            final String monthDigestId) throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        
        ContentDto monthDigestItem = null;
        try {
            final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
            // The result stays null when the file yields nothing or yields a non-ContentDto.
            // Unlike restoreMonthCacheAll, this method does not check mId.
            final Serializable object = restoreData(updateCheckedDate, monthDigestFileName);
            if ((object != null) && (object instanceof ContentDto)) {
                monthDigestItem = (ContentDto) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        
        return monthDigestItem;
    }

    /**
     * 該当月の日リストが既に存在するか.
     */
    public static boolean hasDayList(final String updateCheckedDate, final String monthDigestId)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        
        try {
            // A month's day list is keyed by the same monthDigestId as its month item, and the two
            // differ only in file-name prefix.
            final String dayListFileName = getDayListCacheFileName(monthDigestId);
            return hasFile(updateCheckedDate, dayListFileName);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return false;
    }

    /**
     * 該当日全アイテムリストが既に存在するか.
     */
    public static boolean hasDayAllItems(final String updateCheckedDate, final String dayDigestId)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " dayDigestId: " + dayDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyDayDigestId(dayDigestId);

        try {
            // The day_all_ name is shared by content lists and by the DayCache objects
            // saveCalendarData writes, so a true result does not say which of the two is stored.
            final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
            return hasFile(updateCheckedDate, dayAllFileName);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return false;
    }

    /**
     * Works like saveMonthCacheAll, scoped to one month: a null dayCacheList writes no day-list
     * file, a null map writes no content lists, and each entry has its own try. No hasFile check
     * is made before writing, so saveData is called for every valid entry, unlike
     * saveCalendarData.
     */
    public static void saveDayCacheAll(
            final String updateCheckedDate, final String monthDigestId, final DayCacheAll dayCacheAll)
                    throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        verifyDayCacheAll(dayCacheAll);

        try {
            /**
             * 日リストを保存.
             */
            if (dayCacheAll.dayCacheList != null) {
                /**
                 * 空リストでもそのまま保存.
                 */
                final String dayListFileName = getDayListCacheFileName(monthDigestId);
                saveData(updateCheckedDate, dayListFileName, dayCacheAll.dayCacheList);
            }

            /**
             * 全アイテムを保存.
             */
            if (dayCacheAll.dayAllItems != null) {
                for (final Map.Entry<String, ArrayList<ContentDto>> entry :
                        dayCacheAll.dayAllItems.entrySet()) {
                    try {
                        final String dayDigestId = entry.getKey();
                        final ArrayList<ContentDto> dayAllItems = entry.getValue();
                        if (TextUtils.isEmpty(dayDigestId)) {
                            throw new IllegalStateException("dayDigestId == empty");
                        }
                        if (dayAllItems == null) {
                            // Only null is rejected here; an empty list is saved as is.
                            throw new IllegalStateException("dayAllItems == empty");
                        }
                        final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
                        saveData(updateCheckedDate, dayAllFileName, dayAllItems);
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns (null, null) when no day list restores. Otherwise the map gets an entry only for
     * days whose day_all_ file restored as an ArrayList; days with no file are simply absent.
     */
    public static DayCacheAll restoreDayCacheAll(final String updateCheckedDate,
            final String monthDigestId) throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);

        ArrayList<DayCache> dayCacheList = null;
        HashMap<String, ArrayList<ContentDto>> dayAllItemList = null;
        try {
            /**
             * 日リストキャッシュが無ければnull、有れば復元.
             */
            final String dayListFileName = getDayListCacheFileName(monthDigestId);
            final Serializable object = restoreData(updateCheckedDate, dayListFileName);
            if ((object != null) && (object instanceof ArrayList)) {
                dayCacheList = (ArrayList<DayCache>) object;
            }
            
            if (dayCacheList == null) {
                return new DayCacheAll(dayCacheList, dayAllItemList);
            }

            dayAllItemList = new HashMap<String, ArrayList<ContentDto>>(dayCacheList.size());
 
            /**
             * 日リストの各アイテムに紐づく全アイテムを復元.
             */
            for (final DayCache dayCache : dayCacheList) {
                try {
                    if (dayCache == null) {
                        throw new IllegalStateException("dayCache == null");
                    }

                    // The key is rebuilt from the cached year, month and date numbers. It must
                    // equal the dayDigestId used at save time for the file to be found.
                    final String dayDigestId =
                            CalendarUtil.createDayDigestId(dayCache.mYearNumber, dayCache.mMonthNumber,
                                    dayCache.mDateNumber);
                    if (TextUtils.isEmpty(dayDigestId)) {
                        throw new IllegalStateException("dayDigestId == null");
                    }

                    /**
                     * 無ければ飛ばし、有れば復元.
                     */
                    final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
                    // A missing file or one of another type is skipped without logging, whereas
                    // restoreMonthCacheAll logs each month item it cannot restore.
                    final Serializable object1 = restoreData(updateCheckedDate, dayAllFileName);
                    if ((object1 != null) && (object1 instanceof ArrayList)) {
                        // The element type is unchecked; the list is stored in the map as read.
                        ArrayList<ContentDto> dayAllItems = (ArrayList<ContentDto>) object1;
                        dayAllItemList.put(dayDigestId, dayAllItems);
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return new DayCacheAll(dayCacheList, dayAllItemList);
    }

    /**
     * 日リストを保存する.
     */
    public static void saveDayList(final String updateCheckedDate, final String monthDigestId,
            final ArrayList<DayCache> dayCacheList) throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        verifyDayCacheList(dayCacheList);
        
        try {
            final String dayListFileName = getDayListCacheFileName(monthDigestId);
            // Writes the list even when it is empty, under the day_list_ name for this month.
            saveData(updateCheckedDate, dayListFileName, dayCacheList);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 日リストを復元する.
     */
    public static ArrayList<DayCache> restoreDayList(final String updateCheckedDate,
            final String monthDigestId) throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " monthDigestId: " + monthDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyMonthDigestId(monthDigestId);
        
        ArrayList<DayCache> dayCacheList = null;
        try {
            final String dayListFileName = getDayListCacheFileName(monthDigestId);
            final Serializable object = restoreData(updateCheckedDate, dayListFileName);
            if ((object != null) && (object instanceof ArrayList)) {
                dayCacheList = (ArrayList<DayCache>) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return dayCacheList;
    }

    /**
     * 該当日の全アイテムリストを保存.
     */
    public static void saveDayAllItems(
            final String updateCheckedDate,
            final String dayDigestId,
            final ArrayList<ContentDto> dayAllItems)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " dayDigestId: " + dayDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyDayDigestId(dayDigestId);
        verifyDayAllItems(dayAllItems);
        
        try {
            final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
            // The same file name is used by saveDayCacheAll and saveCalendarData, so whichever of
            // these writes last determines what restoreDayAllItems later reads.
            saveData(updateCheckedDate, dayAllFileName, dayAllItems);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 該当日の全アイテムリストを復元.
     */
    public static ArrayList<ContentDto> restoreDayAllItems(
            final String updateCheckedDate,
            final String dayDigestId) throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate + " dayDigestId: " + dayDigestId);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyDayDigestId(dayDigestId);
        
        ArrayList<ContentDto> dayAllItems = null;
        try {
            final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
            final Serializable object = restoreData(updateCheckedDate, dayAllFileName);
            if ((object != null) && (object instanceof ArrayList)) {
                // Neither the element type nor emptiness is checked; any ArrayList in the file is
                // returned.
                dayAllItems = (ArrayList<ContentDto>) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return dayAllItems;
    }

    /**
     * 記録日付テーブルを保存.
     */
    public static void saveRecordedDateTable(
            final String updateCheckedDate,
            final HashMap<String, Date> recordedDateTable)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);
        verifyRecordedDateTable(recordedDateTable);

        try {
            final String recordedDateTableFileName = getRecordedDateTableFileName();
            /**
             * コピーを作ってから保存.
             */
            final HashMap<String, Date> cacheRecordedDateTable = new HashMap<String, Date>(recordedDateTable);
            // The saved object is a shallow copy: a separate HashMap holding the same keys and the
            // same Date objects. As a result, the caller's own map instance is never passed to the
            // disk cache.
            saveData(updateCheckedDate, recordedDateTableFileName, cacheRecordedDateTable);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 記録日付テーブルを復元.
     */
    public static HashMap<String, Date> restoreRecordedDateTable(final String updateCheckedDate)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "updateCheckedDate: " + updateCheckedDate);
        verifyUpdateCheckedDate(updateCheckedDate);
        
        HashMap<String, Date> recordedDateTable = null;
        try {
            final String recordedDateTableFileName = getRecordedDateTableFileName();
            final Serializable object = restoreData(updateCheckedDate, recordedDateTableFileName);
            // Key and value types are not verified; any HashMap read from the file is returned as
            // is.
            if ((object != null) && (object instanceof HashMap)) {
                recordedDateTable = (HashMap<String, Date>) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return recordedDateTable;
    }

    /**
     * 指定された最終更新日キャッシュディレクトリをリネーム.
     */
    public static boolean renameUpdateCheckedDir(
            final String oldCheckedDate, final String newCheckedDate) throws IllegalArgumentException {
        PmoLog.v(TAG, "oldCheckedDate: " + oldCheckedDate + " newCheckedDate: " + newCheckedDate);
        verifyUpdateCheckedDate(oldCheckedDate);
        verifyUpdateCheckedDate(newCheckedDate);

        boolean result = false;
        try {
            final String oldUpdateCheckedDateDirName = getUpdateCheckedDateDirName(oldCheckedDate);
            final String newUpdateCheckedDateDirName = getUpdateCheckedDateDirName(newCheckedDate);
            // The result is false when either date fails the directory-name conversion, since that
            // failure is caught above; otherwise it is whatever DiskCacheController reports for
            // the rename.
            result = DiskCacheController.renameCacheDir(
                    DIR_ID, oldUpdateCheckedDateDirName, newUpdateCheckedDateDirName);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * 最終更新日キャッシュを移行する.
     *
     * 旧最終更新日ディレクトリから新最終更新日ディレクトリへキャッシュファイルをコピーする.
     * 記録日付テーブル、月リスト、更新された月・日のファイルはコピーしない.
     */
    public static boolean migrateLastUpdateCheckedCache(
            final String oldCheckedDate,
            final String newCheckedDate,
            final HashSet<String> updatedMonthDigestIds,
            final HashSet<String> updatedDayDigestIds) throws IllegalArgumentException {

        PmoLog.v(TAG, "oldCheckedDate: " + oldCheckedDate + " newCheckedDate: " + newCheckedDate);
        verifyUpdateCheckedDate(oldCheckedDate);
        verifyUpdateCheckedDate(newCheckedDate);

        boolean result = false;
        try {
            // Built before copying, this set lists the files copyCacheFiles should leave out. For
            // example, updated month IDs {"a-b"} and updated day IDs {"a-b-c"} yield
            // recorded_date_table.ser, month_list.ser, month_digest_a_b.ser, day_list_a_b.ser and
            // day_all_a_b_c.ser.
            final HashSet<String> ignoreFileNames = new HashSet<String>();

            final String recordedDateTableFileName = getRecordedDateTableFileName();
            ignoreFileNames.add(recordedDateTableFileName);

            // Because the month list is never copied, the new directory is counted by
            // listUpdateCheckedDateStrings only once a month list has been saved into it.
            final String monthListFileName = getMonthListCacheFileName();
            ignoreFileNames.add(monthListFileName);

            // A null ID set raises NullPointerException here; the catch below logs it, and the
            // method returns false without copying.
            for (final String monthDigestId : updatedMonthDigestIds) {
                final String monthDigestFileName = getMonthDigestCacheFileName(monthDigestId);
                ignoreFileNames.add(monthDigestFileName);

                final String dayListFileName = getDayListCacheFileName(monthDigestId);
                ignoreFileNames.add(dayListFileName);
            }

            for (final String dayDigestId : updatedDayDigestIds) {
                final String dayAllFileName = getDayAllCacheFileName(dayDigestId);
                ignoreFileNames.add(dayAllFileName);
            }

            final String oldUpdateCheckedDateDirName = getUpdateCheckedDateDirName(oldCheckedDate);
            final String newUpdateCheckedDateDirName = getUpdateCheckedDateDirName(newCheckedDate);
            result = DiskCacheController.copyCacheFiles(
                    DIR_ID, oldUpdateCheckedDateDirName, newUpdateCheckedDateDirName, ignoreFileNames);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * 最終更新日ディレクトリの最終更新日文字列を新しい順に返す.
     * キャッシュディレクトリが読めなければnull.
     */
    public static ArrayList<String> listUpdateCheckedDateStrings() throws IllegalStateException {

        // Exceptions from getCacheDir are not caught here, nor in deleteOldUpdateCheckedDateDirs,
        // getUpdateCheckedDate or hasCalendarCache, so they reach whoever called those methods.
        final File rootDir = DiskCacheController.getCacheDir(DIR_ID);

        final File[] files = rootDir.listFiles();
        if (files == null) {
            return null;
        }

        final ArrayList<String> lastUpdatedList = new ArrayList<String>(files.length);

        for (final File file : files) {
            // Plain files in the root are ignored; only subdirectories are treated as date
            // directories.
            if (!file.isDirectory()) {
                continue;
            }

            final File updateCheckedDir = file;

            /**
             * MONTH_LIST_FILEが無いディレクトリは壊れているとみなして削除する.
             */
            final File monthListFile = new File(updateCheckedDir, getMonthListCacheFileName());
            if (!monthListFile.isFile()) {
                // The return value of delete is not checked, so the directory is skipped whether
                // or not it was removed.
                updateCheckedDir.delete();
                continue;
            }

            try {

                /**
                 * 最終更新日文字列を復元.
                 */
                final String lastUpdated = getUpdateCheckedDate(file.getName());
                lastUpdatedList.add(lastUpdated);

                PmoLog.v(TAG, "UpdateCheckedDir: " + lastUpdated);

            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }

        // All kept strings share one fixed-width layout, so ascending string order is oldest
        // first. Reversing the list puts the newest date at index 0, which getUpdateCheckedDate
        // returns.
        Collections.sort(lastUpdatedList);
        Collections.reverse(lastUpdatedList);

        return lastUpdatedList;
    }
    
    /**
     * 古い最終更新日キャッシュディレクトリを削除する.
     *
     * 新しい方から UPDATE_CHECKED_DIR_MAX_COUNT 件を残し、残りをすべて丸ごと削除.
     */
    public static void deleteOldUpdateCheckedDateDirs() {
        // With fewer than three dates nothing is deleted; with exactly three, the removal loop
        // empties the list. For five dates held newest first as [e, d, c, b, a], the loop drops e,
        // d and c, and then b and a are deleted.
        final ArrayList<String> updateCheckedDateStrings = listUpdateCheckedDateStrings();
        if ((updateCheckedDateStrings == null) ||
            (updateCheckedDateStrings.size() < UPDATE_CHECKED_DIR_MAX_COUNT)) {
            return;
        }
        
        /**
         * 1. 最新の UPDATE_CHECKED_DIR_MAX_COUNT 件を削除対象から外す.
         */
        final int count = UPDATE_CHECKED_DIR_MAX_COUNT;
        for (int i = 0; i < count; i++) {
            // Removing index 0 three times drops the three newest dates, because the list is
            // sorted newest first.
            updateCheckedDateStrings.remove(0);
        }
        
        /**
         * 2. 残りのディレクトリを丸ごと削除する.
         */
        final int countTmp = updateCheckedDateStrings.size();
        for (int i = 0; i < countTmp; i++) {
            // Holds a date string rather than a directory name; getUpdateCheckedDateDir converts
            // it. Because the string was rebuilt from a 23-character name, it passes that method's
            // length check.
            final String updateCheckedDirName = updateCheckedDateStrings.get(i);
            if (TextUtils.isEmpty(updateCheckedDirName)) {
                PmoLog.e(TAG, "updateCheckedDirName == empty");
                continue;
            }
            
            try {
                final File updateCheckedDir = getUpdateCheckedDateDir(updateCheckedDirName);
                // A failure for one directory is logged and the loop continues with the remaining
                // ones; only IllegalStateException and IOException are caught here.
                FileUtil.deleteDirectory(updateCheckedDir);
            } catch (IllegalStateException e) {
                PmoLog.e(TAG, e);
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * 現状保持しているキャッシュのなかで最終更新日がもっとも新しいものを取得する.
     * キャッシュが無ければnullが返る.
     * 
     * @return 最終更新日文字列, ISO8601形式.
     * @throws IllegalStateException
     */
    public static String getUpdateCheckedDate() throws IllegalStateException {
        final ArrayList<String> lastUpdatedList = listUpdateCheckedDateStrings();
        if ((lastUpdatedList == null) || lastUpdatedList.isEmpty()) {
            return null;
        }

        /**
         * 最新のものを返す.
         */
        return lastUpdatedList.get(0);
    }
    
    /**
     * カレンダー系キャッシュの有無.
     */
    public static boolean hasCalendarCache() {
        // True only when at least one date directory both holds a month list and has a name that
        // converts back to a date string.
        String lastCheckedDate = getUpdateCheckedDate();
        return !TextUtils.isEmpty(lastCheckedDate);
    }

    private static String getRecordedDateTableFileName() {
        return RECORDED_DATE_TABLE_FILE;
    }

    /**
     * This file also marks a date directory as valid: listUpdateCheckedDateStrings counts only
     * directories that contain it, and passes any directory without it to File.delete.
     */
    private static String getMonthListCacheFileName() {
        return MONTH_LIST_FILE;
    }

    /**
     * Only '-' is replaced; any other character in the ID passes into the file name unchanged. For
     * example, "a-b" becomes "month_digest_a_b.ser".
     */
    private static String getMonthDigestCacheFileName(final String monthDigestId) {
        return MONTH_ITEM_PREFIX + monthDigestId.replace('-', '_') + EXT;
    }

    /**
     * The same ID "a-b" yields "day_list_a_b.ser", so a month's item and its day list live side by
     * side in one date directory.
     */
    private static String getDayListCacheFileName(final String monthDigestId) {
        return DAY_LIST_FILE_PREFIX + monthDigestId.replace('-', '_') + EXT;
    }

    /**
     * A day ID "a-b-c" yields "day_all_a_b_c.ser".
     */
    private static String getDayAllCacheFileName(final String dayDigestId) {
        return DAY_ITEM_FILE_PREFIX + dayDigestId.replace('-', '_') + EXT;
    }

    private static File getUpdateCheckedDateDir(final String updateCheckedDate)
            throws IllegalStateException, IOException {
        final File rootDir = DiskCacheController.getCacheDir(DIR_ID);
        // Only builds the path; nothing here checks that the directory exists.
        final File updateCheckedDateDir = new File(rootDir, getUpdateCheckedDateDirName(updateCheckedDate));
        return updateCheckedDateDir;
    }

    /**
     * 最終更新日文字列(ISO8601形式)の'-', ':', '.'を'_'に置き換えてディレクトリ名にする.
     */
    private static String getUpdateCheckedDateDirName(final String updateCheckedDate)
            throws IllegalArgumentException {
        verifyUpdateCheckedDate(updateCheckedDate);
        // Exactly 23 characters are required, the length of ISO8601_FORMAT. A string without
        // milliseconds (19 characters) or with a zone suffix is therefore rejected.
        if (updateCheckedDate.length() != ISO8601_FORMAT.length()) {
            throw new IllegalArgumentException("updateCheckedDate: " + updateCheckedDate);
        }

        // Each replacement maps one character to one character, so the directory name keeps the
        // 23-character length that getUpdateCheckedDate requires when it reads the name back.
        return updateCheckedDate.replace('-', '_').replace(':', '_').replace('.', '_');
    }

    /**
     * ディレクトリ名から最終更新日文字列(ISO8601形式)を復元する.
     */
    private static String getUpdateCheckedDate(final String updateCheckedDateDirName)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(updateCheckedDateDirName)) {
            throw new IllegalArgumentException("updateCheckedDateDirName == empty");
        }
        if (updateCheckedDateDirName.length() != ISO8601_FORMAT.length()) {
            throw new IllegalArgumentException("updateCheckedDateDirName: " + updateCheckedDateDirName);
        }

        // With a trailing limit of 0, empty strings at the end are dropped. A well-formed name
        // splits into year, month, the day joined by T to the hour, minute, second and
        // milliseconds; any extra or missing '_' changes the count and is rejected.
        final String[] element = updateCheckedDateDirName.split("_", 0);
        if ((element == null) || (element.length != ISO8601_SPLIT_COUNT)) {
            throw new IllegalArgumentException("updateCheckedDateDirName: " + updateCheckedDateDirName);
        }

        final StringBuilder updateCheckedDate = new StringBuilder();
        updateCheckedDate.append(element[0]).append('-');
        updateCheckedDate.append(element[1]).append('-');
        // element[2] already holds both the day and the hour joined by T, so the next separator
        // restored is ':'.
        updateCheckedDate.append(element[2]).append(':');
        updateCheckedDate.append(element[3]).append(':');
        updateCheckedDate.append(element[4]).append('.');
        updateCheckedDate.append(element[5]);

        return updateCheckedDate.toString();
    }
}
