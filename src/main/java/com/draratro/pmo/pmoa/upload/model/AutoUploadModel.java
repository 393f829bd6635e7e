/*
 * Keeps the single, process-wide model for automatic (all-sync) upload, using the inherited queue,
 * state and observers. startEnumAutoUploadItems sets the state to LISTING, and addAutoUploadItems
 * then replaces the whole queue with the new list. stopUpload empties the queue, asks the item
 * resolver to stop enumerating and cancels a running upload. A timestamp set by
 * beginServerRequestInActivity lets callers compare the time since the last Activity web request
 * with a fixed delay. Every instance method is synchronized, so they all share the instance lock.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.upload.core.AutoUploadItemResolver;
import com.draratro.pmo.pmoa.upload.core.UploadServiceConst;
import com.draratro.pmo.pmoa.upload.core.UploadServiceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model for auto upload
 */
public class AutoUploadModel extends UploadModelBase {

    private static final String TAG = AutoUploadModel.class.getSimpleName();

    // 自動アップロードのキューは残り個数が 0 になった時だけ調整する。
    private static final int REMAIN_COUNT_WHEN_REFRESH_QUEUE_AUTO = 0;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile AutoUploadModel sInstance;
    // 自動アップロードアイテムを取得する
    private final AutoUploadItemResolver mAutoUploadItemResolver;
    // 前回 Activity で WebAPI を開始した時間
    private Date mLastRequestedTimeByActivity;

    private AutoUploadModel(@NonNull Context context) {
        super(context);

        // Starts as the construction time, so isDoingServerRequestInActivity returns false for the
        // first 5000 ms after the model is created.
        mLastRequestedTimeByActivity = new Date();
        mAutoUploadItemResolver = new AutoUploadItemResolver();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. The context
     * argument is used only by the call that actually creates the instance.
     */
    public static AutoUploadModel getInstance(@NonNull Context context) {
        AutoUploadModel tmpInst = sInstance;
        if (tmpInst == null) {
            synchronized (AutoUploadModel.class) {
                tmpInst = sInstance;
                if (tmpInst == null) {
                    tmpInst = new AutoUploadModel(context);
                    sInstance = tmpInst;
                }
            }
        }
        return tmpInst;
    }

    /**
     * Empties the queue, resets the state to NONE, drops observers and shuts down the web request
     * manager before clearing the singleton, so the next getInstance builds a fresh model.
     */
    public static void releaseInstance() {
        PmoLog.v(TAG);
        synchronized (AutoUploadModel.class) {
            if (sInstance != null) {
                sInstance.mUploadQueue.clear();
                sInstance.mUploadState = UploadState.NONE;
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
     * 共有したアイテムを除外アップロードとして追加する
     */
    synchronized void addIgnoreItemsBySharer(Context context, ArrayList<String> filePaths) {
        try {
            // The resolver is fetched through getAutoUploadItemResolver so that it carries the
            // current user id before ignore items are recorded. Failures are logged, not thrown.
            AutoUploadItemResolver resolver = getAutoUploadItemResolver(context);
            resolver.addIgnoreItemsBySharer(context, filePaths);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * marks server request start in activity
     */
    synchronized void beginServerRequestInActivity() {
        mLastRequestedTimeByActivity = new Date();
    }

    /**
     * check activity web api trans
     *
     * @return true if more than SLEEP_TIME_AFTER_LAST_ACTIVITY_WEB_REQUEST_MS(5sec) has passed since the last request
     */
    public synchronized boolean isDoingServerRequestInActivity() {
        // Returns true only when strictly more than 5000 ms have passed since the last recorded
        // request. For example, a request at t=0 gives false at t=5000 and true at t=5001.
        long last = mLastRequestedTimeByActivity.getTime();
        long now = new Date().getTime();
        long diff = now - last;
        return UploadServiceConst.SLEEP_TIME_AFTER_LAST_ACTIVITY_WEB_REQUEST_MS < diff;
    }

    /**
     * 自動アップロードアイテムの取得を開始（＝すべて同期）
     */
    public synchronized void startEnumAutoUploadItems() {
        updateUploadStatus(UploadState.LISTING);
    }

    /**
     * アップロードアイテムの追加（＝すべて同期）
     */
    public synchronized void addAutoUploadItems(@NonNull List<UploadItemDto> items) throws IllegalArgumentException, IllegalStateException {
        // 前回同期中のデータを破棄する
        mUploadQueue.clear();

        // すべて同期対象が 0 件の場合
        if (items.isEmpty()) {
            // An empty list still leaves the queue cleared, but observers are not notified in that
            // case.
            PmoLog.d(TAG, "adding item is empty.");
        } else {
            // すべて同期対象のキューをセットする
            mUploadQueue.addAll(items);
            notifyObservers(UploadModelObserver.ChangedStatus.UPLOAD_QUEUE_COUNT_CHANGED);
        }
    }

    /**
     * AutoUploadQueue の refresh
     */
    synchronized void refreshUploadQueue() {
        // Passes 0 as the remaining-count threshold, compared with 20 in the manual model.
        super.refreshUploadQueue(REMAIN_COUNT_WHEN_REFRESH_QUEUE_AUTO);
    }

    /**
     * 削除されたアイテムのハッシュを除外アップロードとして追加する。
     */
    synchronized void addIgnoreItemsByItemDeleted(Context context, ArrayList<String> hashList) {
        try {
            AutoUploadItemResolver resolver = getAutoUploadItemResolver(context);
            resolver.addIgnoreItemsByDeletedItems(context, hashList);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * PMO アカウント情報をリセットする
     */
    @Override
    public synchronized void resetPmoAccountInfo(@NonNull Context context) throws IllegalArgumentException {
        // Stopping first empties the queue and cancels a running upload before the base class
        // resets the account information.
        stopUpload();
        super.resetPmoAccountInfo(context);
    }

    /**
     * アップロードを停止する
     */
    synchronized void stopUpload() {
        // アップロード対象アイテムリストを削除する
        mUploadQueue.clear();

        if (mAutoUploadItemResolver != null) {
            mAutoUploadItemResolver.postStopEnumLocalItem();
        }

        // アップロード中の場合
        if (isUploading()) {
            updateUploadStatus(UploadState.CANCELED);
        }
    }

    /**
     * 'すべて同期' の設定値によりアップロード可能かチェック
     *
     * @param context {@link Context}
     * @return 設定によりアップロード可能な場合は true, それ以外は false
     */
    public synchronized boolean canAutoUploadBySetting(@NonNull Context context) {
        // ログイン中のアカウント情報
        AccountInfoDto loginAccountInfo = AccountManager.getMyAccountInfo(context);
        // Without a logged-in account, or with an empty user id, the setting is not read and false
        // is returned.
        if (loginAccountInfo == null) {
            PmoLog.e(TAG, "accountInfo is null.");
            return false;
        }
        if (TextUtils.isEmpty(loginAccountInfo.mUserId)) {
            PmoLog.e(TAG, "accountInfo.mUserId is empty.");
            return false;
        }

        // 自動アップロードの設定値を取得
        return UploadServiceUtil.canAutoUploadBySetting(context, loginAccountInfo.mUserId);
    }

    /**
     * アップロード終了時の処理（成功、失敗問わず）
     */
    @Override
    public synchronized boolean updateUploadOneItemStatus_UploadFinished(
            @NonNull String completedItemPath, @NonNull UploadItemResult completedItemResult,
            @NonNull String completedItemPmoItemId, @Nullable Long completedItemWaitTime,
            @Nullable String completedItemHash, @Nullable String completedItemHashVer, @NonNull Context context) throws IllegalArgumentException {
        // Delegates to the base class and returns its result unchanged.
        return super.updateUploadOneItemStatus_UploadFinished(completedItemPath,
                completedItemResult, completedItemPmoItemId, completedItemWaitTime,
                completedItemHash, completedItemHashVer,context);
    }

    public synchronized AutoUploadItemResolver getAutoUploadItemResolver(@NonNull Context context) {
        // If no account is logged in, reading mUserId throws. The exception is logged and the
        // resolver is returned without its user id being updated.
        try {
            AccountInfoDto accountInfo =
                    AccountManager.getMyAccountInfo(context);
            mAutoUploadItemResolver.setPmoUserId(context, accountInfo.mUserId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return mAutoUploadItemResolver;
    }
}
