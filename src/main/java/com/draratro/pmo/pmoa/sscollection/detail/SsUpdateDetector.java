/*
 * Watches one collection on a single background thread and reports its changes to a listener
 * through a Handler made on the thread that calls start(). A run first fetches the collection
 * info, retrying every 10 seconds until it succeeds, and compares its modified date with the
 * cached one. It then polls about every 10 seconds while the last seen change is within an hour of
 * now or the shared pending-item set is non-empty. Each detected change fetches participants and
 * the first page of items, refreshes the pending set and posts the results. A start() while
 * running only wakes the poller early through the mutex, and stop() sets the stop flag, kicks the
 * mutex and shuts the executor down.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionJoinedListResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.util.BinarySemaphore;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * start(), stop() and stopIfCurrent() hold the object monitor, while the worker thread reads
 * mStopped and waits on mMutex without it.
 */
class SsUpdateDetector {

    /**
     * Every callback is posted, not called directly, so it runs on the thread whose Looper the
     * Handler was bound to in start().
     */
    public static interface SsUpdateCheckListener {

        /**
         * Posted once per run, after the first successful collection fetch; the flag is true when
         * the modified date lies within an hour of now in either direction, for example 59 minutes
         * before or 59 minutes after.
         */
        void onUpdateChecked(boolean isUpdatedInOneHour,
                             SsCollectionItem collection);

        /**
         * Posted when the modified date differs from the cached or last seen one, or while polling
         * when the pending-set size changes; participantList is null if its request failed, while
         * recentItemList is non-null because updatePendingItemIdSet has already accepted it.
         */
        void onUpdateFound(SsCollectionItem collection,
                           List<SsParticipantItem> participantList,
                           List<LibraryItem> recentItemList);

        /**
         * Posted when the collection-info request fails with a NOT_FOUND response status; the run
         * then ends.
         */
        void onCollectionNotFound();
    }

    /**
     * 3,600,000 ms; the window for both the onUpdateChecked flag and the decision to keep polling.
     */
    private static final long ONE_HOUR_IN_MILLIS = (60 * 60 * 1000); // [msec]

    /**
     * Sort key sent with each items request; only the first page is read, so which items are
     * checked depends on this order.
     */
    private static final String REQUEST_RECENT_ITEM_ORDER = "recorded_date_desc";

    /**
     * Page size of that request: items beyond the first 100 are never checked, so a pending id
     * outside that page keeps its state in the set.
     */
    private static final int REQUEST_RECENT_ITEM_COUNT = 100;

    /**
     * Limit for each single request; when it expires the helpers return null instead of throwing.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 30; // [sec]

    /**
     * 10,000 ms, used both as the poll wait on mMutex and as the retry sleep in
     * getSsCollectionInfo.
     */
    private static final long CHECK_INTERVAL_IN_MILLIS = (10 * 1000); // [msec]

    private static final String TAG = "SsUpdateDetector";

    /**
     * Non-null from start() until stop(); start() uses it to tell a running worker from none, and
     * stopIfCurrent() compares against it.
     */
    private ExecutorService mExecutor;

    /**
     * Released by start() and stop() so the poller's timed tryAcquire returns before its 10
     * seconds are up.
     */
    private BinarySemaphore mMutex = new BinarySemaphore();

    /**
     * Set by stop() before the kick so the woken poller sees it in verifyInterrupted() and leaves;
     * cleared by each fresh start().
     */
    private boolean mStopped = false;


    /**
     * Validates, then either kicks the running worker or creates a one-thread executor for a new
     * run. Must be called on a thread with a Looper, since the no-arg Handler binds to it. The
     * remaining arguments of a call that only kicks are ignored; the running worker keeps its
     * original ones.
     */
    public synchronized void start(final WebRequestManager requestManager,
                                   final String collectionId,
                                   final Date cachedModifiedDate,
                                   final HashSet<String> pendingItemIdSet,
                                   final SsUpdateCheckListener listener) throws IllegalArgumentException, IllegalStateException {
        PmoLog.d(TAG);

        // パラメータチェック
        PmoVerifier.verifyRequestManager(requestManager);
        PmoVerifier.verifyCollectionId(collectionId);
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // 未起動チェック
        if (mExecutor != null) {
            // 起動済なら起きてもらう(キックされる)
            this.mMutex.release();
            return;
        }

        // Created here on the caller's thread, so the worker can post callbacks back to it.
        final Handler uiThreadHandler = new Handler();

        // A previous stop() leaves this true, and verifyInterrupted() would then end the new run
        // at once.
        this.mStopped = false;

        // 初期化(処理を開始)
        this.mExecutor = Executors.newFixedThreadPool(1);
        // Captured so the finishing run can tell whether mExecutor still refers to its own
        // executor, which a stop() followed by start() replaces.
        final ExecutorService executor = this.mExecutor;
        this.mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                checkForUpdate(requestManager, uiThreadHandler, collectionId, cachedModifiedDate, pendingItemIdSet, listener);
                // Clears mExecutor after the run ends, so the next start() launches a fresh run
                // instead of only kicking.
                stopIfCurrent(executor);
            }
        });
    }

    /**
     * Only sets the flag when no worker exists. shutdown() refuses new tasks, the release wakes a
     * poller waiting on mMutex, and shutdownNow() interrupts a worker blocked in a request or a
     * sleep.
     */
    public synchronized void stop() {
        PmoLog.d(TAG);
        try {
            this.mStopped = true; // 先に停止フラグをセット
            if (mExecutor != null) {
                // 処理停止(処理を停止)
                this.mExecutor.shutdown();
                // 止めた後に起きてもらう(キックする)
                this.mMutex.release();
                // 実行中の処理を中断
                this.mExecutor.shutdownNow();
                this.mExecutor = null;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Thread.interrupted() also clears the thread's interrupt flag, so a pending interrupt is
     * turned into this exception once.
     */
    private void verifyInterrupted() throws InterruptedException {
        if (this.mStopped) {
            throw new InterruptedException();
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * The listener runs later on the Handler's thread with the values passed here.
     */
    private static void notifyUpdateChecked(Handler uiThreadHandler,
                                            final SsUpdateCheckListener listener,
                                            final boolean isUpdatedInOneHour,
                                            final SsCollectionItem collection) {
        if (listener == null) {
            // アプリ異常
            throw new IllegalStateException("listener == null");
        }
        if (uiThreadHandler == null) {
            // アプリ異常
            throw new IllegalStateException("handler == null");
        }
        uiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                listener.onUpdateChecked(isUpdatedInOneHour, collection);
            }
        });
    }

    /**
     * Can be posted many times in one run, once for each change the poller detects.
     */
    private static void notifyUpdateFound(Handler uiThreadHandler,
                                          final SsUpdateCheckListener listener,
                                          final SsCollectionItem collection,
                                          final List<SsParticipantItem> participantList,
                                          final List<LibraryItem> recentItemList) {
        if (uiThreadHandler == null) {
            // アプリ異常
            throw new IllegalStateException("handler == null");
        }
        if (listener == null) {
            // アプリ異常
            throw new IllegalStateException("listener == null");
        }
        uiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                listener.onUpdateFound(collection, participantList, recentItemList);
            }
        });
    }

    /**
     * Posted at most once per run, because the NotFoundException that leads here ends
     * checkForUpdate.
     */
    private static void notifyCollectionNotFound(Handler uiThreadHandler,
                                                 final SsUpdateCheckListener listener) {
        if (uiThreadHandler == null) {
            // アプリ異常
            throw new IllegalStateException("handler == null");
        }
        if (listener == null) {
            // アプリ異常
            throw new IllegalStateException("listener == null");
        }
        uiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                listener.onCollectionNotFound();
            }
        });
    }

    /**
     * One run of the worker: an initial check, an optional update notice, then polling if needed.
     * No exception escapes: NotFoundException becomes onCollectionNotFound, and interruption or
     * any other failure is only logged before the runnable in start() clears the run.
     */
    private void checkForUpdate(WebRequestManager requestManager,
                                Handler uiThreadHandler,
                                String collectionId,
                                Date cachedModifiedDate,
                                HashSet<String> pendingItemIdSet,
                                SsUpdateCheckListener listener) {
        try {
            this.verifyInterrupted();

            PmoSsVerifier.verifyRequestManager(requestManager);
            PmoSsVerifier.verifyCollectionId(collectionId);

            Date now = new Date();
            long nowInMillis = now.getTime();
            PmoLog.d(TAG, "current date-time: " + now.toString() + " [msec]");

            // Blocks, retrying every 10 seconds, until info with a modified date arrives, the run
            // is stopped, or the server answers NOT_FOUND.
            SsCollectionItem collection = getSsCollectionInfo(requestManager, collectionId);
            long modifiedDateInMillis = collection.mModifiedDate.getTime();
            PmoLog.d(TAG, "modified date-time: " + collection.mModifiedDate.toString() + " [msec]");

            // Absolute difference, so a modified date ahead of the device clock counts as well:
            // now = 10,000,000 and modified = 12,400,000 give 2,400,000, inside the 3,600,000
            // limit.
            long diffInMillis = Math.abs(nowInMillis - modifiedDateInMillis);
            PmoLog.d(TAG, "diffInMillis: " + diffInMillis + " [msec]");

            boolean isUpdatedInOneHour = (0 <= diffInMillis && diffInMillis <= ONE_HOUR_IN_MILLIS);
            PmoLog.d(TAG, "isUpdatedInOneHour: " + isUpdatedInOneHour);

            // 前回チェック時と検出時の更新日時が異なっていたら
            boolean isUpdated = false;
            // A null cache means nothing was seen before, so such a run always reports an update.
            if (cachedModifiedDate != null) {
                if (cachedModifiedDate.getTime() != modifiedDateInMillis) {
                    isUpdated = true;
                }
            } else {
                isUpdated = true;
            }

            // チェック終了を通知
            SsUpdateDetector.notifyUpdateChecked(uiThreadHandler, listener, isUpdatedInOneHour, collection);

            // 更新を通知
            if (isUpdated) {
                // participantList is null when its request failed and is passed on unchanged.
                List<SsParticipantItem> participantList = SsUpdateDetector.getParticipantList(requestManager, collectionId);

                // A failed items request yields null, which makes updatePendingItemIdSet throw;
                // the general catch below then ends the run without polling.
                List<LibraryItem> recentItemList = SsUpdateDetector.getRecentItemList(requestManager, collectionId);
                SsUpdateDetector.updatePendingItemIdSet(recentItemList, pendingItemIdSet);

                SsUpdateDetector.notifyUpdateFound(uiThreadHandler, listener, collection, participantList, recentItemList);
            }

            // 1時間以内に更新されたもの、もしくは保留中のものがあるなら約10秒毎にポーリングをする
            if (isUpdatedInOneHour || !pendingItemIdSet.isEmpty()) {
                // modifiedDateInMillis becomes the poller's baseline, so only later changes
                // trigger another onUpdateFound.
                this.pollModifiedDate(requestManager, collectionId, modifiedDateInMillis, pendingItemIdSet, uiThreadHandler, listener);
            }

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());

        } catch (NotFoundException e) {
            PmoLog.e(TAG, "NotFoundException: " + e.getMessage());
            SsUpdateDetector.notifyCollectionNotFound(uiThreadHandler, listener);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // Also reached on the normal path. The runnable in start() then resets this run, so each
        // start() does one run.
    }

    /**
     * Called by the worker when its run ends. Comparing with the captured executor keeps an old
     * run from stopping a newer one: after stop() and a new start() create executor B, run A calls
     * this with A, finds B and does nothing. Monitors are reentrant, so the synchronized stop()
     * call here does not block.
     */
    private synchronized void stopIfCurrent(ExecutorService executor) {
        if (this.mExecutor == executor) {
            this.stop();
        }
    }

    /**
     * Unlike getCollectionInfo, treats a null result or a missing modified date as a transient
     * failure and retries after CHECK_INTERVAL_IN_MILLIS.
     */
    private SsCollectionItem getSsCollectionInfo(WebRequestManager requestManager,
                                                 String collectionId) throws InterruptedException, NotFoundException {
        // コレクション情報をリクエスト
        while (true) {
            try {
                this.verifyInterrupted();

                SsCollectionItem collection = this.getCollectionInfo(requestManager, collectionId);
                if (collection == null) {
                    // アプリ異常
                    throw new IllegalStateException("collection == null");
                }
                if (collection.mModifiedDate == null) {
                    // サーバ異常
                    throw new IllegalStateException("collection.mModifiedDate == null");
                }
                return collection;

            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
                throw e;

            } catch (NotFoundException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
                throw e;

            } catch (Exception e) {
                PmoLog.e(TAG, e);

                // An interrupt during this sleep throws InterruptedException out of the catch
                // block and ends the loop.
                Thread.sleep(CHECK_INTERVAL_IN_MILLIS);
            }
        }
    }

    /**
     * 更新をポーリング(約10秒毎)
     */
    private void pollModifiedDate(WebRequestManager requestManager,
                                  String collectionId,
                                  long checkedModifiedDateInMillis,
                                  HashSet<String> pendingItemIdSet,
                                  Handler uiThreadHandler,
                                  SsUpdateCheckListener listener) throws InterruptedException, NotFoundException {
        // Baseline for change detection and for the one-hour window; it moves only when a change
        // is handled.
        long lastModifiedDateInMillis = checkedModifiedDateInMillis;

        while (true) {
            try {
                // The result is ignored: a timeout and a kick from start() or stop() both lead to
                // one check, so a kick forces an immediate poll.
                this.mMutex.tryAcquire(CHECK_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS);
                // After a stop() kick this throws and ends polling.
                this.verifyInterrupted();

                Date now = new Date();
                long nowInMillis = now.getTime();
                PmoLog.d(TAG, "now: " + now.toString());

                SsCollectionItem collection = this.getCollectionInfo(requestManager, collectionId);
                // A null here comes from a failed request; the exception is caught below and the
                // loop waits for the next tick.
                if (collection == null) {
                    // アプリ異常
                    throw new IllegalStateException("collection == null");
                }
                if (collection.mModifiedDate == null) {
                    // サーバ異常
                    throw new IllegalStateException("collection.mModifiedDate == null");
                }
                long modifiedDateInMillis = collection.mModifiedDate.getTime();

                // 日時比較
                if (lastModifiedDateInMillis != modifiedDateInMillis) {
                    List<SsParticipantItem> participantList = SsUpdateDetector.getParticipantList(requestManager, collectionId);

                    List<LibraryItem> recentItemList = SsUpdateDetector.getRecentItemList(requestManager, collectionId);
                    SsUpdateDetector.updatePendingItemIdSet(recentItemList, pendingItemIdSet);

                    SsUpdateDetector.notifyUpdateFound(uiThreadHandler, listener, collection, participantList, recentItemList);

                    // Moved only after the notice is posted; any throw above keeps the old
                    // baseline, so the next tick retries the whole update.
                    lastModifiedDateInMillis = modifiedDateInMillis;

                } else if (!pendingItemIdSet.isEmpty()) {

                    // 直近アイテム情報を取得
                    List<LibraryItem> recentItemList = this.getRecentItemList(requestManager, collectionId);
                    // 保留アイテムを更新
                    int lastPendingItemCount = pendingItemIdSet.size();
                    // Only the set size is compared, so a set going from {a} to {b} in one tick
                    // keeps size 1 and sends no notice.
                    SsUpdateDetector.updatePendingItemIdSet(recentItemList, pendingItemIdSet);
                    int currnetPendingItemCount = pendingItemIdSet.size();
                    // 前回チェック時と今回チェック時の保留アイテムの数が異なったら
                    if (lastPendingItemCount != currnetPendingItemCount) {
                        // コレクション参加者情報を取得
                        List<SsParticipantItem> participantList = this.getParticipantList(requestManager, collectionId);
                        // アップデートを通知
                        SsUpdateDetector.notifyUpdateFound(uiThreadHandler, listener, collection, participantList, recentItemList);
                    }
                }

                // Measured from the last handled change, not the last poll, so once no ids are
                // pending polling ends about an hour after that change: with last = 0 and now =
                // 3,600,001 the diff exceeds the limit.
                long diffInMillis = Math.abs(nowInMillis - lastModifiedDateInMillis);
                if ((0 <= diffInMillis && diffInMillis <= ONE_HOUR_IN_MILLIS) || !pendingItemIdSet.isEmpty()) {
                    continue;
                }

                PmoLog.d(TAG, "now : " + nowInMillis + " [msec]");
                PmoLog.d(TAG, "last: " + lastModifiedDateInMillis + " [msec]");
                PmoLog.d(TAG, "diff: " + diffInMillis + " [msec]");
                // Returning ends the run; the worker then clears mExecutor through stopIfCurrent,
                // so a later start() begins a new run.
                return;

            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
                throw e;

            } catch (NotFoundException e) {
                PmoLog.e(TAG, "NotFoundException: " + e.getMessage());
                throw e;

            } catch (Exception e) {
                // Any other failure is logged and the loop goes on to the next wait.
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * Returns null on timeout, on any request failure other than NOT_FOUND and on other
     * exceptions; only interruption and a NOT_FOUND status escape as exceptions. Callers turn the
     * null into an IllegalStateException and retry.
     */
    private static SsCollectionItem getCollectionInfo(WebRequestManager requestManager,
                                                      String collectionId) throws InterruptedException, NotFoundException {
        PmoLog.v(TAG);

        SsCollectionItem collection = null;
        WebRequestFuture<SsCollectionInfoResult> future = null;
        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);
            PmoSsVerifier.verifyCollectionId(collectionId);

            future = requestManager.postSsCollectionInfoRequest(collectionId, null, null);
            // Blocks the worker for at most REQUEST_TIMEOUT_SECONDS.
            SsCollectionInfoResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            PmoSsVerifier.verifyRequestResult(result);

            if (result.mSsCollectionInfo == null) {
                // サーバ異常
                throw new IllegalStateException("result.mSsCollectionInfo == null");
            }

            collection = result.mSsCollectionInfo;

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            throw e;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
            // future is non-null here, since getResult was reached only after it was assigned.
            future.cancel();

        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);

            Throwable cause = e.getCause();
            if (cause instanceof WebRequestException) {
                // WebRequestExceptionステータスコード抽出
                WebRequestManager.ResponseStatus status = ((WebRequestException) cause).getResponseStatus();
                PmoLog.e(TAG, "WebRequestException: " + status);

                // 404Not Found発生かどうか
                if (status == WebRequestManager.ResponseStatus.NOT_FOUND) {
                    // Not found
                    throw new NotFoundException(collectionId);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        } finally {
            // Runs in every case, including after a successful result.
            if (future != null) {
                future.cancel();
            }
        }
        return collection;
    }

    /**
     * Fetches offset 0 with up to REQUEST_RECENT_ITEM_COUNT items. Returns null on timeout or any
     * request failure, including NOT_FOUND, which is only logged here; callers rely on
     * updatePendingItemIdSet to reject that null.
     */
    private static List<LibraryItem> getRecentItemList(WebRequestManager requestManager,
                                                       String collectionId) throws InterruptedException {
        PmoLog.v(TAG);

        List<LibraryItem> recentItemList = null;
        WebRequestFuture<SsCollectionItemsResult> future = null;
        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);
            PmoSsVerifier.verifyCollectionId(collectionId);

            future = requestManager.postSsCollectionItemsRequest(collectionId,
                    0,
                    REQUEST_RECENT_ITEM_COUNT,
                    REQUEST_RECENT_ITEM_ORDER,
                    null,
                    null);
            SsCollectionItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            PmoSsVerifier.verifyRequestResult(result);

            if (result.mItemList == null) {
                // サーバ異常
                throw new IllegalStateException("result.mItemList == null");
            }

            recentItemList = result.mItemList;

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            // Rethrown as a new InterruptedException that carries the same message.
            throw new InterruptedException(e.getMessage());

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e.getMessage());

        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);

            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof WebRequestException) {
                    // WebRequestExceptionステータスコード抽出
                    WebRequestException exception = (WebRequestException) cause;
                    PmoLog.e(TAG, "WebRequestException: " + exception.getResponseStatus());
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        } finally {
            if (future != null) {
                future.cancel();
            }
        }
        return recentItemList;
    }

    /**
     * Edits pendingItemIdSet in place on the worker thread, so the caller's set reflects the
     * change; the return value is that same set and callers ignore it. Items with status 3 are
     * added, all other usable items are removed, and ids absent from itemList keep their state.
     * Example: {a, c} with items a=3, b=3, c=1 becomes {a, b}.
     */
    private static HashSet<String> updatePendingItemIdSet(List<LibraryItem> itemList,
                                                          HashSet<String> pendingItemIdSet) throws IllegalStateException {
        if (itemList == null) {
            throw new IllegalStateException("itemList == null");
        }
        if (pendingItemIdSet == null) {
            throw new IllegalStateException("pendingItemIdSet == null");
        }
        for (LibraryItem item : itemList) {
            // A skipped entry leaves its id's membership as it was.
            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }
            if (TextUtils.isEmpty(item.mId)) {
                PmoLog.e(TAG, "item.mId == empty");
                continue;
            }

            if (TextUtils.isEmpty(item.mStatus)) {
                PmoLog.e(TAG, "item.mStatus == empty");
                continue;
            }

            // ステータス 3 のアイテムは保留中として扱う
            int status = ContentHelper.getContentStatus(item.mStatus);
            if (status == 3) {
                pendingItemIdSet.add(item.mId);
            } else {
                pendingItemIdSet.remove(item.mId);
            }
        }
        return pendingItemIdSet;
    }

    /**
     * Returns null on timeout or any request failure; callers pass that null on to onUpdateFound
     * unchanged.
     */
    private static List<SsParticipantItem> getParticipantList(WebRequestManager requestManager,
                                                              String collectionId) throws InterruptedException {
        PmoLog.v(TAG);

        List<SsParticipantItem> participantList = null;
        WebRequestFuture<SsCollectionJoinedListResult> future = null;
        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);
            PmoSsVerifier.verifyCollectionId(collectionId);

            future = requestManager.postSsCollectionJoinedListRequest(collectionId, null, null);
            SsCollectionJoinedListResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            PmoSsVerifier.verifyRequestResult(result);

            if (result.mParticipantItem == null) {
                // サーバ異常
                throw new IllegalStateException("result.mParticipantItem == null");
            }

            participantList = result.mParticipantItem;

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            throw e;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e.getMessage());

        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);

            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof WebRequestException) {
                    // WebRequestExceptionステータスコード抽出
                    WebRequestException exception = (WebRequestException) cause;
                    PmoLog.e(TAG, "WebRequestException: " + exception.getResponseStatus());
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        } finally {
            if (future != null) {
                future.cancel();
            }
        }
        return participantList;
    }
}
