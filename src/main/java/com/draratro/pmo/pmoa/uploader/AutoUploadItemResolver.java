/*
 * Keeps a per-user database of media items that auto upload should skip, and drives enumeration of
 * local items. setPmoUserId must succeed first, because every add and query method checks
 * mIgnoreDbHelper and otherwise returns false. Each add method turns a batch of inputs (upload
 * results, server updates, shared file paths or deleted hashes) into ignore DTOs through its own
 * static converter, drops entries that fail or map to null, and writes the rest in one
 * addIgnoreDbRecord call. Enumeration start, stop and progress all go to one
 * AutoUploadLocalItemLoader. Every public method is synchronized on the instance, so replacing the
 * helper and calling the loader never interleave.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;

import java.io.File;
import java.util.ArrayList;

public class AutoUploadItemResolver {
    private static final String TAG = "AutoUploadItemResolver";

    private Context mContext;

    /**
     * One loader is created with the resolver and reused for every run; a forced start stops the
     * current run on this same object before starting it again.
     */
    private AutoUploadLocalItemLoader mLocalItemLoader = new AutoUploadLocalItemLoader();
    /**
     * Handed to the loader on each start, so every run reports to the same listener.
     */
    private AutoUploadLocalItemLoader.LoadItemListener mListener;

    /**
     * Null until setPmoUserId succeeds. It is closed and replaced for each new user id, and set
     * back to null when an empty id is given.
     */
    private AutoUploadIgnoreDbHelper mIgnoreDbHelper;

    public AutoUploadItemResolver(Context context, AutoUploadLocalItemLoader.LoadItemListener listener) {
        mContext = context;
        mListener = listener;
    }

    public synchronized boolean setPmoUserId(String pmoUserId) {
        boolean result = false;
        try {
            // An empty id first closes any open helper and then throws. After that, add calls
            // return false and ignore queries return false until a valid id is set.
            if (TextUtils.isEmpty(pmoUserId)) {
                if (mIgnoreDbHelper != null) {
                    mIgnoreDbHelper.close();
                    mIgnoreDbHelper = null;
                }
                throw new IllegalArgumentException("userId == empty");
            }
            // A second call without clearing the helper is logged as an error, but it still closes
            // the old database before opening the new user's file.
            if (mIgnoreDbHelper != null) {
                PmoLog.e(TAG, "mIgnoreDbHelper != null");
                mIgnoreDbHelper.close();
                mIgnoreDbHelper = null;
            }
            // Each user gets a separate database file; for example, user id "u123" opens
            // "u123.db".
            String filename = pmoUserId + ".db";
            mIgnoreDbHelper = new AutoUploadIgnoreDbHelper(mContext, filename);
            // Opening the writable database here makes creation problems show up now and return
            // false. The handle is closed at once and only the helper object is kept.
            SQLiteDatabase db = mIgnoreDbHelper.getWritableDatabase();
            if (db != null) {
                db.close();
            }
            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return result;
    }

    public synchronized boolean isRunningEnumLocalItem() {
        return mLocalItemLoader.isLoading();
    }

    /**
     * Returns true both when a run is already going and when a new one starts. With isForce the
     * running enumeration is stopped and restarted from the stored settings.
     */
    public synchronized boolean postStartEnumLocalItem(boolean isForce, String pmoUserId) {
        if (isRunningEnumLocalItem()) {
            if (!isForce) {
                PmoLog.d(TAG, "already started.");
                return true;
            } else {
                mLocalItemLoader.stopLoadingItems();
            }
        }

        // Both values stay null when AppSettingStore gives no instance for this user, and they are
        // passed on as null.
        Long lastAddedDate = null;
        Integer lastSumCount = null;
        AppSettingStore appSettingStore = AppSettingStore.getInstance(mContext, pmoUserId);
        if (appSettingStore != null) {
            lastAddedDate = appSettingStore.getLastItemAdeedDateInDevice();
            lastSumCount = appSettingStore.getLastItemCountInDevice();
        }

        mLocalItemLoader.startLoadingItems(lastAddedDate, lastSumCount, mContext, mListener);
        return true;
    }

    public synchronized void postStopEnumLocalItem() {
        mLocalItemLoader.stopLoadingItems();
    }

    /**
     * Returns false when there is no helper or the list is null or empty. A single item that
     * throws is logged and skipped without failing the batch, so true can come back even when
     * nothing was written. Errors are caught as well as exceptions.
     */
    public synchronized boolean addIgnoreItemsByUploadedItemState(ArrayList<UploadServiceItem> uploadItems) {
        boolean result = false;
        try {
            if (mIgnoreDbHelper == null) {
                throw new IllegalStateException("mIgnoreDbHelper == null");
            }
            if (uploadItems == null || uploadItems.isEmpty()) {
                throw new IllegalStateException("uploadItemList == empty");
            }

            ArrayList<AutoUploadIgnoreItemDto> dtoList = new ArrayList<AutoUploadIgnoreItemDto>();
            for (UploadServiceItem item : uploadItems) {
                try {
                    AutoUploadIgnoreItemDto dto = getIgnoreItemDtoByUploadState(item);
                    if (dto != null) {
                        dtoList.add(dto);
                    }

                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            // Skips the database write when nothing mapped, for example when every item is WAITING
            // or UPLOADING.
            if (!dtoList.isEmpty()) {
                mIgnoreDbHelper.addIgnoreDbRecord(dtoList);
            }
            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error err) {
            PmoLog.e(TAG, err);
        }
        return result;
    }

    /**
     * Same batch pattern for items reported by the server; deleted entries map to null and are
     * left out.
     */
    public synchronized boolean addIgnoreItemsByUpdatedList(ArrayList<UpdatedItem> updatedItemList) {
        boolean result = false;
        try {
            if (mIgnoreDbHelper == null) {
                throw new IllegalStateException("mIgnoreDbHelper == null");
            }
            if (updatedItemList == null || updatedItemList.isEmpty()) {
                throw new IllegalStateException("updatedItemList == empty");
            }

            ArrayList<AutoUploadIgnoreItemDto> dtoList = new ArrayList<AutoUploadIgnoreItemDto>();
            for (UpdatedItem item : updatedItemList) {
                try {
                    AutoUploadIgnoreItemDto dto = getIgnoreItemDtoByUpdatedItemList(item);
                    if (dto != null) {
                        dtoList.add(dto);
                    }

                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (!dtoList.isEmpty()) {
                mIgnoreDbHelper.addIgnoreDbRecord(dtoList);
            }
            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error err) {
            PmoLog.e(TAG, err);
        }
        return result;
    }

    /**
     * Same batch pattern for shared file paths. Each file is hashed here, so a missing file only
     * drops that one path.
     */
    public synchronized boolean addIgnoreItemsBySharer(ArrayList<String> filePathList) {
        boolean result = false;
        try {
            if (mIgnoreDbHelper == null) {
                throw new IllegalStateException("mIgnoreDbHelper == null");
            }
            if (filePathList == null || filePathList.isEmpty()) {
                throw new IllegalStateException("filePathList == empty");
            }

            ArrayList<AutoUploadIgnoreItemDto> dtoList = new ArrayList<AutoUploadIgnoreItemDto>();
            for (String path : filePathList) {
                try {
                    AutoUploadIgnoreItemDto dto = getIgnoreItemDtoBySharer(path);
                    if (dto != null) {
                        dtoList.add(dto);
                    }

                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (!dtoList.isEmpty()) {
                mIgnoreDbHelper.addIgnoreDbRecord(dtoList);
            }
            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error err) {
            PmoLog.e(TAG, err);
        }
        return result;
    }

    /**
     * Same batch pattern for hashes of deleted items, each recorded with reason DELETED.
     */
    public synchronized boolean addIgnoreItemsByDeletedItems(ArrayList<String> deletedHashList) {
        boolean result = false;
        try {
            if (mIgnoreDbHelper == null) {
                throw new IllegalStateException("mIgnoreDbHelper == null");
            }
            if (deletedHashList == null || deletedHashList.isEmpty()) {
                throw new IllegalStateException("hashList == empty");
            }

            ArrayList<AutoUploadIgnoreItemDto> dtoList = new ArrayList<AutoUploadIgnoreItemDto>();
            for (String hash : deletedHashList) {
                try {
                    AutoUploadIgnoreItemDto dto = getIgnoreItemDtoByDeletedItems(hash);
                    if (dto != null) {
                        dtoList.add(dto);
                    }

                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (!dtoList.isEmpty()) {
                mIgnoreDbHelper.addIgnoreDbRecord(dtoList);
            }
            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error err) {
            PmoLog.e(TAG, err);
        }
        return result;
    }

    /**
     * Without a helper this logs and returns false, so before setPmoUserId every item looks not
     * ignored.
     */
    public synchronized boolean isIgnoreItemByHash(final String hash, final String hashVer) {
        boolean isIgnore = false;
        if (mIgnoreDbHelper == null) {
            PmoLog.e(TAG, "mIgnoreDbHelper == null");
        } else {
            isIgnore = mIgnoreDbHelper.hasHashInIgnoreDb(hash, hashVer);
        }
        return isIgnore;
    }

    /**
     * Looks up by server item id instead of by hash; it returns false when no helper is set.
     */
    public synchronized boolean isIgnoreItemByPmoID(final String pmoItemId) {
        boolean isIgnore = false;
        if (mIgnoreDbHelper == null) {
            PmoLog.e(TAG, "mIgnoreDbHelper == null");
        } else {
            isIgnore = mIgnoreDbHelper.hasPmoIdInIgnoreDb(pmoItemId);
        }
        return isIgnore;
    }

    /**
     * Passes through the loader's current progress pair of date and count; null is returned only
     * when the loader field is null.
     */
    public synchronized Pair<Long, Integer> getLastEnumedLocalItemInfo() {
        Pair<Long, Integer> pair = null;
        if (mLocalItemLoader == null) {
            PmoLog.e(TAG, "mIgnoreDbHelper == null");
        } else {
            pair = mLocalItemLoader.getCurrentLoadingInfo();
        }
        return pair;
    }

    /**
     * COMPLETED and SKIPPED_BY_CONFLICT map to ADDED, and FAILED with CREATE_RESIZE_IMAGE maps to
     * ERROR_CREATETHUMB. Other failures and the SKIPPED_BY_IGNORE_DB, SKIPPED_BY_SERVER_BUSY,
     * UPLOADING and WAITING states return null, so no record is written. A status outside these
     * cases throws, and the caller's per-item catch logs it and skips the item.
     */
    private static AutoUploadIgnoreItemDto getIgnoreItemDtoByUploadState(UploadServiceItem uploadItem)
            throws IllegalArgumentException {
        if (uploadItem == null) {
            throw new IllegalArgumentException("null == item");
        }

        AutoUploadIgnoreDbHelper.IgnoreReason reason = null;
        UploadServiceItem.UploadStatus uploadStatus = uploadItem.getStatus();
        UploadFileResult.UploadError uploadError = uploadItem.getError();
        // A null status, or a null error on a FAILED item, makes the switch throw
        // NullPointerException, which the caller's per-item catch also handles.
        switch (uploadStatus) {
            case COMPLETED:
                reason = AutoUploadIgnoreDbHelper.IgnoreReason.ADDED;
                break;
            case SKIPPED_BY_CONFLICT:
                reason = AutoUploadIgnoreDbHelper.IgnoreReason.ADDED;
                break;
            case FAILED:
                switch (uploadError) {
                    case CREATE_RESIZE_IMAGE:
                        reason = AutoUploadIgnoreDbHelper.IgnoreReason.ERROR_CREATETHUMB;
                        break;
                    default:
                        //エラーの種類によってはDBに登録しない場合もある
                        PmoLog.d(TAG, "uploadError: " + uploadError);
                        break;
                }
                break;
            case SKIPPED_BY_IGNORE_DB:
                break;
            case SKIPPED_BY_SERVER_BUSY:
                break;
            case UPLOADING:
                break;
            case WAITING:
                break;
            default:
                PmoLog.e(TAG, "uploadStatus: " + uploadStatus);
                throw new IllegalArgumentException();
        }

        // A null reason means no record for this item.
        if (reason == null) {
            return null;
        }
        return new AutoUploadIgnoreItemDto(uploadItem.getHash(),
                uploadItem.getHashVer(),
                uploadItem.getPmoItemId(),
                reason);
    }

    /**
     * Only a null argument throws. Every later failure is caught here and gives null, so the item
     * is just left out.
     */
    private static AutoUploadIgnoreItemDto getIgnoreItemDtoByUpdatedItemList(UpdatedItem updatedItem)
            throws IllegalArgumentException {
        if (updatedItem == null) {
            throw new IllegalArgumentException("null == updatedItem");
        }

        // Deleted entries are not recorded as added here; deleted hashes go through
        // addIgnoreItemsByDeletedItems.
        if (updatedItem.mIsDeleted) {
            return null;
        }

        AutoUploadIgnoreItemDto itemDto = null;
        try {
            // The hash version is derived from the hash string itself, and an empty result drops
            // the item.
            String hashVer = SQHashUtil.getAlgorithmVersionFromHash(updatedItem.mHash);
            if (TextUtils.isEmpty(hashVer)) {
                throw new IllegalStateException("hashVer == empty");
            }
            // The server's item id is stored with the hash, so isIgnoreItemByPmoID can match this
            // record later.
            itemDto = new AutoUploadIgnoreItemDto(updatedItem.mHash,
                    hashVer,
                    updatedItem.mId,
                    AutoUploadIgnoreDbHelper.IgnoreReason.ADDED);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
        return itemDto;
    }

    /**
     * Empty paths and files that do not exist throw to the caller. Hashing failures inside the try
     * are logged and return null.
     */
    private static AutoUploadIgnoreItemDto getIgnoreItemDtoBySharer(String path)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path == empty");
        }
        File file = new File(path);
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("file not found");
        }
        AutoUploadIgnoreItemDto itemDto = null;
        try {
            // The hash is computed by SQHashUtil.createHash from the path, and its version is then
            // read back from that hash, the same way as for server hashes.
            String hash = SQHashUtil.createHash(path);
            if (TextUtils.isEmpty(hash)) {
                throw new IllegalStateException("hash == empty");
            }
            String hashVer = SQHashUtil.getAlgorithmVersionFromHash(hash);
            if (TextUtils.isEmpty(hashVer)) {
                throw new IllegalStateException("hashVer == empty");
            }
            // No server item id is known for a shared file, so only hash and version identify the
            // record, with reason SHARED.
            itemDto = new AutoUploadIgnoreItemDto(hash,
                    hashVer,
                    null,
                    AutoUploadIgnoreDbHelper.IgnoreReason.SHARED);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
        return itemDto;
    }

    /**
     * Only an empty hash throws. A hash whose version cannot be derived is logged and gives null.
     */
    private static AutoUploadIgnoreItemDto getIgnoreItemDtoByDeletedItems(String hash)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(hash)) {
            throw new IllegalArgumentException("hash == empty");
        }
        AutoUploadIgnoreItemDto itemDto = null;
        try {
            String hashVer = SQHashUtil.getAlgorithmVersionFromHash(hash);
            if (TextUtils.isEmpty(hashVer)) {
                throw new IllegalStateException("hashVer == empty");
            }
            // Recorded with no item id and reason DELETED, so only isIgnoreItemByHash can match
            // it.
            itemDto = new AutoUploadIgnoreItemDto(hash,
                    hashVer,
                    null,
                    AutoUploadIgnoreDbHelper.IgnoreReason.DELETED);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
        return itemDto;
    }
}
