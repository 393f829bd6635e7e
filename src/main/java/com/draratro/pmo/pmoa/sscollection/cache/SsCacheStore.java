/*
 * Persists the screen-side collection caches as serialized files under the SSCOLLECTION disk cache
 * directory, through static calls to DiskCacheController. Host and guest collection lists each
 * live in one fixed file at the top of that directory, chosen by collection type. Guest ID tables,
 * participant lists and item lists are stored per collection in three subdirectories, each under a
 * file name derived from the collection ID. Save, restore, has and delete methods for the same
 * kind of data resolve the same path, so a restore finds what a save with the same type or ID
 * wrote.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;

import java.io.Serializable;

class SsCacheStore {

    /**
     * Every path built here is rooted at this directory id: the two collection list files sit
     * directly in it, and the per-collection files sit in the three subdirectories below.
     */
    private static final DiskCacheController.DirId DIR_ID = DiskCacheController.DirId.SSCOLLECTION;

    /**
     * Selected when the collection type is 1; type 2 selects the guest file below.
     */
    private static final String HOST_COLLECTION_LIST_FILE = "host_ss_list.ser";

    private static final String GUEST_COLLECTION_LIST_FILE = "guest_ss_list.ser";

    /**
     * The three subdirectory names keep guest ID tables, participant lists and item lists apart,
     * so one collection ID can produce the same file name in each without the files clashing.
     */
    private static final String GUEST_ID_TABLE_DIR = "guest_id_table";

    private static final String PARTICIPANT_LIST_DIR = "participants";

    private static final String ITEM_LIST_DIR = "items";

    private static final String COLLECTION_DETAIL_FILE_SUFFIX = "_ss_detail.ser";

    /**
     * All three per-collection suffixes are ".ser", so only the subdirectory tells a guest ID
     * table, participant list and item list for one collection apart.
     */
    private static final String GUEST_ID_TABLE_CACHE_FILE_SUFFIX = ".ser";

    private static final String PARTICIPANT_LIST_FILE_SUFFIX = ".ser";

    private static final String ITEM_LIST_FILE_SUFFIX = ".ser";

    /**
     * A null list is rejected before the type is checked, so it throws even when the type is also
     * invalid; an unknown type throws from getCollectionListCacheFileName before anything reaches
     * the disk cache.
     */
    public static void saveCollectionList(int collectionType, SsCollectionListCache collectionList)
            throws IllegalArgumentException, IllegalStateException {
        if (collectionList == null) {
            throw new IllegalArgumentException("hostCollectionList == null");
        }
        String cacheFileName = getCollectionListCacheFileName(collectionType);
        DiskCacheController.saveDataToDiskCache(DIR_ID, cacheFileName, collectionList);
    }

    /**
     * Returns null both when nothing is restored and when the restored object is of another class,
     * so callers must treat null as a cache miss.
     */
    public static SsCollectionListCache restoreCollectionList(int collectionType)
            throws IllegalArgumentException, IllegalStateException {
        String cacheFileName = getCollectionListCacheFileName(collectionType);
        SsCollectionListCache collectionList = null;
        Serializable data = DiskCacheController.restoreDataFromDiskCache(DIR_ID, cacheFileName);
        if ((data != null) && (data instanceof SsCollectionListCache)) {
            collectionList = (SsCollectionListCache) data;
        }
        return collectionList;
    }

    /**
     * Only asks whether the file exists; a true result does not promise a non-null
     * restoreCollectionList, since that also needs the stored object to be an
     * SsCollectionListCache.
     */
    public static boolean hasCollectionList(int collectionType)
            throws IllegalArgumentException, IllegalStateException {
        String cacheFileName = getCollectionListCacheFileName(collectionType);
        return DiskCacheController.hasFileInDiskCache(DIR_ID, cacheFileName);
    }

    /**
     * Maps type 1 to host_ss_list.ser and type 2 to guest_ss_list.ser; any other value, for
     * example 3, throws with the message "illegal collection type: 3".
     */
    private static String getCollectionListCacheFileName(int collectionType)
            throws IllegalArgumentException {
        String cacheFileName = null;
        switch (collectionType) {
            case 1:
                cacheFileName = HOST_COLLECTION_LIST_FILE;
                break;
            case 2:
                cacheFileName = GUEST_COLLECTION_LIST_FILE;
                break;
            default:
                throw new IllegalArgumentException("illegal collection type: " + collectionType);
        }
        return cacheFileName;
    }

    /**
     * The null check on the table comes before the ID check, so a null table with an empty ID
     * reports the table; the same order holds in saveParticipantList and saveItemList.
     */
    public static void saveGuestIdTable(String collectionId, SsGuestIdTableCache guestIdTable)
            throws IllegalArgumentException, IllegalStateException {
        if (guestIdTable == null) {
            throw new IllegalArgumentException("guestIdTable == null");
        }
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getGuestIdTableCacheFileName(collectionId);
        DiskCacheController.saveDataToDiskCache(DIR_ID, GUEST_ID_TABLE_DIR, cacheFileName,
                                                guestIdTable);
    }

    /**
     * The empty-ID check must come first, because getGuestIdTableCacheFileName calls replace on
     * the ID and would fail on null.
     */
    public static SsGuestIdTableCache restoreGuestIdTable(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getGuestIdTableCacheFileName(collectionId);
        SsGuestIdTableCache guestIdTable = null;
        // A missing file and an object of another class both end in a null return, which the
        // caller treats as no cached table.
        Serializable data = DiskCacheController.restoreDataFromDiskCache(
                DIR_ID, GUEST_ID_TABLE_DIR, cacheFileName);
        if ((data != null) && (data instanceof SsGuestIdTableCache)) {
            guestIdTable = (SsGuestIdTableCache) data;
        }
        return guestIdTable;
    }

    public static void deleteGuestIdTable(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getGuestIdTableCacheFileName(collectionId);
        DiskCacheController.deleteFileFromDiskCache(DIR_ID, GUEST_ID_TABLE_DIR, cacheFileName);
    }

    /**
     * Existence check only, with the same ID rule and file name as the save and restore methods.
     */
    public static boolean hasGuestIdTable(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getGuestIdTableCacheFileName(collectionId);
        return DiskCacheController.hasFileInDiskCache(DIR_ID, GUEST_ID_TABLE_DIR, cacheFileName);
    }

    /**
     * Replaces each '-', ':' and '.' with '_' and appends ".ser", so "abc-12:3.x" becomes
     * "abc_12_3_x.ser"; IDs that differ only in those characters resolve to the same file.
     */
    private static String getGuestIdTableCacheFileName(String collectionId) {
        return collectionId.replace('-', '_').replace(':', '_').replace('.', '_')
                + GUEST_ID_TABLE_CACHE_FILE_SUFFIX;
    }

    public static void saveParticipantList(String collectionId,
                                           SsParticipantListCache participantList)
            throws IllegalArgumentException, IllegalStateException {
        if (participantList == null) {
            throw new IllegalArgumentException("participantList == null");
        }
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getParticipantListCacheFileName(collectionId);
        DiskCacheController.saveDataToDiskCache(DIR_ID, PARTICIPANT_LIST_DIR, cacheFileName,
                                                participantList);
    }

    /**
     * Returns null when no file is restored or its object is not an SsParticipantListCache.
     */
    public static SsParticipantListCache restoreParticipantList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getParticipantListCacheFileName(collectionId);
        SsParticipantListCache participantList = null;
        Serializable data = DiskCacheController.restoreDataFromDiskCache(
                DIR_ID, PARTICIPANT_LIST_DIR, cacheFileName);
        if ((data != null) && (data instanceof SsParticipantListCache)) {
            participantList = (SsParticipantListCache) data;
        }
        return participantList;
    }

    /**
     * Removes the participant list of one collection only; the other two subdirectories are left
     * alone.
     */
    public static void deleteParticipantList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getParticipantListCacheFileName(collectionId);
        DiskCacheController.deleteFileFromDiskCache(DIR_ID, PARTICIPANT_LIST_DIR, cacheFileName);
    }

    public static boolean hasParticipantList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getParticipantListCacheFileName(collectionId);
        return DiskCacheController.hasFileInDiskCache(DIR_ID, PARTICIPANT_LIST_DIR, cacheFileName);
    }

    /**
     * Same ID-to-name rule as the guest ID table, so "a-b.c" becomes "a_b_c.ser", here placed
     * under the participants subdirectory.
     */
    private static String getParticipantListCacheFileName(String collectionId) {
        return collectionId.replace('-', '_').replace(':', '_').replace('.', '_')
                + PARTICIPANT_LIST_FILE_SUFFIX;
    }

    public static void saveItemList(String collectionId, SsItemListCache itemList)
            throws IllegalArgumentException, IllegalStateException {
        if (itemList == null) {
            throw new IllegalArgumentException("itemList == null");
        }
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getItemListCacheFileName(collectionId);
        DiskCacheController.saveDataToDiskCache(DIR_ID, ITEM_LIST_DIR, cacheFileName, itemList);
    }

    /**
     * Returns null when no file is restored or its object is not an SsItemListCache.
     */
    public static SsItemListCache restoreItemList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getItemListCacheFileName(collectionId);
        SsItemListCache itemList = null;
        Serializable data = DiskCacheController.restoreDataFromDiskCache(
                DIR_ID, ITEM_LIST_DIR, cacheFileName);
        if ((data != null) && (data instanceof SsItemListCache)) {
            itemList = (SsItemListCache) data;
        }
        return itemList;
    }

    public static void deleteItemList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getItemListCacheFileName(collectionId);
        DiskCacheController.deleteFileFromDiskCache(DIR_ID, ITEM_LIST_DIR, cacheFileName);
    }

    public static boolean hasItemList(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String cacheFileName = getItemListCacheFileName(collectionId);
        return DiskCacheController.hasFileInDiskCache(DIR_ID, ITEM_LIST_DIR, cacheFileName);
    }

    /**
     * Same ID-to-name rule as the other per-collection files, here under the items subdirectory.
     */
    private static String getItemListCacheFileName(String collectionId) {
        return collectionId.replace('-', '_').replace(':', '_').replace('.', '_')
                + ITEM_LIST_FILE_SUFFIX;
    }

    /**
     * Removes the participant list and the item list for one collection; the guest ID table for
     * that ID is removed only through deleteGuestIdTable.
     */
    public static void deleteCollectionCache(String collectionId)
            throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalArgumentException("collectionId == empty");
        }
        String participantList = getParticipantListCacheFileName(collectionId);
        DiskCacheController.deleteFileFromDiskCache(DIR_ID, PARTICIPANT_LIST_DIR,
                                                    participantList);
        String itemList = getItemListCacheFileName(collectionId);
        DiskCacheController.deleteFileFromDiskCache(DIR_ID, ITEM_LIST_DIR, itemList);
    }

    /**
     * Drops the whole participants subdirectory, so participant lists of every collection go at
     * once.
     */
    public static void deleteAllParticipantListCache()
            throws IllegalArgumentException, IllegalStateException {
        DiskCacheController.deleteDirFromDiskCache(DIR_ID, PARTICIPANT_LIST_DIR);
    }

    /**
     * Drops the whole items subdirectory, covering item lists of every collection.
     */
    public static void deleteAllItemListCache()
            throws IllegalArgumentException, IllegalStateException {
        DiskCacheController.deleteDirFromDiskCache(DIR_ID, ITEM_LIST_DIR);
    }

    /**
     * The only method with no argument check; it hands the top directory id, which holds every
     * file this class writes, to clearCacheDir.
     */
    public static void deleteAllCache() throws IllegalStateException {
        DiskCacheController.clearCacheDir(DIR_ID);
    }

    private static String getCollectionDetailCacheFileName(String collectionId) {
        return collectionId.replace('-', '_').replace(':', '_').replace('.', '_')
                + COLLECTION_DETAIL_FILE_SUFFIX;
    }
}
