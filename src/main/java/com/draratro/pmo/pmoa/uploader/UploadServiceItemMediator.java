/*
 * Keeps two in-memory queues of upload items, manual and automatic, inside one lazily created
 * shared instance, each queue guarded by its own static lock. The manual queue is restored from
 * the disk cache when the instance is built and written back by saveManualUploadQueue, which
 * releaseInstance calls; the automatic queue lives only in memory. Callers add and remove items,
 * then ask for the next item to work on, which scans the manual queue before the automatic one and
 * judges each item by its status and error through isEnableItem. refreshAllQueues prunes finished
 * items, and the position getters count from the most recently added end.
 */
package com.draratro.pmo.pmoa.uploader;

import android.util.Pair;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * アップロードサービスのアップロード要素を制御する
 * <P>アップロードサービスのアップロード要素を制御する
 *
 */
public class UploadServiceItemMediator {

    // ======================================================================
    // Defines
    // ======================================================================

    /** TAG. */
    private static final String TAG = "UploadServiceItemMediator";

    /** ファイル名. */
    private static final String MANUAL_UPLOAD_QUEUE_FILE = "manual_upload_queue.ser";

    /** 完了キュー上限数. */
    private static final int MAX_COMPLETED_QUEUE_SIZE = 20;

    /** ロックオブジェクト(手動). */
    private static final Object LOCK_MANUAL_UPLOAD = new Object();

    /** ロックオブジェクト(自動). */
    private static final Object LOCK_AUTO_UPLOAD = new Object();


    // ======================================================================
    // Static
    // ======================================================================

    private static volatile UploadServiceItemMediator sInstance = null;

    /**
     * Double-checked locking: the volatile field is read once into a local, and the class lock is
     * taken only while no instance exists, so concurrent first callers still end up with one
     * shared instance.
     */
    public static UploadServiceItemMediator getInstance() {

        UploadServiceItemMediator helper = sInstance;

        if (helper == null) {
            synchronized (UploadServiceItemMediator.class) {
                helper = sInstance;
                if (helper == null) {
                    helper = new UploadServiceItemMediator();
                    sInstance = helper;
                }
            }
        }

        return helper;

    }

    /**
     * The manual queue is saved before the field is cleared, so the next getInstance builds a
     * fresh instance that restores what was just written.
     */
    public static void releaseInstance() {
        PmoLog.v(TAG);
        synchronized (UploadServiceItemMediator.class) {
            if (sInstance != null) {
                sInstance.saveManualUploadQueue();
            }
            sInstance = null;
        }
    }


    // ======================================================================
    // Variables
    // ======================================================================

    /** 手動キュー. */
    private LinkedList<UploadServiceItem> mManualUploadQueue;

    /** 自動キュー. */
    private LinkedList<UploadServiceItem> mAutoUploadQueue;


    // ======================================================================
    //  Constructor
    // ======================================================================
    private UploadServiceItemMediator() {
        // restoreManualUploadQueue catches its own exceptions and leaves the field null when the
        // file is missing or holds something other than a LinkedList, which the null check below
        // turns into an empty queue.
        try {
            restoreManualUploadQueue();
            if (mManualUploadQueue == null) {
                mManualUploadQueue = new LinkedList<UploadServiceItem>();
            }

            mAutoUploadQueue = new LinkedList<UploadServiceItem>();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }


    // ======================================================================
    // Logic
    // ======================================================================

    /** マニュアルキューを永続化する(保存). */
    public void saveManualUploadQueue() {
        try {
            LinkedList<UploadServiceItem> manualUploadQueue;
            synchronized (LOCK_MANUAL_UPLOAD) {
                // The list is copied under the lock and written outside it, so disk I/O never
                // holds the lock; items added after the copy are not in this save.
                manualUploadQueue = new LinkedList<UploadServiceItem>(mManualUploadQueue);
            }
            DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.UPLOAD, MANUAL_UPLOAD_QUEUE_FILE, manualUploadQueue);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /** マニュアルキューを永続化する(復元). */
    public void restoreManualUploadQueue() {
        try {
            // Only a LinkedList is accepted; the element type is not checked at runtime, because
            // the cast to LinkedList<UploadServiceItem> is unchecked.
            Serializable out = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.UPLOAD, MANUAL_UPLOAD_QUEUE_FILE);
            if (out != null) {
                if (out instanceof LinkedList) {
                    synchronized (LOCK_MANUAL_UPLOAD) {
                        mManualUploadQueue = (LinkedList<UploadServiceItem>) out;
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 手動キュー/自動キューにアップロード要素を追加する.
     *
     * @param uploadItem アップロード要素
     */
    public void addUploadItem(UploadServiceItem uploadItem) {
        // The item's isAutoUploadItem value picks the queue, so removeUploadItem finds the item
        // only if that value is unchanged between add and remove.
        if (uploadItem.isAutoUploadItem()) {
            synchronized (LOCK_AUTO_UPLOAD) {
                mAutoUploadQueue.add(uploadItem);
            }
        } else {
            synchronized (LOCK_MANUAL_UPLOAD) {
                mManualUploadQueue.add(uploadItem);
            }
        }
    }

    /**
     * 手動キュー/自動キューからアップロード要素を削除する.
     *
     * @param uploadItem アップロード要素
     */
    public void removeUploadItem(UploadServiceItem uploadItem) {
        if (uploadItem.isAutoUploadItem()) {
            synchronized (LOCK_AUTO_UPLOAD) {
                mAutoUploadQueue.remove(uploadItem);
            }
        } else {
            synchronized (LOCK_MANUAL_UPLOAD) {
                // LinkedList.remove matches by equals and drops only the first match; nothing
                // happens if the item is absent.
                mManualUploadQueue.remove(uploadItem);
            }
        }
    }

    /**
     * 手動キューのアップロード要素を取得する.
     *
     * @param pos アップロード要素の追加された位置
     * @return 手動キューのアップロード要素
     */
    public UploadServiceItem getMahualUploadItemByPosition(int pos) {

        UploadServiceItem out = null;

        synchronized (LOCK_MANUAL_UPLOAD) {
            int size = mManualUploadQueue.size();
            if (size < 1) {
                PmoLog.e(TAG, "invalid size: " + size);
            } else {
                if (pos < 0 || size <= pos) {
                    PmoLog.e(TAG, "invalid pos: " + pos);
                } else {
                    // pos counts back from the newest entry: with 5 items, pos 0 maps to index 4
                    // (the last added) and pos 4 to index 0. An empty queue or a pos outside
                    // 0..size-1 is logged and yields null.
                    out = mManualUploadQueue.get(size - pos - 1);
                }
            }
            return out;
        }
    }

    /**
     * 自動キューのアップロード要素を取得する.
     *
     * @param pos アップロード要素の追加された位置
     * @return 自動キューのアップロード要素
     */
    public UploadServiceItem getAutoUploadItemByPosition(int pos) {

        UploadServiceItem out = null;

        synchronized (LOCK_AUTO_UPLOAD) {
            int size = mAutoUploadQueue.size();
            if (size < 1) {
                PmoLog.e(TAG, "invalid size: " + size);
            } else {
                if (pos < 0 || size <= pos) {
                    PmoLog.e(TAG, "invalid pos: " + pos);
                } else {
                    // Same reversed mapping as the manual getter, taken under the automatic lock.
                    out = mAutoUploadQueue.get(size - pos - 1);
                }
            }
            return out;
        }
    }

    /**
     * 次に操作されるアップロード要素を取得する(先頭からのインデックスつき).
     *
     * @return 次に操作されるアップロード要素と、先頭からのインデックスの組み合わせ
     */
    public Pair<UploadServiceItem, Integer> getNextUploadItemWithIndex() {
        // The index runs on across both queues: with 3 manual items none usable and the second
        // automatic item usable, the result index is 4. Each lock is taken separately, so the two
        // scans are not one atomic snapshot. When nothing qualifies, the item is null and the
        // index equals the combined size scanned.
        int index = 0;
        synchronized (LOCK_MANUAL_UPLOAD) {
            for (UploadServiceItem item : mManualUploadQueue) {
                if (isEnableItem(item)) {
                    return new Pair<UploadServiceItem, Integer>(item, index);
                }
                index++;
            }
        }
        synchronized (LOCK_AUTO_UPLOAD) {
            for (UploadServiceItem item : mAutoUploadQueue) {
                if (isEnableItem(item)) {
                    return new Pair<UploadServiceItem, Integer>(item, index);
                }
                index++;
            }
        }
        return new Pair<UploadServiceItem, Integer>(null, index);
    }

    /**
     * 次に操作されるアップロード要素を取得する.
     *
     * @return 次に操作されるアップロード要素
     */
    public UploadServiceItem getNextUploadItem() {
        Pair<UploadServiceItem, Integer> out = getNextUploadItemWithIndex();
        // getNextUploadItemWithIndex always returns a Pair, so null here comes from its first
        // element when no item qualifies.
        return out == null ? null : out.first;
    }

    /** 全てのキューを最新の状態にする. */
    public void refreshAllQueues() {
        // Each refresh takes only its own lock, so another thread can change the manual queue
        // while the automatic one is being pruned.
        refreshAutoUploadQueue();
        refreshManualUploadQueue();
    }

    /** 手動キューを最新の状態にする. */
    private void refreshManualUploadQueue() {
        synchronized (LOCK_MANUAL_UPLOAD) {
            Iterator<UploadServiceItem> iterator = mManualUploadQueue.iterator();
            while (iterator.hasNext()) {
                UploadServiceItem currentItem = iterator.next();

                // Pruning runs only while the manual queue holds more than 20 items, removing
                // COMPLETED items from the oldest end. Example: 23 items whose first five are
                // COMPLETED loses the first three and stops at 20. If too few are COMPLETED, the
                // queue stays above 20.
                if (mManualUploadQueue.size() <= MAX_COMPLETED_QUEUE_SIZE) {
                    break;
                }

                UploadServiceItem.UploadStatus status = currentItem.getStatus();
                if (status == null) {
                    PmoLog.e(TAG, "status is null.");
                    continue;
                }
                switch (status) {
                    case WAITING: // fall through
                    case UPLOADING: // fall through
                    case FAILED:
                        break;
                    case COMPLETED:
                        iterator.remove();
                        break;
                    case SKIPPED_BY_IGNORE_DB: // fall through
                    case SKIPPED_BY_CONFLICT: // fall through
                    case SKIPPED_BY_SERVER_BUSY:
                        // Skipped statuses are logged as unexpected here and kept in the queue.
                        PmoLog.e(TAG, "bad sequence.");
                        break;
                    default:
                        PmoLog.e(TAG, "not impl");
                }
            }
        }
    }

    /** 自動キューを最新の状態にする. */
    private void refreshAutoUploadQueue() {
        synchronized (LOCK_AUTO_UPLOAD) {
            Iterator<UploadServiceItem> iterator = mAutoUploadQueue.iterator();
            while (iterator.hasNext()) {
                UploadServiceItem currentItem = iterator.next();
                UploadServiceItem.UploadStatus status = currentItem.getStatus();
                // Every item that is not WAITING, UPLOADING or FAILED is dropped, with no size
                // limit; a null status also fails all three comparisons and is removed.
                if (status != UploadServiceItem.UploadStatus.WAITING
                        && status != UploadServiceItem.UploadStatus.UPLOADING
                        && status != UploadServiceItem.UploadStatus.FAILED) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 手動キューのサイズを取得する.
     *
     * @return 手動キューのサイズ
     */
    public int getItemCountManual() {
        synchronized (LOCK_MANUAL_UPLOAD) {
            return mManualUploadQueue.size();
        }
    }

    /**
     * 自動キューのサイズを取得する.
     *
     * @return 自動キューのサイズ
     */
    public int getItemCountAuto() {
        synchronized (LOCK_AUTO_UPLOAD) {
            return mAutoUploadQueue.size();
        }
    }

    /**
     * 手動キューと自動キューのサイズを足し合わせた数を取得する.
     *
     * @return 全キューのサイズ
     */
    public int getItemCountAll() {
        // The two counts come from separate locks, so the sum can mix states taken at different
        // moments.
        return getItemCountManual() + getItemCountAuto();
    }

    /**
     * ひとつでもアップロードデータが存在するかを取得する.
     *
     * @return アップロードデータが、一つでも存在する場合はtrue
     */
    public boolean hasUploadItem() {
        // Short-circuits: the automatic queue is scanned only when the manual queue has no usable
        // item.
        return hasUploadItemInManual() || hasUploadItemInAuto();
    }

    /**
     * 手動キューに操作されるアップロード要素が存在するかを取得する.
     *
     * @return 手動キューに操作されるアップロード要素が存在する場合はtrue
     */
    public boolean hasUploadItemInManual() {
        synchronized (LOCK_MANUAL_UPLOAD) {
            for (UploadServiceItem item : mManualUploadQueue) {
                if (isEnableItem(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 自動キューに操作されるアップロード要素が存在するかを取得する.
     *
     * @return 自動キューに操作されるアップロード要素が存在する場合はtrue
     */
    public boolean hasUploadItemInAuto() {
        synchronized (LOCK_AUTO_UPLOAD) {
            for (UploadServiceItem item : mAutoUploadQueue) {
                if (isEnableItem(item)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * 操作されるアップロード要素かを取得する.
     * @param item 操作の有無を判定するアップロード要素
     * @return 操作されるアップロード要素の場合はtrue
     */
    private boolean isEnableItem(UploadServiceItem item) {
        // WAITING, UPLOADING and SKIPPED_BY_SERVER_BUSY are usable; a null item, a null status, a
        // skipped-by-ignore or conflict status, and COMPLETED are not. FAILED is usable only while
        // no retry has been done and the error is not one of the listed permanent ones.
        boolean ret = false;
        if (item != null) {
            UploadServiceItem.UploadStatus status = item.getStatus();
            if (status == null) {
                PmoLog.e(TAG, "status is null.");
            } else {
                switch (status) {
                    case WAITING: // fall through
                    case UPLOADING: // fall through
                        ret = true;
                        break;
                    case SKIPPED_BY_IGNORE_DB: // fall through
                    case SKIPPED_BY_CONFLICT: // fall through
                    case COMPLETED:
                        ret = false;
                        break;
                    case FAILED:
                        // 一回目のリトライがなされているかどうかチェック
                        if (!item.isAlreadyRetried()) {
                            // A FAILED item with no error recorded is logged and treated as not
                            // usable.
                            UploadFileResult.UploadError err = item.getError();
                            if (err == null) {
                                PmoLog.e(TAG, "err is null");
                            } else {
                                switch (err) {
                                    //----- ここではリトライ指示をしない例外(ここに該当する場合は再トライしても意味がない、無限ループ回避含む)
                                    case FILE_NOT_FOUND: // fall through
                                    case FORMAT_NOT_SUPPORTED: // fall through
                                    case STORAGE_FULL: // fall through
                                    case CREATE_HASH: // fall through
                                    case CREATE_RESIZE_IMAGE: // fall through
                                    case LIBRARY_NOT_FOUND: // fall through
                                    case OPEN_ALBUM_NOT_FOUND: // fall through
                                    case OPEN_ALBUM_ITEM_FULL:
                                        ret = false;
                                        break;
                                    // Every error not listed above, including enum values added
                                    // later, is treated as worth one retry.
                                    default:
                                        ret = true;
                                        break;
                                }
                            }
                        }
                        break;
                    // Server-busy skips stay usable regardless of the retry flag, so such an item
                    // is offered again on every scan until its status changes.
                    case SKIPPED_BY_SERVER_BUSY:
                        ret = true;
                        break;
                    default:
                        PmoLog.e(TAG, "not impl.(status)");
                }
            }
        }
        return ret;
    }

    /**
     * 手動キューに異常ステータスのアップロード要素が存在するかを取得する.
     *
     * @return 手動キューに異常ステータスのアップロード要素が存在する場合はtrue
     */
    public boolean hasErrorItemInManual() {
        synchronized (LOCK_MANUAL_UPLOAD) {
            for (UploadServiceItem item : mManualUploadQueue) {
                if (isErrorItem(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 自動キューに異常ステータスのアップロード要素が存在するかを取得する.
     *
     * @return 自動キューに異常ステータスのアップロード要素が存在する場合はtrue
     */
    public boolean hasErrorItemInAuto() {
        synchronized (LOCK_AUTO_UPLOAD) {
            for (UploadServiceItem item : mAutoUploadQueue) {
                if (isErrorItem(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 異常ステータスのアップロード要素かを取得する.
     *
     * @param item 判定するアップロード要素
     * @return 異常ステータスのアップロード要素の場合はtrue
     */
    private boolean isErrorItem(UploadServiceItem item) {
        // Starts at true, so a null item, and an item whose status is null, count as errors.
        boolean ret = true;
        if (item != null) {
            UploadServiceItem.UploadStatus status = item.getStatus();
            if (status == null) {
                PmoLog.e(TAG, "status is null.");
            } else {
                switch (status) {
                    case FAILED:
                        ret = true;
                        break;
                    case SKIPPED_BY_IGNORE_DB: // fall through
                    case SKIPPED_BY_CONFLICT: // fall through
                    case SKIPPED_BY_SERVER_BUSY:
                        // No break: skipped statuses are logged and then fall into default, so
                        // they return false like every status other than FAILED.
                        PmoLog.e(TAG, "invalid status.");
                    default:
                        ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * 自動キューに完了済みのアップロード要素が存在するかを取得する.
     *
     * @return 自動キューに完了済みのアップロード要素が存在する場合はtrue
     */
    public boolean hasCompletedItemInAuto() {
        // Only checks; COMPLETED items in this queue are removed by refreshAutoUploadQueue, not
        // here.
        synchronized (LOCK_AUTO_UPLOAD) {

            for (UploadServiceItem item : mAutoUploadQueue) {
                if (item.getStatus() == UploadServiceItem.UploadStatus.COMPLETED) {
                    return true;
                }
            }

            return false;
        }
    }

    /** 全てのアップロードキューをクリアする. */
    public void clearAllQueues() {
        // Automatic queue first, then manual, each under its own lock; the file on disk is
        // untouched until the next save writes the emptied manual queue.
        clearAutoUploadQueue();
        clearManualUploadQueue();
    }

    /** 自動アップロードキューをクリアする. */
    public void clearAutoUploadQueue() {
        // setCancelFlag(false) is called on each item before the list is emptied, so any other
        // holder of an item has had that call made on it before the queue drops it.
        synchronized (LOCK_AUTO_UPLOAD) {
            for (UploadServiceItem item : mAutoUploadQueue) {
                // キャンセルを送っておく
                item.setCancelFlag(false);
            }
            // キューをクリアする
            mAutoUploadQueue.clear();
        }
    }

    /** 手動アップロードキューをクリアする. */
    private void clearManualUploadQueue() {
        // Same order as the automatic queue: setCancelFlag(false) on each item, then clear;
        // nothing is saved here.
        synchronized (LOCK_MANUAL_UPLOAD) {
            for (UploadServiceItem item : mManualUploadQueue) {
                // キャンセルを送っておく
                item.setCancelFlag(false);
            }
            // キューをクリアする
            mManualUploadQueue.clear();
        }
    }


    /** 残っていたらオートアップロードキューを消す. */
    public static void clearAutoUploadQueueIfRemained() {
        // Takes the class lock so it cannot run between releaseInstance saving and clearing the
        // field; when no instance exists nothing is done and none is created.
        synchronized (UploadServiceItemMediator.class) {
            if (sInstance != null) {
                sInstance.clearAutoUploadQueue();
            }
         }
    }

}
