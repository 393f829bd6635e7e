/*
 * Runs a single worker loop that takes items from the shared upload queue (the
 * UploadServiceItemMediator singleton) one at a time. For each item it hashes the file, optionally
 * resizes it, posts the upload, polls its progress, records the resulting status and error on the
 * item, and then decides whether to continue, pause, retry or idle. Bound clients feed in account
 * info, manual items, ignore lists and a request flag for automatic upload. The worker consumes
 * that flag when it idles or wakes, and asks the helper to start a local scan whose loader
 * callbacks enqueue the items they find and wake the worker. Two locks guard the state that client
 * threads and the worker share: the auto-start flag and the time of the last activity request.
 * Progress, start, success, empty-queue and finish events go out as broadcasts.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoBaseService;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.exception.PendingException;
import com.draratro.pmo.pmoa.application.exception.ResizeFailedException;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.pmolib.api.exception.UploadFileException;
import com.draratro.pmo.pmoa.pmolib.api.future.UploadFileFuture;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;
import com.draratro.sqhash.SonyQuickHashException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Acts both as a bindable service and as the listener that receives the items found by the local
 * automatic-upload loader.
 */
public class UploadService extends PmoBaseService
                           implements AutoUploadLocalItemLoader.LoadItemListener {
    private static final String TAG = "UploadService";
    private static final String UPLOAD_TYPE_ALL_SYNC = "all_sync";
    private static final String UPLOAD_TYPE_MANUAL = "manual";
    /**
     * Milliseconds between two progress polls of a running upload request.
     */
    private static final int POLLING_INTERVAL = 1000;
    /**
     * Seconds to wait for the final result once polling has stopped.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 30;
    /**
     * Milliseconds to pause after an ordinary failure before the next item is taken.
     */
    private static final int RETRY_INTERVAL = 10000;
    /**
     * Milliseconds between the finish progress notification and the finish broadcast.
     */
    private static final int SLEEPTIME_UPLOAD_COMPLETED_BROADCAST_DELAY = 5000;
    /**
     * Grace period in milliseconds after an activity request, during which automatic upload work
     * is held back; isElapsedFromLastActivityWebRequest compares against it.
     */
    private static final int SLEEPTIME_AFTER_LAST_ACTIVITY_WEBREQUEST = 5000;
    /**
     * Milliseconds to let a freshly started local scan deliver items before the worker looks at
     * the queue again.
     */
    private static final int SLEEPTIME_AFTER_STARTENUM_LOACLCONTENTS = 3000;

    /**
     * Extra keys carried by the per-item success broadcast that uploadOneItemRequest sends.
     */
    public static final String INTENT_KEY_UPLOAD_NEW_ITEM_ID = "INTENT_KEY_UPLOAD_NEW_ITEM_ID";
    public static final String INTENT_KEY_UPLOAD_MY_COLLECTION_ID = "INTENT_KEY_UPLOAD_MY_COLLECTION_ID";
    public static final String INTENT_KEY_UPLOAD_SS_COLLECTION_ID = "INTENT_KEY_UPLOAD_SS_COLLECTION_ID";

    /**
     * When true, auto items that completed also count toward sending the end-of-batch notification
     * in getNextUploadItem; otherwise only manual items do.
     */
    public static boolean IS_AUTO_UPLOAD_PROGRESS_ENABLED = false;

    /**
     * Guards mNeedStartAutoUploadProccess, which client threads set and the worker thread reads
     * and clears.
     */
    private static final Object LOCK_START_AUTO_UPLOAD_FLAG = new Object();
    /**
     * Guards mLastBeginRequestTimeByActivity, which is written by callers of
     * onBeginRequestFromActivity and read by the worker.
     */
    private static final Object LOCK_LAST_REQUEST_TIME = new Object();

    private IBinder mBinder = new UploadServiceBinder();
    /**
     * Stays true until the first item is dequeued, so an empty queue at startup never produces a
     * finish notification.
     */
    private boolean mFirstNotificationFlag = true;

    private AutoUploadItemResolver mAutoUploadItemResolver;
    private UploadServiceHelper mUploadServiceHelper;
    private ProxyFileManager mProxyFileManager;
    /**
     * Records whether an item of each kind was handed out since the queue last ran dry;
     * getNextUploadItem reads and resets both when the queue is empty.
     */
    private boolean mExistManualUploadItem = false;
    private boolean mExistAutoUploadItem = false;
    /**
     * Pending request to start an automatic upload scan; consumed, at most once per request, by
     * startAutoUploadProcessIfNeed.
     */
    private boolean mNeedStartAutoUploadProccess = false;
    /**
     * Private copy of the current account, set by setUserInfo; null until the first successful
     * call, and the auto-upload paths depend on it.
     */
    private AccountInfoDto mAccountInfo;
    /**
     * Starts at construction time, so automatic work is also deferred for the first five seconds
     * after the service is created.
     */
    private Date mLastBeginRequestTimeByActivity = new Date();


    public UploadService() {
        PmoLog.v(TAG);
    }

    /**
     * Worker body supplied to the base service; delegates to executeUpload, which loops until
     * interrupted or until an unexpected throwable escapes.
     */
    @Override
    protected void execute() {
        PmoLog.v(TAG);
        executeUpload();
    }

    /**
     * Returns the binder whose getService hands clients this very instance, so they call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        PmoLog.v(TAG);
        return mBinder;
    }

    /**
     * The helper and the resolver are built before startThread, so the worker can find both once
     * it runs. An exception here is only logged and may leave fields null, which is why most
     * methods check for null first.
     */
    @Override
    public void onCreate() {
        PmoLog.v(TAG);

        try {
            super.onCreate();
    
            mUploadServiceHelper =  new UploadServiceHelper(this.getBaseContext());
            mUploadServiceHelper.onCreate();
            mAutoUploadItemResolver = new AutoUploadItemResolver(this.getBaseContext(), this);
    
            startThread();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Refreshes the account on each start command. A null or empty account leaves the previous one
     * in place, and START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PmoLog.v(TAG);

        try {
            AccountInfoDto accountInfo = AccountManager.getMyAccountInfo(this);
            if (accountInfo == null || accountInfo.isEmpty()) {
                // nop
            } else {
                this.setUserInfo(accountInfo);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return START_STICKY;
    }


    /**
     * Tears down the helper and releases the shared queue singleton after the base class has shut
     * down.
     */
    @Override
    public void onDestroy() {
        PmoLog.v(TAG);

        super.onDestroy();

        if (null != mUploadServiceHelper) {
            mUploadServiceHelper.onDestroy();
        }
        UploadServiceItemMediator.releaseInstance();
    }

    /**
     * Validates the account, keeps a copy, points the resolver at the user id and creates a new
     * proxy file manager for resized copies. Any failed check or exception is only logged and
     * leaves the previous account and manager unchanged, and the resolver must already exist.
     */
    public void setUserInfo(AccountInfoDto accountInfo) {
        PmoLog.v(TAG);
        
        try {
            if (null == mAutoUploadItemResolver) {
                throw new IllegalStateException("mAutoUploadItemResolver == null");
            }
            
            if (null == accountInfo || accountInfo.isEmpty()) {
                throw new IllegalArgumentException("accountInfo == empty");
            }
            
            if (null == accountInfo.mImageContentThreshold) {
                throw new IllegalArgumentException("accountInfo.mImageContentThreshold == null");
            }

            mAccountInfo = new AccountInfoDto(accountInfo);
            
            mAutoUploadItemResolver.setPmoUserId(mAccountInfo.mUserId);
    
            mProxyFileManager = new ProxyFileManager(this.getBaseContext(), DiskCacheController.DirId.PROXYS);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Order matters here. stopAutoUpload(true) runs while mAccountInfo still holds the old user,
     * so it is the old user's last-checked info that is wiped. The queues and the notification are
     * then cleared, the new user's last-checked info is reset, and only then does the new account
     * take effect.
     */
    public void onUserChanged(AccountInfoDto newAccountInfoDto) {
        PmoLog.v(TAG);
        
        this.stopAutoUpload(true);
        this.clearQueue();
        this.clearNotification();

        if (null != newAccountInfoDto && null != mUploadServiceHelper) {
            mUploadServiceHelper.saveLastCheckedInfo(this, newAccountInfoDto.mUserId, null, null);
        }

        this.setUserInfo(newAccountInfoDto);
    }
    

    /**
     * Marks a fresh activity request, which holds back automatic upload steps for the next five
     * seconds.
     */
    public void onBeginRequestFromActivity() {
        PmoLog.v(TAG);

        synchronized (LOCK_LAST_REQUEST_TIME) {
            mLastBeginRequestTimeByActivity = new Date();
        }
    }

    /**
     * first is true while manual items are queued and the worker thread runs; second is true while
     * auto items are queued, the helper is starting, or a local scan is running.
     */
    public Pair<Boolean, Boolean> isUploading() {
        PmoLog.v(TAG);

        return new Pair<Boolean, Boolean>(this.isUploadingManual(), this.isUploadingAuto());
    }

    /**
     * Checks only the helper's device and user conditions for automatic upload, and returns false
     * when the helper or the account is missing.
     */
    public boolean canExecuteAutoUploadProcessOnlyDeviceStatus() {
        boolean bRet = false;

        PmoLog.v(TAG);

        if (null == mUploadServiceHelper) {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
        } 
        else if (null == mAccountInfo) {
            PmoLog.e(TAG, "mAccountInfo == null");
        }
        else {
            bRet = mUploadServiceHelper.canAutoUpload(mAccountInfo.mUserId);
        }

        return bRet;
    }

    /**
     * Only raises the request flag and clears the helper's cancel flag; nothing starts until the
     * worker next calls startAutoUploadProcessIfNeed, which happens when it idles or is woken.
     */
    public void startAutoUpload() {
        PmoLog.v(TAG);

        synchronized (LOCK_START_AUTO_UPLOAD_FLAG) {
            mNeedStartAutoUploadProccess = true;
        }

        mUploadServiceHelper.setCancelFlag(false);
    }

    /**
     * Withdraws any pending start request, cancels helper work, optionally wipes the current
     * user's last-checked info, stops the local scan, and drops the auto items still queued.
     * Manual items are left alone.
     */
    public void stopAutoUpload(boolean clearLastCheckedInfo) {
        PmoLog.v(TAG);

        synchronized (LOCK_START_AUTO_UPLOAD_FLAG) {
            mNeedStartAutoUploadProccess = false;
        }

        if (null != mUploadServiceHelper) {
            mUploadServiceHelper.setCancelFlag(true);
            if (clearLastCheckedInfo) {
                String userId = null;
                if (null != mAccountInfo) {
                    userId = mAccountInfo.mUserId;
                }
                
                if (!TextUtils.isEmpty(userId)) {
                    mUploadServiceHelper.saveLastCheckedInfo(this, userId, null, null);
                }
            }
        } else {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
        }

        if (null != mAutoUploadItemResolver) {
            mAutoUploadItemResolver.postStopEnumLocalItem();
        } else {
            PmoLog.e(TAG, "mAutoUploadItemResolver == null");
        }

        UploadServiceItemMediator.clearAutoUploadQueueIfRemained();
    }

    /**
     * Passes file paths to the helper, which records them as ignored through the resolver so
     * automatic upload skips them.
     */
    public void addIgnoreItemsBySharer(ArrayList<String> filePaths) {
        PmoLog.v(TAG);

        if (null == mUploadServiceHelper) {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
        } else {
            mUploadServiceHelper.addIgnoreItemsBySharer(mAutoUploadItemResolver, filePaths);
        }
    }

    /**
     * Same as addIgnoreItemsBySharer, but keyed by content hashes of deleted items.
     */
    public void addIgnoreItemsByDeletedItems(ArrayList<String> hashList) {
        PmoLog.v(TAG);

        if (null == mUploadServiceHelper) {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
        } else {
            mUploadServiceHelper.addIgnoreItemsByDeletedItems(mAutoUploadItemResolver, hashList);
        }
    }


    /**
     * Enqueues every item, then persists the manual queue once after the loop. It does not wake
     * the worker.
     */
    public void addUploadItems(List<UploadServiceItem> uploadItems) {
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        for (UploadServiceItem uploadItem : uploadItems) {
            uploadItemMediator.addUploadItem(uploadItem);
        }

        uploadItemMediator.saveManualUploadQueue();
    }


    /**
     * Lets the mediator refresh its queues, then persists the manual queue so the saved copy
     * matches.
     */
    public void refreshQueue() {
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        uploadItemMediator.refreshAllQueues();
        uploadItemMediator.saveManualUploadQueue();
    }

    /**
     * Empties both queues and persists the now-empty manual queue.
     */
    public void clearQueue() {
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        uploadItemMediator.clearAllQueues();
        uploadItemMediator.saveManualUploadQueue();
    }

    
    /**
     * True when the mediator reports no item in any queue.
     */
    public boolean isUploadQueueEmpty() {
        PmoLog.v(TAG);

        boolean bRet;
        
        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        bRet = !uploadItemMediator.hasUploadItem();

        return bRet;
    }
    
    /**
     * True when the mediator reports no manual item.
     */
    public boolean isManualUploadQueueEmpty() {
        PmoLog.v(TAG);

        boolean bRet;
        
        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        bRet = !uploadItemMediator.hasUploadItemInManual();

        return bRet;
    }


    /**
     * True when the mediator reports a failed manual item.
     */
    public boolean hasManualUploadErrorItem() {
        PmoLog.v(TAG);

        boolean bRet;

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        bRet = uploadItemMediator.hasErrorItemInManual();

        return bRet;
    }

    /**
     * Removes the upload notification that the progress calls post.
     */
    public void clearNotification() {
        PmoLog.v(TAG);

        Notification.dissmiss(this, 1);
    }

    /**
     * Each pass takes the next item (getNextUploadItem waits there until one exists), uploads it,
     * and always hands the outcome to afterUploadOneItem. An interruption puts the current item
     * back to WAITING and ends the loop; any other exception fails the item and the loop
     * continues.
     */
    private void executeUpload() {
        PmoLog.v(TAG);

        try {
            // Obtains the mediator singleton once before entering the loop.
            UploadServiceItemMediator.getInstance();

            while (true) {
                UploadServiceItem uploadItem = null;
                boolean succeeded = false;

                try {
                    uploadItem = getNextUploadItem();
                    if (null == uploadItem) {
                        // getNextUploadItem returns an item or throws, so this is only a guard.
                        throw new IllegalStateException("uploadItem == null");
                    }

                    succeeded = uploadOneItemCore(uploadItem);
                } catch (InterruptedException e) {
                    if (null != uploadItem) {
                        uploadItem.updateStatus(UploadServiceItem.UploadStatus.WAITING);
                    }

                    throw e;
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    succeeded = false;

                    // ProgressUpdate Callback後に例外が発生した場合
                    if (null != uploadItem) {
                        // An error already set on a FAILED item is kept; only items that have not
                        // yet failed get FAILED with UNKNOWN.
                        if (UploadServiceItem.UploadStatus.FAILED != uploadItem.getStatus()) {
                            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
                            uploadItem.updateError(UploadFileResult.UploadError.UNKNOWN);
                        }
                    }
                }

                // Also runs after failures; with a null item it only logs.
                afterUploadOneItem(uploadItem, succeeded);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns the next queued item and records its kind. When the queue is empty, it closes the
     * batch once: notifies and broadcasts the finish, tells the widget, resets the kind flags,
     * lets the helper run its after-auto work, broadcasts the empty queue, and idles until woken.
     * For example, after two manual items finish, the next pass sends the finish once; the pass
     * after that sees both flags false and only idles.
     */
    private UploadServiceItem getNextUploadItem() throws InterruptedException {
        PmoLog.v(TAG);

        UploadServiceItem item = null;

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        
        while (!Thread.interrupted()) {

            item = uploadItemMediator.getNextUploadItem();
            if (null != item) {
                // Once any item has been handed out, later empty-queue passes are allowed to
                // notify.
                mFirstNotificationFlag = false; // Auto, Hand共に送信可能なアイテムを期に初期化

                if (item.isAutoUploadItem()) {
                    mExistAutoUploadItem = true;
                } else {
                    mExistManualUploadItem = true;
                }

                return item;
            }


            // アイテムが存在しない場合
            boolean bNotify = mExistManualUploadItem;

            // Completed auto items count only when auto progress is enabled and an auto item was
            // processed in this batch.
            if (IS_AUTO_UPLOAD_PROGRESS_ENABLED && mExistAutoUploadItem) {
                bNotify = bNotify || uploadItemMediator.hasCompletedItemInAuto();
            }

            // アップロードが終了
            if (!mFirstNotificationFlag && bNotify) {
                UploadServiceHelper.notifyUploadProgress(this, 2, false);

                // Blocks the worker for five seconds before the finish broadcast, after the
                // progress notification.
                this.sleepThread(SLEEPTIME_UPLOAD_COMPLETED_BROADCAST_DELAY);

                Intent intent = new Intent();
                intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_MANUAL_UPLOAD_FINISHED");
                this.getBaseContext().sendBroadcast(intent);
            }

            // The widget hears about every finished batch, including auto-only batches that
            // produced no notification.
            if (mExistManualUploadItem || mExistAutoUploadItem) {
                RecallWidgetControlService.sendActionUploadFinish(this);
            }

            // flagの初期化
            if (mExistManualUploadItem) {
                mExistManualUploadItem = false;
            }

            if (mExistAutoUploadItem) {
                mExistAutoUploadItem = false;
                if (null != mUploadServiceHelper) {
                    // The helper gets one after-auto call per batch that contained auto items.
                    mUploadServiceHelper.afterAutoUploadItem(this, mAccountInfo, mAutoUploadItemResolver);
                }
            }

            // Sent on every empty pass, including the first pass after startup.
            broadcastUploadQueueEmpty();
            sleepThreadUntilNextWakeupOrThrow();
        }

        // Reached only when Thread.interrupted reports an interruption, which also clears the
        // flag; the exception carries the interruption up to executeUpload.
        throw new InterruptedException();
    }

    private boolean isUploadingManual() {
        PmoLog.v(TAG);

        boolean bRet = false;

        // Manual upload counts only while the base service's worker thread runs.
        if (super.isThreadRunning()) {
            UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
            bRet = uploadItemMediator.hasUploadItemInManual();
        }

        return bRet;
    }

    private boolean isUploadingAuto() {
        PmoLog.v(TAG);

        boolean bRet = false;

        // Returns false when the resolver or the helper is missing.
        if (null == mAutoUploadItemResolver) {
            PmoLog.e(TAG, "mAutoUploadItemResolver == null");
        }
        else if (null == mUploadServiceHelper) {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
        }
        else {
            UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
            bRet = uploadItemMediator.hasUploadItemInAuto() || mUploadServiceHelper.isAutoUploadStarting() || mAutoUploadItemResolver.isRunningEnumLocalItem();
        }

        return bRet;
    }

    /**
     * Clears the proxy cache directory of resized copies before idling. It checks for a pending
     * auto-start request both before and after the sleep, so a request made while the worker
     * sleeps takes effect right after wakeupThread. Interruption of the sleep propagates to the
     * caller.
     */
    private void sleepThreadUntilNextWakeupOrThrow() throws InterruptedException {
        PmoLog.v(TAG);

        if (null != mProxyFileManager) {
            try {
                mProxyFileManager.clearCacheDir();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
        } else {
            PmoLog.w(TAG, "mProxyFileMgr == null");
        }

        this.startAutoUploadProcessIfNeed();

        PmoLog.d(TAG, "!! sleepThread() !!");
        super.sleepThread();
        PmoLog.d(TAG, "!! wake up !!");

        this.startAutoUploadProcessIfNeed();
    }

    private void startAutoUploadProcessIfNeed() throws InterruptedException {
        PmoLog.v(TAG);

        // Without an account the method returns before touching the flag, so a pending request
        // stays set for a later pass.
        if (null == mAccountInfo || mAccountInfo.isEmpty()) {
            PmoLog.e(TAG, "mAccountInfo == empty");
            return;
        }

        synchronized (LOCK_START_AUTO_UPLOAD_FLAG) {
            if (!mNeedStartAutoUploadProccess) {
                PmoLog.d(TAG, "mNeedStartAutoUploadProccess == false");
                return;
            }

            // 2度自動アップロードのキックを行わないようにフラグを落とす
            mNeedStartAutoUploadProccess = false;
        }

        if (null == mUploadServiceHelper) {
            PmoLog.e(TAG, "mUploadServiceHelper == null");
            return;
        }

        // アクティビティのリクエスト直後は自動UPLOAD処理の開始を遅延させる。
        if (!this.isElapsedFromLastActivityWebRequest()) {
            PmoLog.d(TAG, "sleep for activity request.");
            super.sleepThread(SLEEPTIME_AFTER_LAST_ACTIVITY_WEBREQUEST);
        }

        Intent intent = new Intent();
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_AUTO_UPLOAD_STARTED");
        this.getBaseContext().sendBroadcast(intent);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();

        // The helper returns true when it started a local scan; the worker then sleeps three
        // seconds so the loader can enqueue items. Otherwise, if the queue is empty, clients are
        // told right away.
        boolean bStartEnum = mUploadServiceHelper.startAutoUpload(getRequestManager(), mAccountInfo, mAutoUploadItemResolver, uploadItemMediator);
        if (bStartEnum) {
            super.sleepThread(SLEEPTIME_AFTER_STARTENUM_LOACLCONTENTS);
        }
        else if (null != uploadItemMediator && !uploadItemMediator.hasUploadItem()) {
            broadcastUploadQueueEmpty();
        }
    }

    /**
     * Post-processing for one item. It arms a retry on failure, persists the manual queue, updates
     * the ignore DB, and handles a server-busy wait. For failures that were not cancellations it
     * chooses what to do next: move on, pause ten seconds, or idle until woken.
     */
    private void afterUploadOneItem(UploadServiceItem uploadItem, boolean succeeded) throws InterruptedException {
        PmoLog.v(TAG);
        
        if (null == uploadItem) {
            PmoLog.e(TAG, "uploadItem == null");
            return;
        }

        if (!succeeded) {
            // Run only for failures; the helper decides whether the item gets another attempt.
            mUploadServiceHelper.setRetryIfNeed(uploadItem);
        }

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        uploadItemMediator.saveManualUploadQueue();

        // 除外DB用
        mUploadServiceHelper.addIgnoreItemsByUploadedItemState(mAutoUploadItemResolver, uploadItem);

        // This status comes from uploadOneItemRequest when the server returned a wait time; that
        // path returns true, so succeeded is true here.
        if ( uploadItem.getStatus() == UploadServiceItem.UploadStatus.SKIPPED_BY_SERVER_BUSY ) {
            if (uploadItem.isAutoUploadItem()) {
                // Pending manual items take priority: the busy auto item only has its error
                // cleared and the worker moves on without waiting.
                if (uploadItemMediator.hasUploadItemInManual()) {
                    // 強制アップロードが存在する場合
                    // エラーステータスのクリアのみ
                    uploadItem.updateError(UploadFileResult.UploadError.NONE);
                    return;
                }

                // 待ち時間を再取得
                Long waitTime = uploadItem.getAutoUploadWaitTime();
                if (null != waitTime) {
                    // The wait time is in seconds; for example, 30 becomes 30000 ms of sleep. Zero
                    // or negative values are logged and nothing is waited.
                    long ms = waitTime * 1000;
                    if (0 < ms) {
                        PmoLog.d(TAG, "wait for ServerBusy. time = " + ms);
                        super.sleepThread(ms);
                    } else {
                        // error!!
                        PmoLog.e(TAG, "second is invalid.");
                    }
                } else {
                    // error!!
                    PmoLog.e(TAG, "wait time is invalid.");
                }
                // A busy auto item returns here, before the failure handling below.
                return;
            } else {
                // error!!
                PmoLog.e(TAG, "uploadItem is invalid status.");
            }
        }

        UploadFileResult.UploadError error = uploadItem.getError();
        // Cancelled items and successes end here with no further pause.
        if ( !succeeded && ! uploadItem.isCancelled() ) {
            if (error == UploadFileResult.UploadError.FILE_NOT_FOUND) {

                UploadServiceHelper.notifyUploadProgress(this, 3, uploadItem.isAutoUploadItem());

                // ファイルが見つからない場合はアップロードをスキップして、次のアイテムへ
                PmoLog.e(TAG, "skipped by FILE_NOT_FOUND");
            }
            else if (error == UploadFileResult.UploadError.TOKEN_EXPIRED) {
                PmoLog.e(TAG, "slept by TOKEN_EXPIRED");

                // Stops automatic upload and wipes the last-checked info; the worker then idles
                // below until something wakes it.
                this.stopAutoUpload(true);
                
                UploadServiceHelper.notifyUploadProgress(this, 3, uploadItem.isAutoUploadItem());

                UploadServiceHelper.onTokenExpired(this);

                if (uploadItem.isAutoUploadItem()) {
                    UploadServiceHelper.notifyUploadFailedByTokenExpired(this);
                }

                sleepThreadUntilNextWakeupOrThrow();
            }
            else if (error == UploadFileResult.UploadError.LIBRARY_NOT_FOUND) {
                PmoLog.e(TAG, "slept by LIBRARY_NOT_FOUND");
                
                // The worker idles until woken instead of retrying right away.
                sleepThreadUntilNextWakeupOrThrow();
            }
            else if (error == UploadFileResult.UploadError.STORAGE_FULL) {
                // The branch depends only on whether any item remains in the queue, not on the
                // item's kind: with nothing left it notifies and idles, otherwise it moves on to
                // the next item.
                if (!uploadItemMediator.hasUploadItem()) {
                    UploadServiceHelper.notifyUploadProgress(this, 3, uploadItem.isAutoUploadItem());
                    PmoLog.e(TAG, "slept by STORAGE_FULL (ManualUpload)");
                    sleepThreadUntilNextWakeupOrThrow();
                } else {
                    PmoLog.e(TAG, "skipped by STORAGE_FULL (AutoUpload)");
                }
            }
            else if (uploadItem.isAlreadyRetried()) {
                // Same rule as STORAGE_FULL, applied to items whose retry has already been used.
                if (!uploadItemMediator.hasUploadItem()) {
                    UploadServiceHelper.notifyUploadProgress(this, 3, uploadItem.isAutoUploadItem());
                    sleepThreadUntilNextWakeupOrThrow();
                } else {
                    PmoLog.e(TAG, "uploadItem.isAlreadyRetried(), AutoUpload, SKIP.");
                }
            }
            else {
                // 次のアップロードまで少しインターバルをとる
                super.sleepThread(RETRY_INTERVAL);
            }
        }
    }

    /**
     * Tells listeners that the queue has no items; sent from several idle and scan-finish paths.
     */
    private void broadcastUploadQueueEmpty() {
        PmoLog.v(TAG);

        Intent intent = new Intent();
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_UPLOAD_QUEUE_IS_EMPTY");
        this.getBaseContext().sendBroadcast(intent);
    }

    /**
     * Prepares and uploads one item. For auto items it checks that automatic upload is allowed,
     * skips hashes found in the ignore DB, and defers if an activity request is recent. It then
     * reads the EXIF date for JPEGs, resizes when needed, and uploads. Each known exception
     * becomes a status and error on the item; interruption is rethrown. A PendingException counts
     * as success, so afterUploadOneItem takes no failure path for a skipped or deferred item.
     */
    private boolean uploadOneItemCore(UploadServiceItem uploadItem) throws FileNotFoundException, UnsatisfiedLinkError, InterruptedException {
        PmoLog.v(TAG);

        if (null == uploadItem) {
            throw new IllegalStateException("uploadItem == null");
        }

        boolean isSuccessful = false;

        try {
            boolean isAutoUpload = uploadItem.isAutoUploadItem();
            String srcFilePath = uploadItem.getPath();

            if (isAutoUpload) {
                // Needs mAccountInfo to be set. If automatic upload is no longer allowed, it is
                // stopped without wiping last-checked info and the item fails as CANCELLED.
                if (!mUploadServiceHelper.canAutoUpload(mAccountInfo.mUserId)) {
                    this.stopAutoUpload(false);
                    throw new NotReadyException("!canAutoUpload()");
                }
            }

            UploadServiceHelper.notifyUploadProgress(this,
                                                     1,
                                                     isAutoUpload);

            Intent intent = new Intent();
            // Sent for auto items as well as manual ones.
            intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_MANUAL_UPLOAD_STARTED");
            this.getBaseContext().sendBroadcast(intent);

            //
            // ハッシュ生成
            //
            UploadServiceHelper.generateHashValues(uploadItem);

            if (isAutoUpload) {
                // The hash fields filled just above are what the ignore-DB lookup and the upload
                // request use.
                boolean isIgnoreItem = mAutoUploadItemResolver.isIgnoreItemByHash(uploadItem.getHash(), uploadItem.getHashVer());
                if (isIgnoreItem) {
                    uploadItem.updateStatus(UploadServiceItem.UploadStatus.SKIPPED_BY_IGNORE_DB);
                    uploadItem.updateError(UploadFileResult.UploadError.NONE);
                    throw new PendingException("file: " + uploadItem.getName());
                }

                // Within the activity grace period, the item goes back to WAITING, the worker
                // sleeps five seconds, and the item ends as not failed.
                if (!this.isElapsedFromLastActivityWebRequest()) {
                    uploadItem.updateStatus(UploadServiceItem.UploadStatus.WAITING);

                    PmoLog.d(TAG, "sleep: " + SLEEPTIME_AFTER_LAST_ACTIVITY_WEBREQUEST);
                    super.sleepThread(SLEEPTIME_AFTER_LAST_ACTIVITY_WEBREQUEST);

                    throw new PendingException("file: " + uploadItem.getName());
                }

                // インターバルの間に自動アップロードを停止している可能性があるため再度確認
                if (!mUploadServiceHelper.canAutoUpload(mAccountInfo.mUserId)) {
                    this.stopAutoUpload(false);
                    throw new NotReadyException("!canAutoUpload()");
                }
            }

            //
            // JPEGの場合に画像の作成日時をExifデータから取得
            //
            if (MimeTypeUtil.isJpegImage(uploadItem.getMimeType())) {
                Date dateTimeOriginal = JpegUtil.getExifDateTimeOriginal(new File(srcFilePath));

                if (null != dateTimeOriginal) {
                    long recordedDate = dateTimeOriginal.getTime();
                    uploadItem.setCreatedDate(recordedDate);
                }
            }

            //
            // リサイズ
            //
            String uploadFilePath = mUploadServiceHelper.resizeImageIfNeed(this, uploadItem, mAccountInfo, mProxyFileManager);
            if (TextUtils.isEmpty(uploadFilePath)) {
                throw new ResizeFailedException("uploadFilePath == empty");
            }

            //
            // アップロード
            //
            isSuccessful = uploadOneItemRequest(uploadItem, uploadFilePath, srcFilePath);

            // A differing path means a proxy was uploaded; it is deleted afterward unless the item
            // is flagged as original.
            if (0 != uploadItem.getPath().compareTo(uploadFilePath)) {
                if (!uploadItem.getIsOriginal()) {
                    if (null != mProxyFileManager) {
                        mProxyFileManager.deleteProxyFile(uploadFilePath);
                    } else {
                        PmoLog.e(TAG, "mProxyFileMgr == null");
                    }
                }
                else {
                    PmoLog.e(TAG, "0 == uploadItem.getPath().compareTo(path)");
                }
            }
        } catch (PendingException e) {
            PmoLog.e(TAG, e.getMessage());
            // The skip paths (ignore DB, activity grace) report success so no retry or error
            // handling follows.
            isSuccessful = true;
        } catch (NotReadyException e) {
            PmoLog.e(TAG, e.getMessage());
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateError(UploadFileResult.UploadError.CANCELLED);
        } catch (UnsatisfiedLinkError e) {
            PmoLog.e(TAG, e);
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateError(UploadFileResult.UploadError.LIBRARY_NOT_FOUND);
        } catch (SonyQuickHashException e) {
            PmoLog.e(TAG, e);
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateError(UploadFileResult.UploadError.CREATE_HASH);
        } catch (ResizeFailedException e) {
            PmoLog.e(TAG, e);
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateError(UploadFileResult.UploadError.CREATE_RESIZE_IMAGE);
        } catch (FileNotFoundException e) {
            PmoLog.e(TAG, e);
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateError(UploadFileResult.UploadError.FILE_NOT_FOUND);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // Keeps an error already recorded during the request, for example from progress
            // handling.
            if (uploadItem.getStatus() != UploadServiceItem.UploadStatus.FAILED) { 
                // ProgressUpdate Callback時に失敗している場合を想定
                uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
                uploadItem.updateError(UploadFileResult.UploadError.UNKNOWN);
            }
        }

        return isSuccessful;
    }

    /**
     * Posts the upload request and polls it every second, updating the item's progress, until it
     * reaches 100, fails or is cancelled. It then collects the result with a 30-second timeout and
     * maps exceptions to error codes. A failed or cancelled upload that still got a server id is
     * deleted on the server. It handles a server-busy answer, adds the new item to a collection,
     * and sets the final status. Returns false only when the item failed.
     */
    private boolean uploadOneItemRequest(UploadServiceItem uploadItem, String uploadFilePath, String uploadOriginalPath) throws InterruptedException {
        PmoLog.v(TAG);

        long recordedDate = uploadItem.getCreatedDate();
        // A negative date becomes 0 before it is sent.
        if (recordedDate < 0) {
            PmoLog.e(TAG, "invalid recordedDate: " + recordedDate);
            recordedDate = 0; 
        }

        Long userData = null;
        if (uploadItem.isAutoUploadItem()) {
            // An auto item that was told to wait earlier sends its wait time back with the new
            // request.
            userData = uploadItem.getAutoUploadWaitTime();
            if (null != userData) {
                PmoLog.d(TAG, "already waited.");
            }
        }

        // 自動アップロードか通常アップロードかでアップロード種別を切り替える
        String uploadType;

        if (uploadItem.isAutoUploadItem()) {
            uploadType = UPLOAD_TYPE_ALL_SYNC;
        } else {
            uploadType = UPLOAD_TYPE_MANUAL;
        }

        UploadFileFuture future = 
                getRequestManager().postUploadFileRequest( uploadFilePath,
                                                           uploadOriginalPath,
                                                           null,
                                                           null,
                                                           recordedDate,
                                                           uploadItem.getHash(),
                                                           uploadItem.getHashType(),
                                                           uploadItem.getHashVer(),
                                                           uploadItem.getHashLibraryVer(),
                                                           uploadItem.isAutoUploadItem(),
                                                           uploadItem.getIsOriginal(),
                                                           uploadType,
                                                           userData,
                                                           null );

        // Marked UPLOADING only after the request has been posted.
        uploadItem.updateStatus(UploadServiceItem.UploadStatus.UPLOADING);

        int progress;
        // For example, progress readings of 40, 80 and 100 mean about three seconds of polling;
        // cancellation and failure leave the loop before progress is read.
        do {
            super.sleepThread(POLLING_INTERVAL);

            if (uploadItem.isCancelled()) {
                future.cancel();
                break;
            }

            if (future.isFailed()) {
                break;
            }

            progress = future.getProgress();
            uploadItem.updateProgress(progress);

            PmoLog.d(TAG, "UploadProgress: " + progress);

        } while (progress < 100);

        UploadFileResult result = null;
        UploadFileResult.UploadError errorCode = UploadFileResult.UploadError.NONE;
        try {
            // Each exception maps to an error code; an ExecutionException whose cause is not an
            // UploadFileException leaves the code at NONE.
            result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            PmoLog.d(TAG, e);
            errorCode = UploadFileResult.UploadError.CANCELLED;
        } catch (ExecutionException e) {
            PmoLog.d(TAG, e);

            Throwable throwable = e.getCause();
            if (null != throwable && throwable instanceof UploadFileException) {
                UploadFileException ufEx = (UploadFileException) throwable;
                errorCode = ufEx.getUploadError();

                PmoLog.d(TAG, "UploadError: " + errorCode);
            }
        } catch (TimeoutException e) {
            PmoLog.d(TAG, e);
            errorCode = UploadFileResult.UploadError.UNKNOWN;
        }

        String uploadedId = future.getPmoItemId();
        // If the server already created an item but the upload failed or the user cancelled it,
        // that item is deleted. The delete waits without a timeout, and its errors are only
        // logged. The result is then discarded so the item counts as failed.
        if ( ( future.isFailed() || uploadItem.isCancelledManualy() )
             && ( !TextUtils.isEmpty( uploadedId ) )
             && getRequestManager() != null ) {
            try {
                List<String> items = new ArrayList<String>(1);
                items.add( uploadedId );

                getRequestManager().postDeleteItemsRequest(items, null, null).getResult();
            } catch (Exception ee) {
                PmoLog.e(TAG, ee);
            }

            result = null;
        }

        // Failure resets progress to 0 and keeps the mapped error code.
        if (null == result) {
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
            uploadItem.updateProgress(0);
            uploadItem.updateError(errorCode);

            PmoLog.d(TAG, "upload failed.");
            return false;
        }

        PmoLog.d(TAG, "upload succeeded. NewId = " + result.mUploadedItemId);

        // A wait time means the server was busy. The status and wait time are stored and true is
        // returned, so afterUploadOneItem performs the wait; no collection step or success
        // broadcast happens.
        if (null != result.mAutoUploadWaitTime) {
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.SKIPPED_BY_SERVER_BUSY);
            uploadItem.setAutoUploadWaitTime(result.mAutoUploadWaitTime);
            return true;
        }

        String myCollectionId = uploadItem.getAlbumId();
        String ssCollectionId = uploadItem.getSsCollectionId();
        // When both collection ids are set, the item is added to neither.
        if (!TextUtils.isEmpty(myCollectionId) && !TextUtils.isEmpty(ssCollectionId)) {
            // Note: CollectionIdが同時に存在することは無いはずだが、念のため確認
            PmoLog.e(TAG, "!isEmpty(albumId && ssCollectionId)");
        } else {
            if (!TextUtils.isEmpty(myCollectionId)) {
                // マイコレクションへ追加
                mUploadServiceHelper.addToAlbum(getRequestManager(), myCollectionId, result.mUploadedItemId);
            }

            if (!TextUtils.isEmpty(ssCollectionId)) {
                // ソーシャルシェアコレクションへ追加
                WebRequestManager.ResponseStatus response = addToSsCollection(getRequestManager(), ssCollectionId, result.mUploadedItemId);
                // A full or missing share collection fails the item even though the file was
                // uploaded; other statuses are only logged.
                switch (response) {
                    case SUCCEEDED:
                        // nop
                        break;
                    case LIMIT_REACHED:
                        uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
                        uploadItem.updateProgress(0);
                        uploadItem.updateError(UploadFileResult.UploadError.OPEN_ALBUM_ITEM_FULL);
                        return false;
                    case NOT_FOUND:
                        uploadItem.updateStatus(UploadServiceItem.UploadStatus.FAILED);
                        uploadItem.updateProgress(0);
                        uploadItem.updateError(UploadFileResult.UploadError.OPEN_ALBUM_NOT_FOUND);
                        return false;
                    default:
                        // ソーシャルシェアコレクションへ追加失敗でも次の処理へ進む
                        PmoLog.e(TAG, "ResponseStatus: " + response);
                        break;
                }
            }
        }

        // 衝突によるスキップ時は、ステータスを変更しておく 
        if(null != result.mSkipByConfricted && result.mSkipByConfricted.booleanValue() ) {
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.SKIPPED_BY_CONFLICT);
        } 
        else {
            uploadItem.updateStatus(UploadServiceItem.UploadStatus.COMPLETED);
        }

        // Only a non-empty returned id is stored on the item.
        if (null != result.mUploadedItemId && !result.mUploadedItemId.isEmpty()) {
            // 正常に成功したので成功コンテンツIDを保存する
            uploadItem.setPmoItemId(result.mUploadedItemId);
        }

        // Sent for auto and manual items alike; a null collection id becomes an empty string in
        // the extras.
        Intent intent = new Intent();
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_A_MANUAL_UPLOAD_SUCCEEDED");
        intent.putExtra(INTENT_KEY_UPLOAD_NEW_ITEM_ID, result.mUploadedItemId);
        intent.putExtra(INTENT_KEY_UPLOAD_MY_COLLECTION_ID, null != myCollectionId ? myCollectionId : "");
        intent.putExtra(INTENT_KEY_UPLOAD_SS_COLLECTION_ID, null != ssCollectionId ? ssCollectionId : "");
        this.getBaseContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Maps the outcome of adding to the share collection onto a ResponseStatus. No exception gives
     * SUCCEEDED, and a WebRequestException cause gives its own status. Interruption, a timeout or
     * another cause gives UNKNOWN. On interruption the thread's interrupt flag is restored, so the
     * worker's next sleep or queue check sees it.
     */
    private WebRequestManager.ResponseStatus addToSsCollection(WebRequestManager requestMgr, String ssCollectionId, String newItemId) {
        WebRequestManager.ResponseStatus response = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            mUploadServiceHelper.addToSsCollection(requestMgr, ssCollectionId, newItemId);
            response = WebRequestManager.ResponseStatus.SUCCEEDED;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);

            Throwable throwable = e.getCause();
            if (null != throwable && throwable instanceof WebRequestException) {
                WebRequestException wre = (WebRequestException) throwable;
                response = wre.getResponseStatus();
            }
        } catch (TimeoutException e) {
            PmoLog.e(TAG, e);
        }

        return response;
    }

    /////////////////////////////////////////////////////////////////////////
    // AutoUploadLocalItemLoader.LoadItemListener メソッド
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onProgressUpdate(ArrayList<UploadServiceItem> itemList) {
        // Receives a batch of items found by the local loader. An empty or null batch only
        // triggers the empty-queue broadcast when nothing is queued.
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        if (null == itemList || itemList.isEmpty()) {
            PmoLog.e(TAG, "items is invalid.");

            if (null != uploadItemMediator && !uploadItemMediator.hasUploadItem()) {
                broadcastUploadQueueEmpty();
            }

            return;
        }

        // Each item is enqueued, then the worker is woken so an idle loop takes them at once.
        for (UploadServiceItem item : itemList) {
            uploadItemMediator.addUploadItem(item);
        }

        // キューのアイテム数更新通知
        this.wakeupThread();
    }

    /**
     * When the scan finishes with nothing queued, clients are told the queue is empty.
     */
    @Override
    public void onLoadFinished() {
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        if (null != uploadItemMediator && !uploadItemMediator.hasUploadItem()) {
            broadcastUploadQueueEmpty();
        }
    }

    /**
     * Same as onLoadFinished, for a cancelled scan.
     */
    @Override
    public void onLoadCancelled() {
        PmoLog.v(TAG);

        UploadServiceItemMediator uploadItemMediator = UploadServiceItemMediator.getInstance();
        if (null != uploadItemMediator && !uploadItemMediator.hasUploadItem()) {
            broadcastUploadQueueEmpty();
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private boolean isElapsedFromLastActivityWebRequest() {
        // True only when more than five seconds have passed since the last activity request. For
        // example, a request at t checked at t+4000 gives false, and checked at t+6000 gives true.
        PmoLog.v(TAG);

        long nowTime = new Date().getTime();
        long lastRequestTime;

        synchronized (LOCK_LAST_REQUEST_TIME) {
            lastRequestTime = mLastBeginRequestTimeByActivity.getTime();
        }

        return nowTime - lastRequestTime > SLEEPTIME_AFTER_LAST_ACTIVITY_WEBREQUEST;
    }

    /**
     * Called when device conditions change. If automatic upload is not already running, it raises
     * the start request and wakes the worker, which starts the scan right after its sleep ends.
     */
    public void onDeviceStatusChangedForStartAutoUpload() {
        PmoLog.v(TAG);

        Pair<Boolean, Boolean> isRunning = this.isUploading();
        if (!isRunning.second.booleanValue()) { // 自動アップロード未実行
            this.startAutoUpload();
            this.wakeupThread();
        }
    }

    /**
     * Handed out by onBind; getService returns the enclosing service instance.
     */
    public class UploadServiceBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }
}
