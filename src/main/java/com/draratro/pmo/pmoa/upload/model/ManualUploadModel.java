/*
 * Keeps the single, process-wide model for manual uploads and mirrors its queue in a database
 * through ManualUploadItemDbHelper, with the model as that helper's listener. Building the model
 * starts a restore when an access token exists; the state stays LISTING until
 * onRestoredManualUploadItems sets NONE and queues the restored items. New items go to the helper
 * first and reach the queue only in onAddedManualUploadItems. Finishing, cancelling, refreshing
 * and resetting each update the queue and the database together. Every instance method except
 * getItemIndexFromPath is synchronized.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.upload.core.ManualUploadItemDbHelper;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for manual upload
 */
public class ManualUploadModel extends UploadModelBase
        implements ManualUploadItemDbHelper.ManualUploadItemDbHelperListener {

    private static final String TAG = ManualUploadModel.class.getSimpleName();

    // キューの残り個数が REMAIN_COUNT_WHEN_REFRESH_QUEUE_MANUAL になったら
    // キューの残り個数を調整する
    private static final int REMAIN_COUNT_WHEN_REFRESH_QUEUE_MANUAL = 20;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed model.
     */
    private static volatile ManualUploadModel sInstance;
    // アップロードアイテムを DB から取得する
    private final ManualUploadItemDbHelper mManualUploadDbHelper;

    private ManualUploadModel(@NonNull Context context) {
        super(context);

        mManualUploadDbHelper = new ManualUploadItemDbHelper(context);

        // Runs last in the constructor so that the helper it uses already exists.
        postRestoreManualUploadItems(context);
    }

    /**
     * Double-checked locking; only the call that creates the model uses its context, so the
     * database restore is started once per instance.
     */
    public static ManualUploadModel getInstance(@NonNull Context context) {
        ManualUploadModel tmpInst = sInstance;
        if (tmpInst == null) {
            synchronized (ManualUploadModel.class) {
                tmpInst = sInstance;
                if (tmpInst == null) {
                    tmpInst = new ManualUploadModel(context);
                    sInstance = tmpInst;
                }
            }
        }
        return tmpInst;
    }

    /**
     * Unlike the automatic model, this also closes the database helper. The singleton is then
     * cleared so that a later getInstance builds a new model and restores again.
     */
    public static void releaseInstance() {
        PmoLog.v(TAG);
        synchronized (ManualUploadModel.class) {
            if (sInstance != null) {
                sInstance.mUploadQueue.clear();
                sInstance.mUploadState = UploadState.NONE;
                sInstance.mManualUploadDbHelper.close();
                sInstance.mObservers.clear();

                if (sInstance.mWebReqManager != null) {
                    sInstance.mWebReqManager.shutdown();
                    sInstance.mWebReqManager = null;
                }
            }
            sInstance = null;
        }
    }

    /**
     * アップロードアイテムの復旧を開始する
     *
     * @param context {@link Context}
     */
    private synchronized void postRestoreManualUploadItems(@NonNull Context context) {
        try {
            AccountManager accountMgr = AccountManager.getInstance(context);
            if (accountMgr == null) {
                throw new IllegalStateException("accountMgr is null.");
            }

            // アクセストークン未発行の場合 はアップロードアイテムの復旧を行わない
            if (accountMgr.hasAccessToken()) {
                // Without an access token nothing is restored and the state is not changed. With
                // one, the restore is handed to the helper with this model as listener, and the
                // state is then set to LISTING.
                mManualUploadDbHelper.postRestoreUploadItems(this);
                updateUploadStatus(UploadState.LISTING);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * ManualUploadItemDB 復旧後
     */
    @Override
    public synchronized void onRestoredManualUploadItems(List<UploadItemDto> itemList) {
        // The state returns to NONE first, so even a null list ends the LISTING phase.
        updateUploadStatus(UploadState.NONE);

        if (itemList == null) {
            PmoLog.e(TAG, "itemList is null.");
            return;
        }
        int restoredCount = itemList.size();
        // The size check is needed because addManualUploadItems throws on an empty list.
        if (restoredCount > 0) {
            PmoLog.i(TAG, "restored item count = " + itemList.size());
            // 復旧アイテムは必ず追加すること
            addManualUploadItems(itemList);
        }
        // Observers are notified only when hasUploadableItem reports true after the restore.
        if (hasUploadableItem()) {
            notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);
        } else {
            PmoLog.i(TAG, "not have enable item.");
        }
    }

    /**
     * アップロードアイテムの追加
     */
    public synchronized void postAddManualUploadItems(@NonNull List<UploadItemDto> items) throws IllegalArgumentException {
        // An empty list is rejected here. A non-empty one is passed to the helper, and the queue
        // changes later in onAddedManualUploadItems.
        if (items.isEmpty()) {
            throw new IllegalArgumentException("items is invalid.");
        }
        mManualUploadDbHelper.postAddUploadItems(items, this);
    }

    /**
     * マニュアルアイテム DB にアイテムを追加した後
     */
    @Override
    public synchronized void onAddedManualUploadItems(List<UploadItemDto> addedItems) {
        if (addedItems == null) {
            PmoLog.e(TAG, "addedItems is null.");
            return;
        }
        int addedCount = addedItems.size();
        PmoLog.i(TAG, "addedCount.size() = " + addedCount);
        // Only a non-empty result is queued and announced; an empty one is logged as an error.
        if (addedCount > 0) {
            addManualUploadItems(addedItems);
            notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);
        } else {
            PmoLog.e(TAG, "addedCount is invalid.");
        }
    }

    /**
     * 実際にアイテムをキューへ追加する
     */
    private synchronized void addManualUploadItems(@NonNull List<UploadItemDto> addingItems) throws IllegalStateException {
        if (mUploadQueue == null) {
            throw new IllegalStateException("mUploadQueue is null");
        }
        if (addingItems.isEmpty()) {
            throw new IllegalStateException("addingItems is null.");
        }

        // New paths are collected in addList and appended after the loop. An item that
        // getItemFromPath already finds is not added again; it is reset to NONE with no result and
        // zero retries and takes the new album and collection ids. For example, a queued a.jpg
        // that finished after three retries plus a new b.jpg give one reset a.jpg and one appended
        // b.jpg.
        List<UploadItemDto> addList = new ArrayList<>();

        for (UploadItemDto addingItem : addingItems) {
            UploadItemDto alreadyAddedItem = getItemFromPath(addingItem.mSrcPath);

            if (alreadyAddedItem == null) {
                addList.add(addingItem);
                continue;
            }

            // すでに存在している場合ステータスを初期化する
            alreadyAddedItem.mStatus = UploadItemStatus.NONE;
            alreadyAddedItem.mResult = UploadItemResult.NONE;
            alreadyAddedItem.mRetryCount = 0;
            alreadyAddedItem.mAlbumId = addingItem.mAlbumId;
            alreadyAddedItem.mSsCollectionId = addingItem.mSsCollectionId;
        }
        mUploadQueue.addAll(addList);
    }

    /**
     * アップロード終了時の処理（成功、失敗問わず）
     */
    @Override
    public synchronized boolean updateUploadOneItemStatus_UploadFinished(
            @NonNull String completedItemPath, @NonNull UploadItemResult completedItemResult
            ,@NonNull String completedItemPmoItemId, @Nullable Long completedItemWaitTime
            ,@Nullable String completedItemHash, @Nullable String completedItemHashVer
            ,@NonNull Context context) throws IllegalArgumentException {
        // The base class handles the item first, so the database is written only after that. The
        // base result is returned unchanged.
        boolean isNeedRetry = super.updateUploadOneItemStatus_UploadFinished(completedItemPath,
                completedItemResult, completedItemPmoItemId, completedItemWaitTime,
                completedItemHash, completedItemHashVer, context);

        UploadItemDto targetItem = getItemFromPath(completedItemPath);
        if (targetItem != null) {
            // 常にマニュアル登録アイテム DB を更新する
            mManualUploadDbHelper.updateUploadItem(targetItem);
        }

        return isNeedRetry;
    }

    /**
     * ユーザーがアイテムのアップロードをキャンセルした場合
     */
    public synchronized void cancelManualUploadOneItemByUser(String filePath)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath is invalid.");
        }

        // The database row is deleted even when the path is not in the queue, and observers are
        // notified in both cases.
        mManualUploadDbHelper.deleteUploadItem(filePath);

        int itemIndex = getItemIndexFromPath(filePath);
        if (itemIndex >= 0) {
            mUploadQueue.remove(itemIndex);
        }
        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_ONE_ITEM_STATE_CHANGED);
    }

    /**
     * 手動アップロードアイテムリストからインデックスを取得する
     */
    private int getItemIndexFromPath(String filePath) throws IllegalArgumentException {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath is empty.");
        }

        // Linear scan that skips null entries and returns the first index whose source path
        // matches, or -1 if none does. It takes no lock itself and is only called from the
        // synchronized cancel method.
        int itemCount = mUploadQueue.size();
        UploadItemDto item;
        for (int i = 0; i < itemCount; i++) {
            item = mUploadQueue.get(i);
            if (item == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }
            if (filePath.equals(item.mSrcPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * リトライの指示をユーザーがした場合
     */
    public synchronized void retryManualUploadOneItemByUser(String filePath)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath is invalid.");
        }

        UploadItemDto targetItem = getItemFromPath(filePath);
        // An unknown path is only logged, and no notification is sent.
        if (targetItem == null) {
            PmoLog.e(TAG, "item not found in queue.");
            return;
        }

        // 再アップロード対象にするためリトライカウントを 0 にして、
        // リザルトを NONE にして、ステータスを NONE にしてアップロード対象にする
        targetItem.mRetryCount = 0;
        targetItem.mResult = UploadItemResult.NONE;
        targetItem.mStatus = UploadItemStatus.NONE;
        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);
    }

    /**
     * PMO アカウント情報をリセットする
     */
    @Override
    public synchronized void resetPmoAccountInfo(@NonNull Context context) throws IllegalArgumentException {
        // Deletion of all stored items is requested before the queue is cleared;
        // onDeletedAllManualUploadItems then notifies observers.
        mManualUploadDbHelper.postDeleteAllUploadItems(this);
        stopUpload();
        super.resetPmoAccountInfo(context);
    }

    /**
     * 全てのマニュアル登録アイテムが削除された後
     */
    @Override
    public synchronized void onDeletedAllManualUploadItems() {
        PmoLog.i(TAG);
        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);
    }

    /**
     * アップロードを停止する
     */
    public synchronized void stopUpload() {
        // Unlike the automatic model, there is no resolver to stop, and the database is not
        // touched here.
        mUploadQueue.clear();
        // アップロード中の場合
        if (isUploading()) {
            updateUploadStatus(UploadState.CANCELED);
        }
    }

    /**
     * ManualUploadQueue の refresh
     */
    public synchronized void refreshUploadQueue() {
        // The threshold 20 is passed to the base refresh, which returns the paths it dropped. Each
        // of those paths is then deleted from the database as well.
        List<String> deletedPathList = super.refreshUploadQueue(REMAIN_COUNT_WHEN_REFRESH_QUEUE_MANUAL);

        // マニュアルアップロードDB の削除処理を行う
        for (String path : deletedPathList) {
            mManualUploadDbHelper.deleteUploadItem(path);
        }
    }

}
