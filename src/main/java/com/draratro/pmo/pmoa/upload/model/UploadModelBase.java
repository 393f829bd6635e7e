/*
 * Holds the shared state of an upload model: an overall UploadState, a queue of UploadItemDto
 * entries, a list of observers and one WebRequestManager for server calls. Callers drive it
 * through whole-upload state changes (updateUploadStatus_Start, _Pause, _End) and per-item updates
 * keyed by source path (start, progress, finished). Each per-item update edits the queued item in
 * place and then notifies every observer synchronously. Most methods are synchronized on the
 * instance, and both lists are CopyOnWriteArrayList, so iterating them never throws
 * ConcurrentModificationException. refreshUploadQueue prunes succeeded items by swapping in a new
 * queue list.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.upload.core.AutoUploadItemResolver;
import com.draratro.pmo.pmoa.upload.core.UploadServiceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * アップロードモデルの抽象基底クラス。<br>
 */
public abstract class UploadModelBase {
    /**
     * クラス名
     */
    private static final String TAG = UploadModelBase.class.getSimpleName();

    /**
     * 状態
     */
    protected enum UploadState {
        /**
         * なにもステートない状態。（アップロード完了した状態）
         */
        NONE,

        /**
         * アップロード対象のリストアップ中状態
         */
        LISTING,

        /**
         * アップロード中の状態
         */
        UPLOADING,

        /**
         * 一時中断状態
         */
        PENDING,

        /**
         * 中断状態
         */
        CANCELED,
    }

    /**
     * 状態
     */
    protected UploadState mUploadState;

    /**
     * オブザーバーリスト
     */
    protected List<UploadModelObserver> mObservers;

    /**
     * アップファイルのキューリスト
     */
    protected List<UploadItemDto> mUploadQueue;

    /**
     * WebRequestManager
     */
    protected WebRequestManager mWebReqManager;

    /**
     * @param context コンテキスト
     */
    protected UploadModelBase(@NonNull final Context context) {
        PmoLog.v(TAG);

        // Starts idle, so isUploading and isUploadCanceled both report false until a status update
        // runs.
        mUploadState = UploadState.NONE;

        // refreshUploadQueue replaces this reference rather than editing the list, so code that
        // kept the old list keeps reading the old snapshot.
        mUploadQueue = new CopyOnWriteArrayList<>();

        // Because notifyObservers iterates a snapshot, an observer may add or remove observers
        // inside updatedModel; the change applies from the next notification.
        mObservers = new CopyOnWriteArrayList<>();

        // One request manager per model, shared by every request; its access token is set later by
        // getRequestManager and resetPmoAccountInfo, not here.
        mWebReqManager = new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(context), 1);
    }

    /**
     * オブザーバーの追加
     */
    void addObserver(final UploadModelObserver observer) {
        mObservers.add(observer);
    }

    /**
     * オブザーバーの削除
     */
    void removeObserver(final UploadModelObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * アップロードキューの更新した通知。<br>
     * <br>
     *
     * @param changedStatus 更新した状態
     */
    protected void notifyObservers(final UploadModelObserver.ChangedStatus changedStatus) {
        // When called from the synchronized update methods, observers run on the caller's thread
        // while this model's lock is held, in registration order.
        for (final UploadModelObserver observer : mObservers) {
            // Each observer is isolated: an exception is logged and the loop goes on, so one
            // failing listener cannot stop the others from being told.
            try {
                observer.updatedModel(changedStatus);
            } catch (final Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * 一定数だけ未処理のUploadQueueを残した状態までクリアする<br>
     *
     * @param minRemainCount UploadQueueの最低残り数
     * @return 削除されたアップロードアイテムのリスト
     */
    protected synchronized List<String> refreshUploadQueue(final int minRemainCount) {

        // The surviving items are collected in a separate list and assigned only at the end, so
        // readers of mUploadQueue never see a half-pruned queue.
        final List<UploadItemDto> refreshedList = new CopyOnWriteArrayList<>();

        final List<String> deletedPathList = new ArrayList<>();

        final int itemsSize = mUploadQueue.size();

        for (int i = 0; i < itemsSize; i++) {

            final UploadItemDto item = mUploadQueue.get(i);

            if (item == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }

            // Keeps an item unconditionally once the items left, this one included, are no more
            // than the places still missing to reach minRemainCount. Example with five SUCCEEDED
            // items and minRemainCount 2: at i 0, 1 and 2 the left side is 5, 4 and 3 against 2,
            // so those are deleted; at i 3 it is 2 <= 2 and at i 4 it is 1 <= 1, so the last two
            // stay. Items already kept for a non-success result count toward the minimum.
            if (itemsSize - i <= minRemainCount - refreshedList.size()) {
                //minRemainCountだけ残す。
                refreshedList.add(item);
            } else if (item.mResult == UploadItemResult.SUCCEEDED) {
                // Only succeeded items are pruned; their source paths are returned in queue order.
                deletedPathList.add(item.mSrcPath);
            } else {
                //アップ結果が成功以外のアイテムは残す。
                refreshedList.add(item);
            }
        }

        // Kept items stay in their original order.
        mUploadQueue = refreshedList;

        // Sent even when nothing was removed.
        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);

        return deletedPathList;
    }

    /**
     * アップロード中かどうかを返します。<br>
     *
     * @return アップロード中の場合true
     */
    public boolean isUploading() throws IllegalStateException {

        final boolean result;

        // LISTING and PENDING count as uploading, so UploadModelHelper's start checks treat a
        // listing or paused model as busy.
        switch (mUploadState) {

            case UPLOADING:
            case LISTING:
            case PENDING:
                result = true;
                break;
            case NONE:
            case CANCELED:
                result = false;
                break;
            default:
                throw new IllegalStateException("unknown status.");
        }

        return result;
    }

    /**
     * 内部処理でアップロードを中断させる必要があるかを判定する。<br>
     *
     * @return アップロードがキャンセルされている
     */
    public boolean isUploadCanceled() {
        return (mUploadState == UploadState.CANCELED);
    }

    /**
     * 1つのアップロードアイテムをアップロード中断する必要があるかを判定する。<br>
     *
     * @return 1つのアップロードアイテムをアップロード中断するか
     */
    public synchronized boolean isOneItemUploadCanceled(final String filePath) {

        // A path no longer in the queue, for example pruned by refreshUploadQueue, also counts as
        // canceled, so work on it stops; an empty path throws IllegalArgumentException from
        // getItemFromPath.
        final UploadItemDto item = getItemFromPath(filePath);

        return (item == null || item.mResult == UploadItemResult.CANCELLED);
    }

    /**
     * アップロード対象のアイテムが存在しているか。<br>
     */
    public synchronized boolean hasUploadableItem() {

        // Same eligibility rule as cloneNextUploadItem: true when at least one queued item passes
        // UploadItemDto.isEnableUploadItem.
        return getNextUploadItem() != null;
    }

    /**
     * アップロード対象のアイテムで、エラーが発生しているアイテムが存在しているか。
     */
    synchronized boolean hasErrorUploadItem() {

        boolean result = false;

        if (mUploadQueue == null) {
            throw new IllegalStateException("items is null.");
        }

        for (final UploadItemDto item : mUploadQueue) {

            if (item == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }

            // Any result other than SUCCEEDED or NONE counts as an error, CANCELLED included; the
            // loop stops at the first such item.
            switch (item.mResult) {
                case SUCCEEDED:
                case NONE:
                    // continue.
                    break;
                default:
                    result = true;
                    break;
            }

            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * 次にアップロードするアイテムを取得する
     *
     * @return アップロード対象のアイテム
     */
    public synchronized UploadItemDto cloneNextUploadItem() {

        final UploadItemDto nextItem = getNextUploadItem();

        // Returns a separate UploadItemDto built from the queued one, so setting fields on it does
        // not touch the queue; progress and results go back through the path-based update methods.
        return nextItem != null ? new UploadItemDto(nextItem) : null;
    }

    /**
     * アップロードの開始
     */
    public synchronized void updateUploadStatus_Start() throws IllegalStateException {

        // Only moves to UPLOADING; no observer notification is sent for this state.
        updateUploadStatus(UploadState.UPLOADING);
    }

    /**
     * アップロードの一時中断
     */
    public synchronized void updateUploadStatus_Pause() {

        // PENDING keeps isUploading true, and no notification is sent.
        updateUploadStatus(UploadState.PENDING);
    }

    /**
     * アップロードの終了
     */
    public synchronized void updateUploadStatus_End() throws IllegalStateException {

        // Moving to NONE sends UPLOAD_FINISHED to observers.
        updateUploadStatus(UploadState.NONE);
    }

    /**
     * アップロードの開始
     *
     * @param updatingItemPath アップしている項目の保存先パス
     */
    public synchronized void updateUploadOneItemStatus_StartUpload(@NonNull final String updatingItemPath) throws IllegalArgumentException {

        if (TextUtils.isEmpty(updatingItemPath)) {
            throw new IllegalArgumentException("updatingItemPath is invalid.");
        }

        final UploadItemDto targetItem = getItemFromPath(updatingItemPath);

        if (targetItem != null) {
            // Clears result and progress so a retried item no longer shows the outcome of its
            // previous attempt.
            targetItem.mStatus = UploadItemStatus.UPLOADING;
            targetItem.mResult = UploadItemResult.NONE;
            targetItem.mProgress = 0;

        } else {
            PmoLog.i(TAG, "targetItem is not found from memCache.");
        }

        // Observers are notified even when the path was not found.
        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_ONE_ITEM_STATE_CHANGED);
    }

    /**
     * 指定したアイテムがアップロード終了してる際の対応を記述
     *
     * @param completedItemPath     アップロードしたアイテムのパス
     * @param completedItemResult   アップロード結果
     * @param completedItemPmoItemId アップロード後に取得できるPMOのコンテンツID
     * @param completedItemWaitTime アップ待機時間
     * @param completedItemHash     ファイルのハッシュ
     * @param completedItemHashVer  ハッシュのバージョン
     * @return リトライの必要があるか（アップロード未完了）
     */
    protected synchronized boolean updateUploadOneItemStatus_UploadFinished(
            @NonNull final String completedItemPath,
            @NonNull final UploadItemResult completedItemResult,
            @NonNull final String completedItemPmoItemId,
            @Nullable final Long completedItemWaitTime,
            @Nullable final String completedItemHash,
            @Nullable final String completedItemHashVer,
            @NonNull Context context) throws IllegalArgumentException {

        if (TextUtils.isEmpty(completedItemPath)) {
            throw new IllegalArgumentException("updatingItemPath is invalid.");
        }

        final boolean isNeedRetry;

        final UploadItemDto targetItem = getItemFromPath(completedItemPath);

        if (targetItem != null) {
            // Copies the server outcome onto the queued item; the retry count is updated before
            // the eligibility check below, so that check sees the updated item.
            targetItem.mStatus = UploadItemStatus.FINISHED;
            targetItem.mResult = completedItemResult;
            targetItem.mPmoItemId = completedItemPmoItemId;
            targetItem.mWaitTime = completedItemWaitTime;
            targetItem.mHash = completedItemHash;
            targetItem.mHashVer = completedItemHashVer;
            targetItem.incrementRetryCountIfNeeded();

            // Retry is needed exactly when the item is still eligible to upload, which is also
            // what lets getNextUploadItem pick it again.
            isNeedRetry = UploadItemDto.isEnableUploadItem(targetItem);

            //自動アップロード時の無視アイテムの登録
            addIgnoreItemIfNeeded(context, targetItem);
        } else {
            PmoLog.e(TAG, "targetItem is not found from memCache.");
            // An unknown path never asks for a retry.
            isNeedRetry = false;
        }

        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_ONE_ITEM_STATE_CHANGED);

        return isNeedRetry;
    }

    /**
     * アップロード完了したファイルが処理対象のものであれば無視アイテムを追加する。
     *
     * @param context コンテキスト
     * @param addingItem 追加対象のアイテム
     */
    private synchronized void addIgnoreItemIfNeeded(@NonNull final Context context, @NonNull final UploadItemDto addingItem) {
        try {
            // Ignore registration goes through the AutoUploadModel singleton whichever model this
            // is; a missing model or resolver is thrown and then logged by the catch below, so
            // finishing an upload never fails because of it.
            AutoUploadModel autoModel = AutoUploadModel.getInstance(context);
            if (autoModel == null) {
                throw new IllegalStateException("autoModel is null.");
            }
            AutoUploadItemResolver autoUploadItemResolver = autoModel.getAutoUploadItemResolver(context);
            if (autoUploadItemResolver == null) {
                throw new IllegalStateException("autoUploadItemResolver is null.");
            }

            autoUploadItemResolver.addIgnoreItemsByUploadIfNeeded(context, addingItem);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * アップロードの進捗を更新
     *
     * @param updatingItemSrcPath アップしている項目の保存先パス
     * @param updatingItemProgress アップロードの進捗
     */
    public synchronized void updateUploadOneItemStatus_UploadProgress(final String updatingItemSrcPath, final int updatingItemProgress)
            throws IllegalArgumentException {

        if (TextUtils.isEmpty(updatingItemSrcPath)) {
            throw new IllegalArgumentException("updatingItemSrcPath is invalid.");
        }

        final UploadItemDto targetItem = getItemFromPath(updatingItemSrcPath);

        if (targetItem != null) {
            // Stored as given with no range check; observers are notified on every call, found or
            // not.
            targetItem.mProgress = updatingItemProgress;
        } else {
            PmoLog.e(TAG, "targetItem is not found from memCache.");
        }

        notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_ONE_ITEM_STATE_CHANGED);
    }

    /**
     * AccessTokenを更新
     */
    protected synchronized void resetPmoAccountInfo(@NonNull final Context context) throws IllegalArgumentException {

        final AccountManager am = AccountManager.getInstance(context);

        final AccessTokenDto accessTokenDto = am.getAccessToken();
        // Loads the current account's token into the shared request manager so later requests run
        // as the newly selected account.
        mWebReqManager.setAccessToken(accessTokenDto.getAccessToken(), accessTokenDto.getAccessTokenSecret());

        final AccountInfoDto accountInfoDto = am.getAccountInfo();
        // Records this user id as the last checked account, passing null for the other two values.
        UploadServiceUtil.saveLastCheckedInfo(context, accountInfoDto.mUserId, null, null);

        // Removes any upload notification still shown from the previous account.
        Notification.dismiss(context, Notification.ID_UPLOAD);
    }

    /**
     * WebRequestManager のgetter
     */
    public synchronized WebRequestManager getRequestManager(@NonNull final Context context) throws IllegalArgumentException, IllegalStateException {

        if (mWebReqManager == null) {
            throw new IllegalStateException("mWebReqManager is null.");
        }

        final AccountManager accountManager = AccountManager.getInstance(context);

        final AccessTokenDto accessTokenDto = accountManager.getAccessToken();
        // The token is reloaded on every call, so callers get the same manager instance carrying
        // the currently stored credentials.
        mWebReqManager.setAccessToken(accessTokenDto.getAccessToken(), accessTokenDto.getAccessTokenSecret());

        return mWebReqManager;
    }

    /**
     * アップロードリストのアイテム数を取得
     *
     * @return アップロードリストのアイテム数
     */
    public synchronized int getUploadItemCount() throws IllegalStateException {
        if (mUploadQueue == null) {
            throw new IllegalStateException("mManualUploadQueue is null.");
        }

        return mUploadQueue.size();
    }

    /**
     * アップロードリストのアイテムを取得
     *
     * @param itemIndex アップロードリストのアイテムのインデックス
     * @return アップロードリストのアイテム
     */
    public synchronized UploadItemDto getUploadItemByIndex(final int itemIndex) throws IllegalArgumentException, IllegalStateException {
        // Valid indexes are 0 to size minus 1; with three queued items, index 3 throws
        // IllegalArgumentException instead of returning null.
        if (itemIndex < 0) {
            throw new IllegalArgumentException("itemIndex is invalid.");
        }

        if (mUploadQueue == null) {
            throw new IllegalStateException("itemList is null.");
        }

        UploadItemDto item = null;

        if (mUploadQueue.size() > itemIndex) {
            item = mUploadQueue.get(itemIndex);
        } else {
            throw new IllegalArgumentException("itemList.size() <= itemIndex");
        }

        return item;
    }

    /**
     * 次にアップロード対象となるアイテムを取得する
     */
    private synchronized UploadItemDto getNextUploadItem() throws IllegalStateException {

        if (mUploadQueue == null) {
            throw new IllegalStateException("items is null.");
        }

        // Queue order is upload order: the first eligible item wins, and null entries are skipped.
        for (final UploadItemDto queItem : mUploadQueue) {

            if (queItem == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }

            // アップロード対象のアイテムか。
            if (UploadItemDto.isEnableUploadItem(queItem)) {
                return queItem;
            }
        }

        return null;
    }

    /**
     * ファイルパスによるアップロードリストのアイテムを取得
     *
     * @param filePath ファイルパス
     * @return アップロードリストのアイテム
     */
    protected synchronized UploadItemDto getItemFromPath(final String filePath) throws IllegalArgumentException {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath is empty.");
        }

        UploadItemDto targetItem = null;
        for (final UploadItemDto item : mUploadQueue) {
            if (item == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }

            // Exact string match on the source path; if a path is queued twice, only the first
            // entry is ever found or updated.
            if (filePath.equals(item.mSrcPath)) {
                targetItem = item;
                break;
            }
        }

        return targetItem;
    }

    /**
     * 状態の更新
     *
     * @param changingStatus 変更する状態
     */
    protected synchronized void updateUploadStatus(@NonNull final UploadState changingStatus) throws IllegalStateException {

        // The state is stored before notifying, so an observer calling isUploading inside
        // updatedModel already sees the new value.
        mUploadState = changingStatus;

        // Only LISTING and NONE notify observers, with UPLOAD_STARTED and UPLOAD_FINISHED; the
        // other states change silently.
        switch (mUploadState) {
            case LISTING:
                notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_STARTED);
                break;
            case UPLOADING:
                break;
            case PENDING:
                break;
            case NONE:
                notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_FINISHED);
                break;
            case CANCELED:
                break;
            default:
                throw new IllegalStateException("not impl.");
        }
    }
}
