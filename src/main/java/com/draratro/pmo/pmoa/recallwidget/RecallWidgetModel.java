/*
 * Holds the process-wide state of the recall widget: a status with its last error, a DTO with the
 * recalled item list, and big and small thumbnail bitmaps keyed by item index. A fetch begins in
 * startFetchRecallInfo, which either restores the DTO from disk first or posts fetchRecallInfo to
 * the main looper. The item response fills the DTO, saves it to disk and sends one thumbnail
 * request per shown item; once every requested thumbnail has answered, the status moves to
 * ANIMATING or SHOWING_SUMMARY. Every status change goes through updateStatus, which writes or
 * deletes a transaction marker file and starts RecallWidgetViewService; onCreatedPmoApplication
 * reads those markers to decide whether an interrupted fetch gets one more try. Most model methods
 * are synchronized on the instance, while the DTO and the thumbnail maps also have their own lock
 * objects.
 */
package com.draratro.pmo.pmoa.recallwidget;

import static com.draratro.pmo.pmoa.application.diskcache.DiskCacheController.DirId.RECALLWIDGET;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoIntent;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.ItemThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RecallItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RecallItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RecallWidgetModel {

    private static final String TAG = "RecallWidgetModel";

    /**
     * Held for the singleton's whole life; getInstance stores whatever context the first caller
     * passes and ignores later ones.
     */
    private final Context mContext;
    /**
     * Bound to the context's main looper, so the fetchRecallInfo posted by startFetchRecallInfo
     * runs on the main thread.
     */
    private final Handler mHandler;

    // Widgetデータ
    public static enum WidgetStatus {
        /**
         * UNKNOWN and ANIMATING write nothing to disk; LOADING_INFO creates the transaction marker
         * and both SHOWING_ values delete it, as done in updateStatus.
         */
        UNKNOWN,
        LOADING_INFO,
        ANIMATING,
        SHOWING_SUMMARY,
        SHOWING_ERROR,
    }
    /**
     * getLastError maps each server ResponseStatus onto one of these; SUCCEEDED also accompanies
     * the non-error statuses LOADING_INFO, ANIMATING and SHOWING_SUMMARY.
     */
    public static enum WidgetLastError {
        UNKNOWN,
        SUCCEEDED,
        AUTH_ERROR,
        ITEM_NOT_FOUND,
        CONNECTION_ERROR,
        SERVER_MAINTENANCE,
        OTHER_ERROR,
    }
    /**
     * Written only in updateStatus, together with mWidgetLastError, so the pair always changes as
     * one.
     */
    private WidgetStatus mWidgetStatus;
    private WidgetLastError mWidgetLastError;

    /**
     * Stays null until the first updateWidgetDto call creates it; after that the same object is
     * reused and only its type, description and item list are overwritten. resetModel nulls it but
     * deleteWidgetDtoFileInternal recreates it empty within the same call, so startFetchRecallInfo
     * takes the restore path only before the first fetch.
     */
    private RecallWidgetDto mRecallWidgetDto;
    /**
     * Guards the DTO reference and its fields, and also the status and error pair in updateStatus.
     */
    private final Object    mRecallWidgetDtoCS;


    // サムネイル
    private Map<Integer /* ItemIndex */, Bitmap>/* normal fetch size or original size */ mThumbnailMap;
    /**
     * Both maps share keys; a null value marks a thumbnail that was requested but has no stored
     * bitmap, so a map's size is the number of requested thumbnails while getFetchedThumbCount
     * counts only real bitmaps.
     */
    private Map<Integer /* ItemIndex */, Bitmap>/* small size used at animationm mode	*/ mThumbnailSmallMap;
    /**
     * Guards both thumbnail maps; the public thumbnail readers take only this lock, not the
     * instance lock.
     */
    private final Object mThumbnailMapCS;
    /**
     * Counts thumbnail responses since the last clear, failed ones included, and is compared with
     * the map size in afterOneThumbnailFetched.
     */
    private AtomicInteger mRespondedThumbCount;

    // 共通
    private AtomicLong  mAnimationStartTime;

    // シングルトン
    private static volatile RecallWidgetModel sInstance = null;
    /**
     * Double-checked lazy creation: the volatile field lets the unlocked first read see a fully
     * built instance, and the class lock ensures only one instance is made.
     */
    public static RecallWidgetModel getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (RecallWidgetModel.class) {
                if (sInstance == null) {
                    sInstance = new RecallWidgetModel(context);
                }
            }
        }
        return sInstance;
    }
    private RecallWidgetModel(final Context context) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());

        mRecallWidgetDto = null;
        mRecallWidgetDtoCS = new Object();

        mThumbnailMap = new TreeMap<Integer, Bitmap>();
        mThumbnailSmallMap = new TreeMap<Integer, Bitmap>();
        mThumbnailMapCS = new Object();
        mRespondedThumbCount = new AtomicInteger(0);
        mAnimationStartTime = new AtomicLong(0);

        mWidgetStatus = WidgetStatus.UNKNOWN;
        mWidgetLastError = WidgetLastError.UNKNOWN;
    }

    // モデル初期化
    private synchronized void resetModel() {
        // Wipes memory, the saved DTO file and both markers, but leaves the status alone; every
        // caller follows this with an updateStatus call.
        PmoLog.e(TAG, "reset Model!");

        // Store
        synchronized (mRecallWidgetDtoCS) { mRecallWidgetDto = null; }
        // Deleting the file also blanks the DTO through updateWidgetDto, which recreates the
        // object the line above just set to null.
        deleteWidgetDtoFileInternal();
        // With both markers gone, a later onCreatedPmoApplication treats the last transaction as
        // finished.
        deleteTransactionFilesSync();

        // Thumb
        clearThumbnailMemCache();
        mRespondedThumbCount.set(0);

        // Animation
        mAnimationStartTime.set(0);

    }

    /** 静的データ取得・更新 **/
    public synchronized WidgetStatus getRecallWidgetStatusMemCache() { return mWidgetStatus; }
    public synchronized WidgetLastError getLastErrorMemCache() { return mWidgetLastError; }
    public synchronized RecallWidgetDto getRecallWidgetDtoMemCache() { return mRecallWidgetDto; }
    /**
     * Blocking disk read that also overwrites the in-memory DTO fields with what was read, or with
     * nulls when there is no file or it holds another type.
     */
    public synchronized RecallWidgetDto restoreRecallWidgetDtoFileCacheSync() {
        return restoreWidgetDtoFromFileInternal();
    }

    // Widget情報取得
    public synchronized boolean startFetchRecallInfo(final boolean needRetry)
            throws IllegalArgumentException {
        // Three paths: no token shows AUTH_ERROR at once and returns false; no DTO in memory
        // restores it from disk on a worker thread, which then calls back into this method;
        // otherwise the fetch is posted to the main looper. True means a fetch was started or
        // queued, not that it will succeed.
        boolean isStartSucceed = true;
        if (!hasAccessToken(mContext)) {
            PmoLog.e(TAG, "access toke is empty.");
            updateWidgetDto(null, null, null); // 状態表示用に RecallWidgetDto は用意しておく
            updateStatus(WidgetStatus.SHOWING_ERROR, WidgetLastError.AUTH_ERROR);
            isStartSucceed = false;
        } else if (null == getRecallWidgetDtoMemCache()) {
            /** Widget Info からの情報復帰シーケンス(正常) **/
            startRestoreWidgetDtoFromFile(needRetry);
        } else {
            // With retry on, the request carries RETRY_COUNT_SERVER_CONNECTION, allowing up to
            // three silent reconnects; with it off the first failure is final, and NOT_FOUND is
            // not rescheduled either, because retryFetchRecallItemsIfNeed stops on zero before
            // looking at the status.
            int retryRemain = needRetry ? RETRY_COUNT_SERVER_CONNECTION : 0;
            if (null != mHandler) {
                // fetchRecallInfo is synchronized and this method holds the instance lock, so the
                // request cannot start before the DTO below has been blanked.
                mHandler.post(new Runnable() { @Override public void run() {
                    fetchRecallInfo(retryRemain);
                }});
                // 取得開始前に RecallWidgetDto を初期化
                updateWidgetDto(null, null, null);
            } else {
                isStartSucceed = false;
            }
        }
        return isStartSucceed;
    }

    /**
     * Example: with animationTimeAll 3000 and the first call at time T, a call at T+1200 returns
     * 1200; a call at T+3000 or later sets SHOWING_SUMMARY and returns -1. The start time is taken
     * lazily by the first call after afterOneThumbnailFetched or resetModel has zeroed it.
     */
    public synchronized long getElapseTimeFromStartAnimation(final long animationTimeAll) {
        if (0 == mAnimationStartTime.get()) {
            mAnimationStartTime.set(System.currentTimeMillis());
        }
        final long nowTime = System.currentTimeMillis();
        final long ELAPSE_TIME_FINISHED_ANIMATION = -1;								// -1=もう必要ない
        long elapseTime = nowTime - mAnimationStartTime.get();
        if (animationTimeAll <= elapseTime) {
            updateStatus(WidgetStatus.SHOWING_SUMMARY, WidgetLastError.SUCCEEDED);
            elapseTime = ELAPSE_TIME_FINISHED_ANIMATION;
        }
        return elapseTime;
    }

    /**
     * Drops all memory, files and markers, and returns the status to UNKNOWN, which writes no
     * marker.
     */
    public synchronized void onDeletedWidget() {
        resetModel();
        updateStatus(WidgetStatus.UNKNOWN, WidgetLastError.UNKNOWN);
    }

    /**
     * Resets exactly as onDeletedWidget does, but ends in SHOWING_ERROR with an UNKNOWN error, so
     * the view shows an error instead of nothing.
     */
    public synchronized void onErrorOccurredUpdateView() {
        resetModel();
        updateStatus(WidgetStatus.SHOWING_ERROR, WidgetLastError.UNKNOWN);
    }

    /**
     * Frees only the thumbnail bitmaps and the response counter; the DTO and status stay, so
     * getThumbnail returns null bitmaps until the next fetch fills the maps.
     */
    public synchronized void onFinishedUpdateWidget() {
        clearThumbnailMemCache();
    }

    /** アプリ起動時の状態復帰 **/
    public synchronized boolean onCreatedPmoApplication() {
        // Marker rules: no plain marker means the last fetch reached SHOWING_SUMMARY or
        // SHOWING_ERROR, which deleted it; plain and retry markers together mean the single retry
        // was also cut off, so an error is shown; the plain marker alone means a fetch was
        // interrupted, so it is restarted with retries on. Returns true only in that last case
        // when the start succeeds.
        boolean isFetching = false;

        // restoreTransactionFilesSync always builds a pair, and a failed existence check counts as
        // a missing file.
        Pair<Boolean, Boolean> isExistFiles = restoreTransactionFilesSync();
        if (null == isExistFiles) {
            PmoLog.e(TAG, "isExistFiles is null.");
        } else {
            boolean isLastTransactionSuccess = !isExistFiles.first;
            boolean alreadyRetry =  isExistFiles.second;

            if (isLastTransactionSuccess) {
                PmoLog.i(TAG, "last transaction is succeed. "); // アプリ起動時にエラーを保持しておく必要なし
            } else if (alreadyRetry) {
                PmoLog.i(TAG, "last transaction is failed and alreadyRetry.");
                onErrorOccurredUpdateView();
            } else {
                PmoLog.i(TAG, "last transaction is failed. and retry!");
                // Written before the fetch, so if this retry is cut off too, the next start finds
                // both markers and gives up.
                createTransactionFileSync(true);
                isFetching = startFetchRecallInfo(true);
            }
        }
        return isFetching;
    }


    /**
     * Both arguments must be non-null, else IllegalStateException. The marker file is touched only
     * when the status actually changes, but the view service is started on every call, so a
     * repeated status still refreshes the widget.
     */
    private synchronized void updateStatus(final WidgetStatus newStatus, final WidgetLastError newError) {
        if (null == newStatus) {
            throw new IllegalStateException("widgetStatus is null.");
        }
        PmoLog.d(TAG, "Status Changing! : " + newStatus.toString());
        if (null == newError) {
            throw new IllegalStateException("error is null.");
        }
        final WidgetStatus oldStatus;
        synchronized (mRecallWidgetDtoCS) {
            oldStatus = mWidgetStatus;
            mWidgetStatus = newStatus;
            mWidgetLastError = newError;
        }
        if (newStatus != oldStatus) {
            switch (newStatus) {
                case UNKNOWN: case ANIMATING: /* 永続化の必要なし */ break;
                case LOADING_INFO: createTransactionFileSync(false);  break;	// 新たにトランザクションを作成
                case SHOWING_SUMMARY: case SHOWING_ERROR: deleteTransactionFilesSync(); break; 
                default: throw new IllegalStateException("unknown status");
            }
        }
        RecallWidgetViewService.startService(mContext);
    }

    /**
     * Null arguments are stored as they are; callers pass three nulls to blank the DTO while
     * keeping the same object.
     */
    private synchronized void updateWidgetDto(final Integer type, final String desc, final ArrayList<ContentDto> itemList) {
        synchronized (mRecallWidgetDtoCS) {
            if (null == mRecallWidgetDto) {
                PmoLog.i(TAG, "RecallWidgetDto mem cache is null.");
                mRecallWidgetDto = new RecallWidgetDto();
            }
            mRecallWidgetDto.mType = type;
            mRecallWidgetDto.mDescription = desc;
            mRecallWidgetDto.mItemList = itemList;
        }
    }

    // Widgetレコメンド取得
    private static final int FETCH_RECALL_ITEM_COUNT_MAX = 30; 
    /**
     * Thread count given to each new WebRequestManager that getWebRequestManager builds.
     */
    private static final int WEB_REQUEST_THREAD_COUNT = 5;
    /**
     * Upper bound on the blocking wait in getAllItemCountSync.
     */
    private static final int WEB_REQUEST_TIME_OUT_SECONDS = 30;
    /**
     * Silent reconnect budget for the item list and for each thumbnail; every retry passes one
     * less, and zero ends retrying.
     */
    private static final int RETRY_COUNT_SERVER_CONNECTION = 3; 
    /**
     * Builds a fresh token-bearing request manager, sends the item request with today's date and
     * the app locale, then sets LOADING_INFO. Failures before the request is sent are handled
     * here: an exception whose message is the AUTH_ERROR name, as thrown by getWebRequestManager,
     * also resets the model, and any other exception gives an UNKNOWN error. Returns true when the
     * request was handed over, which retryFetchRecallItemsIfNeed uses as its will-retry answer.
     */
    private synchronized boolean fetchRecallInfo(final int retryRemain) throws IllegalArgumentException {
        WidgetLastError errorStatus = null;
        try {
            if (null == mContext) {
                throw new IllegalStateException("context is null.");
            }
            final WebRequestManager reqManager = getWebRequestManager(mContext);
            if (null == reqManager) {
                throw new IllegalStateException("requestManager is null.");
            }
            // リクエストパラメータ準備
            final String appDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            // Formatting with Locale.ENGLISH keeps the yyyy-MM-dd digits and separators
            // independent of the user's locale.
            final String countryCode = LocaleUtil.getAppLocale(mContext).getCountry();
            final String language = LocaleUtil.getAppLocale(mContext).getLanguage();

            // retryRemain travels with the request; retryFetchRecallItemsIfNeed reads it back from
            // the response context's user data as an Integer.
            reqManager.postRecallItemsRequest(
                    appDate, countryCode, language, FETCH_RECALL_ITEM_COUNT_MAX,
                    null, retryRemain, new RecallItemsListener() {
                        @Override public void onBeginRequest() { }
                        @Override public void onTokenExpired() {
                            PmoLog.e(TAG, "onTokenExpired()");
                            // Dropping the cached items and files first means nothing from before
                            // the lost token stays on show behind the AUTH_ERROR.
                            resetModel();
                            updateStatus(WidgetStatus.SHOWING_ERROR, WidgetLastError.AUTH_ERROR);
                        }
                        @Override public void onRecallItemsResponse(final RecallItemsContext context, final ResponseStatus status, final RecallItemsResult result) {
                            // サイレントリトライ判定
                            final boolean isWillRetry = retryFetchRecallItemsIfNeed(reqManager, context, status, result);
                            // When a reconnect or a delayed NOT_FOUND retry has been set up, the
                            // status is left at LOADING_INFO and the marker stays on disk.
                            if (!isWillRetry) {
                                // 失敗した場合も status/error を更新することを忘れずに！
                                onResponseRecallInfo(reqManager, status, result);
                            }
                        }

                        @Override public void onEndRequest() { }
                    });

        } catch (Exception e) {
            // 同期的なエラーハンドリング(通信に到達しなかったエラー系)
            PmoLog.e(TAG, e);
            // Matches the exact message that getWebRequestManager uses for a missing or unreadable
            // token.
            if (WidgetLastError.AUTH_ERROR.toString().equals(e.getMessage())) {
                resetModel();
                errorStatus = WidgetLastError.AUTH_ERROR;
            } else {
                errorStatus = WidgetLastError.UNKNOWN;
            }
        }

        // 通常はここで LOADING_INFO 状態になる
        if (null == errorStatus ) {
            // Entering LOADING_INFO from another status also writes the transaction marker.
            updateStatus(WidgetStatus.LOADING_INFO, WidgetLastError.SUCCEEDED);
        } else {
            updateStatus(WidgetStatus.SHOWING_ERROR, errorStatus);
        }
        return null == errorStatus ;
    }

    // RedcallInfo取得シーケンス
    private synchronized void onResponseRecallInfo(final WebRequestManager reqManager, final ResponseStatus status, final RecallItemsResult result) {
        // Only a SUCCEEDED response with at least one item takes the thumbnail path; any other
        // outcome goes straight to SHOWING_ERROR. Either way the in-memory DTO is then saved to
        // disk.
        final WidgetLastError error = getLastError(status, result);
        if (WidgetLastError.SUCCEEDED == error) {
            /** RecallInfoFetched **/
            ArrayList<ContentDto> itemList = getContentDtoItemList(result.mItemList);
            // Items are converted one to one with null entries skipped, so the indexes used below
            // refer to this converted list.
            updateWidgetDto(result.mType, result.mDescription, itemList);

            // fetch開始前にクリア
            clearThumbnailMemCache();

            // サムネイル取得
            final int FETCH_THUMB_COUNT = RecallWidgetView.getFetchThumbCount(itemList.size());
            // Example: if getFetchThumbCount returns 4 for an 8-item list, indexes 0 to 3 are
            // requested, each as a square of FETCH_THUMB_SIZE.
            final int FETCH_THUMB_SIZE = RecallWidgetView.getFetchThumbSize(getDisplayMetrics());
            int fetchThumbIndex = 0;
            int startFetchTumbCount = 0;
            while (fetchThumbIndex < FETCH_THUMB_COUNT) {
                // A missing orientation is treated as EXIF normal, so no rotation is applied when
                // the bitmap arrives.
                final int THUMB_ORIENTATION = (null != itemList.get(fetchThumbIndex).mThumbnailOrientation)
                                              ? itemList.get(fetchThumbIndex).mThumbnailOrientation.intValue()
                                              : ExifInterface.ORIENTATION_NORMAL;

                final boolean bStartFetch = fetchThumbnail(reqManager, fetchThumbIndex, FETCH_THUMB_SIZE, THUMB_ORIENTATION, RETRY_COUNT_SERVER_CONNECTION);
                if (bStartFetch) {
                    // The placeholder is set only when the request was handed over, so a failed
                    // start is not waited for in afterOneThumbnailFetched.
                    setThumbnail(fetchThumbIndex, null, null);
                    startFetchTumbCount++;
                }
                fetchThumbIndex++;
            }
            // With no thumbnail request under way, nothing would ever complete the load, so the
            // error is shown here.
            if (0 == startFetchTumbCount) {
                updateStatus(WidgetStatus.SHOWING_ERROR, WidgetLastError.UNKNOWN);
            }
        } else {
            /** error **/
            updateStatus(WidgetStatus.SHOWING_ERROR, error);
        }

        // 復元できるように情報を保存
        startSaveWidgetDtoToFile();
    }

    /**
     * Pure mapping with no side effects; SUCCEEDED with a null or empty item list becomes UNKNOWN,
     * so an empty recall is shown as an error rather than as an empty widget.
     */
    private WidgetLastError getLastError(final ResponseStatus status, final RecallItemsResult result) {
        final WidgetLastError error;
        if (null == status) {
            error = WidgetLastError.UNKNOWN;
        } else {
            switch (status) {
                case SUCCEEDED:
                    if (null == result || null == result.mItemList || !(0 < result.mItemList.size())) {
                        PmoLog.e(TAG, "null != result && null != result.mItemList && 0 < result.mItemList.size()");
                        error = WidgetLastError.UNKNOWN;
                    } else {
                        error = WidgetLastError.SUCCEEDED;
                    }
                    break;
                case TOKEN_EXPIRED:
                    error = WidgetLastError.AUTH_ERROR;
                    break;
                case NOT_FOUND:
                    error = WidgetLastError.ITEM_NOT_FOUND;
                    break;
                case CANCELED: case LIMIT_REACHED: case CLIENT_ERROR: case SERVER_ERROR:
                    error = WidgetLastError.OTHER_ERROR;
                    break;
                case CONNECTION_ERROR:
                    error = WidgetLastError.CONNECTION_ERROR;
                    break;
                case SERVICE_UNAVAILABLE:
                    error = WidgetLastError.SERVER_MAINTENANCE;
                    break;
                default:
                    PmoLog.e(TAG, "unknown status.");
                    error = WidgetLastError.UNKNOWN;
                    break;
            }
        }
        return error;
    }

    /**
     * Returns true only when another attempt has been set up, in which case the caller skips
     * onResponseRecallInfo. A missing or non-Integer count, or any exception, means no retry.
     * Example: starting from 3, three CONNECTION_ERRORs lead to attempts carrying 2, 1 and 0; the
     * fourth error finds 0 and is reported.
     */
    private synchronized boolean retryFetchRecallItemsIfNeed(
            final WebRequestManager reqManager, final RecallItemsContext context,
            final ResponseStatus status, final RecallItemsResult result) {
        boolean willRetry = false;
        try {
            if (null == reqManager) {
                throw new IllegalStateException("reqManager is null.");
            }
            if (null == status) {
                throw new IllegalStateException("responseStatus is null.");
            }
            if (null == context) {
                throw new IllegalStateException("recallItemsContext is null.");
            }
            // context から Listener に渡した引数 retryRemain を取り出す
            final Object userDate = context.getUserData();
            if (null == userDate || !(userDate instanceof Integer)) {
                throw new IllegalStateException("userData is invalid.");
            }
            final int retryRemain = (Integer) userDate;
            if (!(0 < retryRemain)) {
                PmoLog.e(TAG, "retryRemain <= 0");
                return false;
            }

            // status からリトライ判定
            switch (status) {
                case CONNECTION_ERROR:
                    // fetchRecallInfo sets LOADING_INFO again, which writes no marker because the
                    // status is unchanged.
                    willRetry = fetchRecallInfo(retryRemain - 1);
                    break;
                case NOT_FOUND:
                    // リトライ予定の場合は status を更新しない
                    willRetry = onItemNotFound(reqManager);
                    break;
                case SUCCEEDED:
                case CANCELED: case LIMIT_REACHED:
                case SERVER_ERROR: case SERVICE_UNAVAILABLE:
                case TOKEN_EXPIRED:
                case CLIENT_ERROR: case UNKNOWN: default:
                    // リトライしない
                    break;
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return willRetry;
    }

    /**
     * getAllItemCountSync needs only the total count, so a single item per page is requested.
     */
    private static final int FETCH_ALL_ITEM_COUNT_MAX = 1;
    /**
     * 1 × 60 × 1000 = 60000 ms, so the delayed retry fires one minute after the NOT_FOUND
     * response.
     */
    private static final int RETRY_DELAY_TIME_WHEN_ITEM_NOT_FOUND = (1 * 60 * 1000); // msec
    /**
     * Sets a one-shot RTC_WAKEUP alarm that starts RecallWidgetControlService with the
     * item-not-found retry action, unless the library reports exactly zero items; a failed count
     * of -1 still schedules it. FLAG_CANCEL_CURRENT with a fixed request id means a newer schedule
     * replaces any pending one instead of stacking.
     */
    private boolean onItemNotFound(WebRequestManager reqManager) {
        boolean isRetry = false;
        PmoLog.e(TAG, "Retry for Item Not Found!.");
        try {
            int allItemCount = getAllItemCountSync(reqManager);
            if (0 == allItemCount) {
                PmoLog.d(TAG, "allItemCount == 0, not retry.");
                isRetry = false;
            } else {
                if (-1 == allItemCount) { PmoLog.e(TAG, "ERROR allItemCount"); }
                long retryTime = System.currentTimeMillis() + RETRY_DELAY_TIME_WHEN_ITEM_NOT_FOUND;
                final Intent intent = new Intent(mContext, RecallWidgetControlService.class);
                intent.setAction(RecallWidgetControlService.ACTION_RETRY_BY_ITEM_NOT_FOUND);
                final PendingIntent pendingIntent = PendingIntent.getService(mContext, PmoIntent.PENDING_INTENT_ID_RECALL_WIDGET_RETRY_AFTER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, retryTime, pendingIntent);
                isRetry = true;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return isRetry;
    }

    /**
     * Blocks for up to WEB_REQUEST_TIME_OUT_SECONDS and returns the reported total, or -1 on any
     * failure, including a null result or total. Its caller holds the instance lock, so other
     * model calls wait just as long.
     */
    private int getAllItemCountSync(final WebRequestManager reqManager) {
        int allItemCount = -1; // -1 = 取得失敗
        try {
            if (null == reqManager) {
                throw new IllegalStateException("reqManager is null.");
            }

            // リクエスト
            final int offset = 0;
            final String location = "all";
            int[] partialIdList = {81};

            WebRequestFuture<LibraryItemsResult> future = reqManager.postLibraryItemsRequest(
                    location, offset, FETCH_ALL_ITEM_COUNT_MAX, "recorded_date_desc",
                    partialIdList, null, null);
            LibraryItemsResult result = future.getResult(WEB_REQUEST_TIME_OUT_SECONDS, TimeUnit.SECONDS);
            if (null == result || null == result.mTotalItems) {
                throw new IllegalStateException("result is null.");
            } else {
                allItemCount = result.mTotalItems;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return allItemCount;
    }

    // サムネイル取得シーケンス
    private synchronized boolean fetchThumbnail(final WebRequestManager reqManager, final int recallItemIndex, final int SPECIFIED_WIDTH, final int THUMB_ORIENTATION, final int retryRemain) throws IllegalArgumentException {
        // Looks up the item id at the given index in the in-memory DTO and requests its thumbnail,
        // carrying retryRemain as the item request does. Returns true when the request was handed
        // over; an invalid index, an empty id or a null manager is logged and gives false.
        boolean bStartFetch = false;
        try {
            if (null == reqManager) {
                throw new IllegalArgumentException("reqManager is null.");
            }
            String recallItemId = getRecallItemId(getRecallWidgetDtoMemCache(), recallItemIndex);
            String SPECIFIED_HEIGHT = String.valueOf(SPECIFIED_WIDTH); // 横長か縦長かはこの時点でわからないので、同じサイズで取得
            reqManager.postItemThumbRequest(recallItemId, SPECIFIED_HEIGHT, false, retryRemain, new ItemThumbListener() {
                @Override public void onTokenExpired() {
                    PmoLog.e(TAG, "onTokenExpired()");
                    resetModel();
                    updateStatus(WidgetStatus.SHOWING_ERROR, WidgetLastError.AUTH_ERROR);
                }
                @Override public void onBeginRequest() { }
                @Override public void onItemThumbResponse(final ItemThumbContext context, final ResponseStatus status, final ItemThumbResult result) {
                    // A CONNECTION_ERROR with retries left re-requests the same index, and only
                    // the final answer reaches onResponseThumbnail, so each index adds one
                    // response to the count.
                    boolean willTryReconnect = retryFetchThumbnailIfNeed(recallItemIndex, SPECIFIED_WIDTH, THUMB_ORIENTATION, reqManager, context, status, result);
                    if (!willTryReconnect) {
                        onResponseThumbnail(THUMB_ORIENTATION, context, status, result);
                    }
                }
                @Override public void onEndRequest() { }
            });
            bStartFetch = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return  bStartFetch;
    }

    /**
     * Decodes the bytes, rotates by the EXIF orientation, crops a small copy, and stores both
     * under the index of the item the response names. Any failure, out-of-memory included, leaves
     * the null placeholder but still counts as a response, so one bad thumbnail cannot stall the
     * animation start.
     */
    private synchronized void onResponseThumbnail(final int THUMB_ORIENTATION, final ItemThumbContext context, final ResponseStatus status, final ItemThumbResult result) {
        try {
            if (null == status || ResponseStatus.SUCCEEDED != status) {
                throw new IllegalStateException("responseStatus is invalid.");
            }
            if (null == context) {
                throw new IllegalStateException("itemThumbContext is null.");
            }
            if (null == result) {
                throw new IllegalStateException("result is null.");
            }

            final String itemId = context.getId();
            if (TextUtils.isEmpty(itemId)) {
                throw new IllegalStateException("itemId is empty.");
            }
            // Orientationに一致する向きの画像を持ってくる
            Bitmap thumbBmp = BitmapUtil.decodeByteArray(result.mBinary);

            Bitmap bigThumb = BitmapUtil.applyExifOrientation(thumbBmp, THUMB_ORIENTATION);
            if (null == bigThumb) {
                throw new IllegalStateException("BitmapUtil.applyExifOrientation() failed.");
            }

            // SmallSize用画像作成 (アニメーション中に利用するのでできるだけ軽量にする)
            Pair<Integer, Integer> SMALL_THUMB_SIZE = RecallWidgetView.getFetchThumbSizeSmall(bigThumb);
            // The small copy is what the view uses while animating, cropped to the size
            // RecallWidgetView derives from the big bitmap.
            Bitmap smallThumb = BitmapUtil.cropBitmapToRect(bigThumb, SMALL_THUMB_SIZE.first, SMALL_THUMB_SIZE.second);
            // The index comes from the response's item id, not from the requested index; an id
            // that is no longer in the DTO makes the lookup throw, and the bitmap is dropped.
            int fetchThumbIndex = getThumbnailIndex(getRecallWidgetDtoMemCache(), itemId);
            setThumbnail(fetchThumbIndex, bigThumb, smallThumb);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (OutOfMemoryError error) {
            PmoLog.e(TAG, error);
        }
        mRespondedThumbCount.incrementAndGet();

        // アニメーションの開始判定で利用するので
        afterOneThumbnailFetched();
    }
    // 要求した全サムネイルの応答後にアニメーションできるようにチェック
    private synchronized void afterOneThumbnailFetched() {
        // Example: with 4 placeholders, the fourth response moves to ANIMATING on Jelly Bean or
        // later and to SHOWING_SUMMARY before it. Zeroing the start time lets
        // getElapseTimeFromStartAnimation begin timing on its next call.
        final int THUMB_COUNT = getThumbMapCount();
        if (THUMB_COUNT <= mRespondedThumbCount.get()) {
            mAnimationStartTime.set(0);											// AnimationStartTime初期化
            if (DeviceUtil.hasJellyBean()) {
                updateStatus(WidgetStatus.ANIMATING, WidgetLastError.SUCCEEDED);
            } else {
                updateStatus(WidgetStatus.SHOWING_SUMMARY, WidgetLastError.SUCCEEDED);	// Widgetを表示可能な状態にする
            }
        }
    }

    /**
     * Unlike the item list, only CONNECTION_ERROR leads to a retry here; any other status, or a
     * missing manager, context or count, lets the response through to onResponseThumbnail.
     */
    private synchronized boolean retryFetchThumbnailIfNeed(
            final int recallItemIndex, final int SPECIFIED_WIDTH, final int THUMB_ORIENTATION,
                final WebRequestManager reqManager, final ItemThumbContext context,
                final ResponseStatus status, final ItemThumbResult result) {
        boolean isRetrying = false;
        // エラーチェック
        if (null == reqManager) {
            PmoLog.e(TAG, "reqManager is null.");
        } else if (null == status) {
            PmoLog.e(TAG, "responseStatus is null.");
        } else {
            switch (status) {
                case CONNECTION_ERROR:
                    if (null == context) {
                        PmoLog.e(TAG, "itemThumbContext is null.");
                    } else {
                        // context から Listener に渡した userData を取り出す
                        final Object userData = context.getUserData();
                        if (null != userData && userData instanceof Integer) {
                            final int retryRemain = (Integer) userData;
                            if (!(0 < retryRemain)) {
                                PmoLog.e(TAG, "retryRemain <= 0");
                            } else {
                                PmoLog.e(TAG, "retry! retryRemain = " + retryRemain);
                                isRetrying = fetchThumbnail(reqManager, recallItemIndex, SPECIFIED_WIDTH, THUMB_ORIENTATION, retryRemain - 1);
                            }
                        }
                    }
                    break;
                case UNKNOWN: case SUCCEEDED: case TOKEN_EXPIRED: case SERVICE_UNAVAILABLE:
                case CANCELED: case LIMIT_REACHED: case SERVER_ERROR:
                case NOT_FOUND: case CLIENT_ERROR:
                    // 当面、サムネイル取得で特別な対応の必要なし
                    break;
                default:
                    PmoLog.e(TAG, "unknown status.");
                    break;
            }
        }
        return isRetrying;
    }

    /**スレッドセーフ公開関数**/
    public Pair<Bitmap, Bitmap> getThumbnail(final int thumbnailIndex) {
        // Takes only the map lock, so the view can read bitmaps while a model method holds the
        // instance lock. Either bitmap is null when not yet stored or when storing failed; the
        // whole result is null only if a map is null.
        Bitmap bigThumb;
        Bitmap smallThumb;
        synchronized (mThumbnailMapCS) {
            if (mThumbnailMap == null || mThumbnailSmallMap == null) {
                PmoLog.e(TAG, "mThumbnailList is null.");
                return null;
            }
            bigThumb = (!mThumbnailMap.containsKey(thumbnailIndex)) ? null : mThumbnailMap.get(thumbnailIndex);
            smallThumb = (!mThumbnailSmallMap.containsKey(thumbnailIndex)) ? null : mThumbnailSmallMap.get(thumbnailIndex);
        }

        return new Pair<Bitmap, Bitmap>(bigThumb, smallThumb);
    }

    // サムネイル操作：スレッドセーフ
    public int getFetchedThumbCount() {
        // Counts non-null big bitmaps only, so placeholders and failed thumbnails are left out and
        // the result can be lower than the response count.
        int fetchedCount = 0;
        synchronized (mThumbnailMapCS) {
            if (null != mThumbnailMap && null != mThumbnailSmallMap) {
                Set<Integer> mapKeys = mThumbnailMap.keySet();
                for (Integer key : mapKeys) {
                    if (null == key) {
                        PmoLog.e(TAG, "key is null.");
                    } else {
                        Bitmap bmp = mThumbnailMap.get(key);
                        if (null != bmp) {
                            fetchedCount++;
                        }
                    }
                }
            } else {
                PmoLog.e(TAG, "mThumbnailList is null.");
            }
        }
        return fetchedCount;
    }


    // 内部処理系
    private void setThumbnail(final int itemIndex, final Bitmap settingBmp, final Bitmap smallThumb) {
        // Both maps get the same key together, keeping their key sets equal; the map lock is
        // re-entrant, so clearThumbnailMemCache can call this while holding it.
        synchronized (mThumbnailMapCS) {
            if (mThumbnailMap == null || mThumbnailSmallMap == null) {
                PmoLog.e(TAG, "mThumbnailList is null.");
            } else {
                mThumbnailMap.put(itemIndex, settingBmp);
                mThumbnailSmallMap.put(itemIndex, smallThumb);
            }
        }
    }

    /**
     * Includes null placeholders, so this is the number of thumbnails requested since the last
     * clear.
     */
    private int getThumbMapCount() {
        synchronized (mThumbnailMapCS) {
            int count = 0;
            if (mThumbnailMap == null || mThumbnailSmallMap == null) {
                PmoLog.e(TAG, "mThumbnailList is null.");
            } else {
                count = mThumbnailMap.size();
            }
            return (count);
        }
    }
    /**
     * Setting each existing key to null only replaces values, so the key-set iteration is not
     * disturbed; both maps are then emptied and the response counter goes back to zero.
     */
    private void clearThumbnailMemCache() {
        synchronized (mThumbnailMapCS) {
            if (mThumbnailMap == null) {
                PmoLog.e(TAG, "mThumbnailList is null.");
            } else {
                Set<Integer> mapKeys = mThumbnailMap.keySet();


                for (Integer key : mapKeys) {
                    setThumbnail(key, null, null);
                }
                mThumbnailMap.clear();
                mThumbnailSmallMap.clear();
                mRespondedThumbCount.set(0);
            }
        }
    }

    /** 情報復帰 **/
    private synchronized void startRestoreWidgetDtoFromFile(final boolean needRetry) {
        // Reads the file on a single-use thread; shutdown still lets the submitted task run. The
        // task calls synchronized methods, so it waits until the instance lock is released, by
        // which time the DTO has been blanked and LOADING_INFO set. It then loads the saved DTO
        // and calls startFetchRecallInfo again, which now finds a DTO and posts the network fetch.
        ExecutorService executor = null;
        try {
            executor = Executors.newFixedThreadPool(1);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    restoreWidgetDtoFromFileInternal();
                    startFetchRecallInfo(needRetry);
                }
            });
        } catch (Exception e) { PmoLog.e(TAG, e);
        } finally {
            if (null != executor) {
                executor.shutdown();
            }
        }
        // RecallWidgetDto を初期化
        updateWidgetDto(null, null, null);
        // 通常はここで LOADING_INFO 状態になる
        updateStatus(WidgetStatus.LOADING_INFO, WidgetLastError.SUCCEEDED);
    }

    /** 情報永続化 **/
    private synchronized void startSaveWidgetDtoToFile() {
        // The DTO reference is taken on the caller's thread and written on a single-use worker
        // thread; errors while writing are only logged.
        ExecutorService executor = null;
        try {
            final RecallWidgetDto widgetDto = getRecallWidgetDtoMemCache();
            executor = Executors.newFixedThreadPool(1);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        DiskCacheController.saveDataToDiskCache(RECALLWIDGET, FILE_NAME_WIDGET_INFO, widgetDto);
                    } catch (Exception e) { PmoLog.e(TAG, e); }
                }
            });
        } catch (Exception e) { PmoLog.e(TAG, e);
        } finally {
            if (null != executor) {
                executor.shutdown();
            }
        }
    }

    /**
     * Serialized DTO in the RECALLWIDGET disk cache, written by startSaveWidgetDtoToFile and
     * deleted by resetModel.
     */
    private static final String FILE_NAME_WIDGET_INFO = "recall_widget_info.ser";
    /**
     * Returns the DTO read from disk, or null when the read fails or the object is not a
     * RecallWidgetDto. The in-memory DTO is then overwritten with its fields, or blanked, so
     * memory holds only what the file gave.
     */
    private synchronized RecallWidgetDto restoreWidgetDtoFromFileInternal() {
        RecallWidgetDto newWidgetDto = null;
        try {
            Serializable savedDao = DiskCacheController.restoreDataFromDiskCache(RECALLWIDGET, FILE_NAME_WIDGET_INFO);
            if (null != savedDao && savedDao instanceof RecallWidgetDto) {
                newWidgetDto = (RecallWidgetDto) savedDao;
            }
        } catch (Exception e) { PmoLog.e(TAG,e);}

        final Integer type = (null != newWidgetDto) ? newWidgetDto.mType : null;
        final String desc  = (null != newWidgetDto) ? newWidgetDto.mDescription : null;
        final ArrayList<ContentDto> list = (null != newWidgetDto) ? newWidgetDto.mItemList : null;

        // 復帰した情報を保存。ない場合も初期化
        updateWidgetDto(type, desc, list);

        return newWidgetDto;
    }
    /**
     * Also blanks the in-memory DTO fields, which recreates the DTO object when resetModel has
     * just set it to null.
     */
    private synchronized void deleteWidgetDtoFileInternal() {
        try {
            DiskCacheController.deleteFileFromDiskCache(RECALLWIDGET, FILE_NAME_WIDGET_INFO);
        } catch (Exception e) { PmoLog.e(TAG, e); }

        // メモリ上の情報も初期化
        updateWidgetDto(null, null, null);
    }

    /** 情報更新Transaction **/
    private static final String FILE_NAME_TRANSACTION = "recall_widget_transaction.ser";
    /**
     * The retry marker, written only by onCreatedPmoApplication when it restarts an interrupted
     * fetch.
     */
    private static final String FILE_NAME_TRANSACTION_R = "recall_widget_transaction_r.ser";
    /**
     * Only the file's presence is ever checked, by restoreTransactionFilesSync; a failed write is
     * logged and ignored.
     */
    private synchronized void createTransactionFileSync(final boolean isRetried) {
        try {
            if (isRetried) {
                DiskCacheController.saveDataToDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION_R, "");
            } else {
                DiskCacheController.saveDataToDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION, "");
            }
        } catch (Exception e) { PmoLog.e(TAG, e); }
    }
    /**
     * The two deletions are tried separately, so a failure on the first still lets the second run;
     * errors are logged at verbose level.
     */
    private synchronized void deleteTransactionFilesSync() {
        try { DiskCacheController.deleteFileFromDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION); } 
        catch (Exception e) { PmoLog.v(TAG, e); }

        try { DiskCacheController.deleteFileFromDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION_R); } 
        catch (Exception e) { PmoLog.v(TAG, e); }
    }

    /**
     * first tells whether the plain marker exists, second whether the retry marker exists; a
     * failed check counts as absent.
     */
    private synchronized Pair<Boolean, Boolean> restoreTransactionFilesSync() {
        boolean isExistTransaction = false;
        boolean isExistTransactionOnAppCreated = false;
        try { isExistTransaction = DiskCacheController.hasFileInDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION); }
        catch (Exception e) { PmoLog.v(TAG, e); }

        try { isExistTransactionOnAppCreated = DiskCacheController.hasFileInDiskCache(RECALLWIDGET, FILE_NAME_TRANSACTION_R); }
        catch (Exception e) { PmoLog.v(TAG, e); }

        return new Pair<>(isExistTransaction, isExistTransactionOnAppCreated);
    }

    // データ変換
    private ArrayList<ContentDto> getContentDtoItemList(final List<LibraryItem> libraryItemList) {
        // Returns an empty list, never null, for null input; null items are dropped, so output
        // indexes can differ from input ones.
        final ArrayList<ContentDto> itemList = new ArrayList<ContentDto>();
        if (null != libraryItemList) {
            for (final LibraryItem libItem : libraryItemList) {
                if (null == libItem) {
                    PmoLog.e(TAG, "libItem is null.");
                } else {
                    itemList.add(new ContentDto(libItem));
                }
            }
        }
        return itemList;

    }

    // 共通処理
    private synchronized String getRecallItemId(final RecallWidgetDto recallWidgetDto, final int recallItemIndex) {

        // エラーチェック 
        if (null == recallWidgetDto || null == recallWidgetDto.mItemList) {
            // The index must lie in 0 to size-1; fetchThumbnail catches this exception, logs it
            // and reports that no fetch started.
            throw new IllegalArgumentException("null == recallWidgetDto || null == recallWidgetDto.mItemList");
        } else { 
            final int listSize = recallWidgetDto.mItemList.size();
            if (recallItemIndex < 0 || !(recallItemIndex < listSize)) {
                 throw new IllegalArgumentException("recallItemIndex is invalid. = " + recallItemIndex);
            }
        }
        // 処理
        final ContentDto item = recallWidgetDto.mItemList.get(recallItemIndex);
        if (null == item || TextUtils.isEmpty(item.mId)) {
            throw new IllegalStateException("item is invalid.");
        }
        return  item.mId;
    }

    /**
     * Linear search returning the first item with an equal id, skipping null items. Throws when
     * the id is empty, the DTO or its list is missing, or nothing matches; onResponseThumbnail
     * catches all of these.
     */
    private synchronized int getThumbnailIndex(final RecallWidgetDto recallWidgetDto, final String recallItemId) {
        // エラーチェック
        if (TextUtils.isEmpty(recallItemId)) {
            throw new IllegalArgumentException("recallItemId is empty.");
        } else if (null == recallWidgetDto || null == recallWidgetDto.mItemList) {
            throw new IllegalStateException("null == recallWidgetDto || null == recallWidgetDto.mItemList");
        }

        // 処理
        final int itemListSize = recallWidgetDto.mItemList.size();
        for (int i = 0; i < itemListSize; i++) {
            final ContentDto item = recallWidgetDto.mItemList.get(i);
            if (null == item) {
                PmoLog.e(TAG, "item is null.");
            } else if (recallItemId.equals(item.mId)) {
                return i;
            }
        }
        throw new IllegalStateException("not found");
    }

    /**
     * Returns a new manager on every call, set up with the API server URL, the user agent and the
     * current token pair. A missing token, or any exception while reading it, is rethrown as an
     * IllegalStateException whose message is the AUTH_ERROR name, which fetchRecallInfo recognises
     * and answers by resetting the model.
     */
    private WebRequestManager getWebRequestManager(final Context context) {
        if (null == context) {
            throw new IllegalStateException("context is null.");
        }
        final AccountManager accountMgr = AccountManager.getInstance(context);
        if (null == accountMgr) {
            throw new IllegalStateException("accountMgr is null.");
        }
        final AccessTokenDto tokenDto;
        try {
            if (!accountMgr.hasAccessToken()) {
                throw new IllegalStateException("accountMgr.hasAccessToken() is false.");
            }
            tokenDto = accountMgr.getAccessToken();
        } catch (Exception e) {
            throw new IllegalStateException(WidgetLastError.AUTH_ERROR.toString());
        }
        if (null == tokenDto) {
            throw new IllegalStateException(WidgetLastError.AUTH_ERROR.toString());
        }

        final WebRequestManager reqMgr = new WebRequestManager(
                PmoApplication.API_SERVER_URL,
                PmoUserAgent.getPmoUserAgent(context), WEB_REQUEST_THREAD_COUNT);
        reqMgr.setAccessToken(tokenDto.getAccessToken(), tokenDto.getAccessTokenSecret());
        return reqMgr;
    }

    /**
     * Any exception, including a null AccountManager, is logged and treated as having no token.
     */
    private boolean hasAccessToken(final Context context) {
        boolean hasAccessToken = false;
        try {
            final AccountManager accountMgr = AccountManager.getInstance(context);
            if (null == accountMgr) {
                throw new IllegalStateException("accountMgr is null.");
            }
            hasAccessToken =  accountMgr.hasAccessToken();
        } catch (Exception e) { PmoLog.e(TAG, e); }
        return hasAccessToken;
    }

    /**
     * Returns null when there is no context; otherwise the default display's metrics, which
     * RecallWidgetView uses to size thumbnails.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = null;
        if (mContext == null) {
            PmoLog.e(TAG, "mContext is null.");
        } else {
            final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

}
