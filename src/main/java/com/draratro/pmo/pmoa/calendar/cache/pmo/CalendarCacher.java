/*
 * Pulls calendar data from the server through CalendarFetcher, turns each response into Month, Day
 * or ContentDto objects, and writes them to CalendarCacheStore along with the lastUpdatedDate
 * string each method receives. Every public method has the same shape: status starts as UNKNOWN,
 * each bad response or value throws inside a try block, and the catch logs it and turns a
 * SUCCEEDED status back into UNKNOWN. Where a listener is given, the outcome is posted through a
 * Handler. Loops wrap each item in its own try, so one bad month, day or id is logged and skipped
 * while the rest are still cached. The RecordedDateTable argument is shared state: several methods
 * add contents to it and then save its whole table, so a caller that reuses one table across calls
 * keeps adding to it.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheUtil;
import com.draratro.pmo.pmoa.calendar.cache.DayCache;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.calendar.cache.MonthCacheAll;
import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.calendar.model.RecordedDateTable;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Holds only static methods and a log tag, so nothing is kept between calls. Each method blocks
 * the calling thread on its network calls (the executor variant waits on its futures) and returns
 * only after caching, while listener callbacks arrive later on the Handler's thread.
 */
class CalendarCacher {
    private static final String TAG = "CalendarCacher";

    /**
     * サーバ側の更新をチェックする。
     *
     * @param lastUpdatedDate 前回の更新日時。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @return 更新チェック結果。
     */
    public static UpdateCheckResult checkUpdateExists(String lastUpdatedDate, final WebRequestManager requestManager, final Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener) {
        // Replaced only by the fetched status, so if checkUpdatedItems itself throws or returns
        // null, UNKNOWN is what gets reported.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        boolean updateExists = true; // API通信に失敗した場合はtrueのまま返す。
        // Stays null on every failure path, so the listener and the returned result get a null
        // date whenever the check did not fully succeed.
        String lastUpdatedDateTemp = null; // 更新チェック済み日時。
        // Becomes true on only one path: the server answered with a count of 0 but an empty date
        // string. Example: count 0 and date "" give updateExists true, lastUpdatedDateTemp null
        // and existsUpdateDataNum true.
        boolean existsUpdateDataNum = false;
        try {
            // サーバ側の最終更新日時を取得。
            Pair<WebRequestManager.ResponseStatus, UpdatedItemsResult> checkResult = CalendarFetcher.checkUpdatedItems(requestManager, lastUpdatedDate);
            if (checkResult == null) {
                throw new IllegalStateException("checkResult == null");
            }

            status = checkResult.first;
            // A non-success status such as a network error is kept as it is, because the catch
            // only rewrites SUCCEEDED, so the listener sees the real failure kind.
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            UpdatedItemsResult result = checkResult.second;
            if (result == null) {
                throw new IllegalStateException("checkResult == null");
            }
            if (result.mTotalUpdatedItemCount == null) {
                throw new IllegalStateException("result.mTotalUpdatedItemCount == null");
            }
            if (TextUtils.isEmpty(result.mLastUpdatedData)) {
                // Set before the throw so the caller can still tell the "nothing updated, no date"
                // case apart from other failures, even though updateExists is left true.
                existsUpdateDataNum = (result.mTotalUpdatedItemCount == 0);
                throw new IllegalStateException("result.mLastUpdatedData == null");
            }

            lastUpdatedDateTemp = result.mLastUpdatedData;
            // Example: a count of 5 gives true, a count of 0 gives false; in both cases the
            // server's date is kept for later cache calls.
            updateExists = result.mTotalUpdatedItemCount != 0;
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            // A response can arrive as SUCCEEDED and still fail validation here; downgrading stops
            // the listener from treating unusable data as a success, while network error statuses
            // pass through unchanged.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // The callback is only posted, so it can run after the caller has already used the
        // returned UpdateCheckResult.
        notifyUpdateChecked(status, updateExists, lastUpdatedDateTemp, uiThreadHandler, listener);

        return new UpdateCheckResult(updateExists, lastUpdatedDateTemp, existsUpdateDataNum);
    }

    /**
     * 更新チェックの終了を通知する。
     */
    private static void notifyUpdateChecked(final WebRequestManager.ResponseStatus status,
                                            final boolean updateExists, final String lastUpdatedDate,
                                            Handler handler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener) {
        // When either the listener or the handler is null, nothing is posted and the caller gets
        // the outcome only through the return value.
        if (listener != null && handler != null) {
            handler.post(new Runnable() { // 通知
                @Override
                public void run() {
                    // Runs on the handler's thread using the values captured when the post was
                    // made.
                    listener.onUpdateChecked(status, updateExists, lastUpdatedDate);
                }
            });
        }
    }

    /**
     * 月データをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @return 保存した月データの一覧。
     */
    public static ArrayList<Month> cacheMonthList(String lastUpdatedDate, final WebRequestManager requestManager, final Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener, RecordedDateTable recordedDateTable) {
        // Left null if the fetch fails before the list is allocated, so both the caller and the
        // listener must handle null, not just an empty list.
        ArrayList<Month> monthList = null; // キャッシュストアに保存をするデータ。
        // 全ての月に登録されたコンテンツ数。
        int allMonthContentCount = 0;
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // 月データを取得。
            Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchResult = CalendarFetcher.fetchMonthList(requestManager);
            if (fetchResult == null) {
                throw new IllegalStateException("fetchResult == null");
            }

            status = fetchResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // レスポンスから月データの一覧を取得。
            List<DigestItem> monthDataList = fetchResult.second;
            if (monthDataList == null) {
                throw new IllegalStateException("monthList == null");
            }

            monthList = new ArrayList<Month>(monthDataList.size());
            // Each month has its own try: a null item, or a null mTotalItems that makes intValue
            // throw, drops only that month.
            for (DigestItem digestItem : monthDataList) {
                try {
                    if (digestItem == null) {
                        throw new IllegalStateException("digestItem == null");
                    }

                    // サマリ情報の構築。
                    Month month = new Month(digestItem.mDigestId, digestItem.mTotalItems.intValue());
                    monthList.add(month);

                    // Only months that were actually added are summed. Example: totals 3, 0 and 7
                    // give 10.
                    allMonthContentCount += digestItem.mTotalItems;
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // 月キャッシュの一覧を構築。
            ArrayList<MonthCache> monthCacheList = CalendarCacheUtil.getMonthCacheList(monthList);
            // A throw here comes after monthList is built, so the partial list is still returned
            // and notified, but with status UNKNOWN.
            if (monthCacheList == null) {
                throw new IllegalStateException("monthCacheList == empty");
            }

            // 月リストを保存。
            CalendarCacheStore.saveMonthList(lastUpdatedDate, monthCacheList);
            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            // If saveMonthList throws, the recorded-date table is not saved either; the table
            // object passed in is not changed by this method.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // The listener gets whatever monthList was built, including a partial or null list,
        // together with the final status.
        notifyMonthDigestListFetched(status, lastUpdatedDate, monthList, allMonthContentCount, recordedDateTable, uiThreadHandler, listener);
        return monthList;
    }

    /**
     * 月ダイジェストデータをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     */
    public static WebRequestManager.ResponseStatus cacheMonthDigestItems(String lastUpdatedDate, HashSet<String> monthDigestIdList, final WebRequestManager requestManager, RecordedDateTable recordedDateTable) {
        // The returned status reflects only the outer steps; per-id failures never reach it.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // A null set throws NullPointerException here, which the outer catch logs, and the
            // method returns UNKNOWN.
            for (String monthDigestId : monthDigestIdList) {
                try {
                    if (TextUtils.isEmpty(monthDigestId)) {
                        throw new IllegalStateException("monthDigestId == empty");
                    }

                    // 月データを取得。
                    MonthDigestItemResult fetchResult = CalendarFetcher.fetchMonthDigestItem(requestManager, monthDigestId, -1);
                    // fetchResult is not null-checked, so a null result raises
                    // NullPointerException, which the per-id catch logs before moving on to the
                    // next id.
                    if (fetchResult.status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        throw new IllegalStateException("status: " + fetchResult.status);
                    }
                    if (fetchResult.digestItem == null) {
                        throw new IllegalStateException("result.digestItem == null");
                    }
                    if (TextUtils.isEmpty(fetchResult.digestId)) {
                        throw new IllegalStateException("result.digestId == empty");
                    }

                    // ダイジェストデータを保存。
                    ContentDto monthDigestItem = new ContentDto(fetchResult.digestItem);
                    // Stored under the requested monthDigestId, not under fetchResult.digestId,
                    // which is only checked for emptiness.
                    CalendarCacheStore.saveMonthDigestItem(lastUpdatedDate, monthDigestId, monthDigestItem);

                    // 登録日リストにコンテンツを追加。
                    recordedDateTable.addContent(monthDigestItem);
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // Reached however many ids failed. Example: three ids with two failures still return
            // SUCCEEDED once the table save succeeds.
            status = WebRequestManager.ResponseStatus.SUCCEEDED;

            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            // Only a failure while saving the recorded-date table can reach this after SUCCEEDED,
            // and it makes the method return UNKNOWN.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        return status;
    }

    /**
     * 月ダイジェストデータをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     */
    public static WebRequestManager.ResponseStatus cacheMonthDigestItem(String lastUpdatedDate, String monthDigestId, final WebRequestManager requestManager, RecordedDateTable recordedDateTable) {
        // Same steps as the set variant for one id, except that any failure here ends the whole
        // call.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            if (TextUtils.isEmpty(monthDigestId)) {
                throw new IllegalStateException("monthDigestId == empty");
            }

            // 月データを取得。
            MonthDigestItemResult fetchResult = CalendarFetcher.fetchMonthDigestItem(requestManager, monthDigestId, -1);
            if (fetchResult.status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + fetchResult.status);
            }
            if (fetchResult.digestItem == null) {
                throw new IllegalStateException("result.digestItem == null");
            }
            if (TextUtils.isEmpty(fetchResult.digestId)) {
                throw new IllegalStateException("result.digestId == empty");
            }

            // ダイジェストデータを保存。
            ContentDto monthDigestItem = new ContentDto(fetchResult.digestItem);
            // The save happens before addContent, so if it throws, the in-memory table stays
            // unchanged.
            CalendarCacheStore.saveMonthDigestItem(lastUpdatedDate, monthDigestId, monthDigestItem);

            // 登録日リストにコンテンツを追加。
            recordedDateTable.addContent(monthDigestItem);

            // Set before the table save so that a save failure is downgraded to UNKNOWN by the
            // catch; the digest item and the in-memory table are already updated at that point.
            status = WebRequestManager.ResponseStatus.SUCCEEDED;

            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        return status;
    }

    /**
     * 月ダイジェスト一覧をサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @return 保存した月データの一覧。
     */
    public static ArrayList<Month> cacheMonthDigestList(String lastUpdatedDate, final WebRequestManager requestManager, final Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener, RecordedDateTable recordedDateTable) {
        // Unlike cacheMonthList, each Month here also carries its digest item list, and those
        // items are added to recordedDateTable.
        ArrayList<Month> monthList = null;
        int allMonthContentCount = 0;
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // 月ダイジェスト一覧を取得。
            Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchResult = CalendarFetcher.fetchMonthDigestList(requestManager);
            if (fetchResult == null) {
                throw new IllegalStateException("fetchResult == null");
            }

            status = fetchResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // レスポンスから月データの一覧を取得。
            List<DigestItem> monthDataList = fetchResult.second;
            if (monthDataList == null) {
                throw new IllegalStateException("monthList == null");
            }

            monthList = new ArrayList<Month>(monthDataList.size());
            for (DigestItem digestItem : monthDataList) {
                try {
                    if (digestItem == null) {
                        throw new IllegalStateException("digestItem == null");
                    }

                    // ダイジェストアイテムの一覧を追加。
                    Month month = new Month(digestItem.mDigestId, digestItem.mTotalItems.intValue(), digestItem.mItemList);
                    monthList.add(month);

                    allMonthContentCount += digestItem.mTotalItems;

                    // 登録日リストにコンテンツを追加。
                    if (digestItem.mItemList != null) {
                        // Skipped when mItemList is null, so such months add nothing to the table.
                        recordedDateTable.addContent(digestItem.mItemList);
                    }
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // 月キャッシュ情報の一覧を構築。
            MonthCacheAll monthCacheAll = CalendarCacheUtil.getMonthCacheData(monthList);
            // monthList can be empty after every item failed; whether that yields null here
            // depends on CalendarCacheUtil.
            if (monthCacheAll == null) {
                throw new IllegalStateException("monthCacheAll == empty");
            }

            // 月リストを保存。
            CalendarCacheStore.saveMonthCacheAll(lastUpdatedDate, monthCacheAll);
            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // Uses the same callback as cacheMonthList, so listeners get both kinds of month list
        // through onMonthObjectListFetched.
        notifyMonthDigestListFetched(status, lastUpdatedDate, monthList, allMonthContentCount, recordedDateTable, uiThreadHandler, listener);
        return monthList;
    }

    /**
     * 月データをサーバから取得して、キャッシュに保存する。
     *
     * @param executor ダイジェストアイテムの取得に使用するExecutorService。nullは不可。
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @return 保存した月データの一覧。
     */
    public static ArrayList<Month> cacheMonthDigestListByAlbumApi(ExecutorService executor, final String lastUpdatedDate, final WebRequestManager requestManager, final Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener, RecordedDateTable recordedDateTable) {
        // Two phases: first every valid month is submitted to the executor, then the results are
        // collected in submission order, so fetches overlap while the order of the list is kept.
        ArrayList<Month> monthList = null; // キャッシュストアに保存をするデータ。
        // 全ての月に登録されたコンテンツ数。
        int allMonthContentCount = 0;
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // 引数のチェック。
            if (executor == null) {
                // Thrown inside the try, so it is logged like any other failure; the listener is
                // still notified, with UNKNOWN and a null list.
                throw new IllegalArgumentException("executor == null");
            }

            // 月リストを取得。
            Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchListResult = CalendarFetcher.fetchMonthList(requestManager);
            if (fetchListResult == null) {
                throw new IllegalStateException("fetchListResult == null");
            }

            status = fetchListResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // レスポンスから月リストデータを取得。
            List<DigestItem> monthDataList = fetchListResult.second;
            if (monthDataList == null) {
                throw new IllegalStateException("monthList == null");
            }

            // 月データ用のFuture一覧を構築。
            ArrayList<Future<MonthDigestItemResult>> monthFutures = new ArrayList<Future<MonthDigestItemResult>>(monthDataList.size());
            // The checks run before submit, so each task only ever starts with a non-empty id and
            // a non-null total.
            for (final DigestItem digestItem : monthDataList) {
                try {
                    if (digestItem == null) {
                        throw new IllegalStateException("digestItem == null");
                    }
                    if (TextUtils.isEmpty(digestItem.mDigestId)) {
                        throw new IllegalStateException("digestItem.mDigestId == empty");
                    }
                    if (digestItem.mTotalItems == null) {
                        throw new IllegalStateException("digestItem.mTotalItems == empty");
                    }

                    // ダイジェストアイテムの一覧をマルチスレッドで取得する。
                    Future<MonthDigestItemResult> future = executor.submit(new Callable<MonthDigestItemResult>() {
                        @Override
                        public MonthDigestItemResult call() throws Exception {
                            // ダイジェストアイテムの一覧を取得。
                            MonthDigestItemResult result = CalendarFetcher.fetchMonthDigestItem(requestManager, digestItem.mDigestId, digestItem.mTotalItems);
                            return result;
                        }
                    });
                    // Months that failed validation have no future, so the futures list can be
                    // shorter than monthDataList.
                    monthFutures.add(future);
                } catch (Exception ex) {
                    PmoLog.e(TAG, ex);
                }
            }

            // Allocated only after every task is submitted, so a failure during submission leaves
            // monthList null in the notification.
            monthList = new ArrayList<Month>(monthDataList.size());
            // Iterating in submission order keeps the server's month order, whatever order the
            // tasks finish in.
            for (Future<MonthDigestItemResult> future : monthFutures) {
                try {
                    if (future == null) {
                        throw new IllegalStateException("future == null");
                    }

                    // Blocks until this month's task finishes; an exception thrown inside the task
                    // arrives wrapped in ExecutionException and skips only this month.
                    MonthDigestItemResult result = future.get();
                    if (result.status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        throw new IllegalStateException("status: " + result.status);
                    }
                    if (result.digestItem == null) {
                        throw new IllegalStateException("result.digestItem == null");
                    }
                    if (TextUtils.isEmpty(result.digestId)) {
                        throw new IllegalStateException("result.digestId == empty");
                    }
                    // Months with zero items are dropped here, which the other month methods do
                    // not do.
                    if (result.totalItems == 0) {
                        throw new IllegalStateException("result.totalItems == 0");
                    }

                    // サマリ情報を構築。
                    Month month = new Month(result.digestId, result.totalItems, result.digestItem);
                    monthList.add(month);

                    // Counts only months that passed every check. Example: totals 4 and 0 give 4,
                    // because the zero month was dropped.
                    allMonthContentCount += result.totalItems;

                    // 登録日リストにコンテンツを追加。
                    recordedDateTable.addContent(result.digestItem);
                } catch (InterruptedException ex) {

                    PmoLog.e(TAG, ex);
                    // The interrupt flag is restored before leaving, so the caller's thread can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                    // Leaves the collection loop for the outer catch, which logs and notifies;
                    // futures not yet awaited are left as they are.
                    throw new IllegalStateException("interrupted", ex);
                } catch (ExecutionException ex) {

                    PmoLog.e(TAG, ex);
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // 月キャッシュ情報の一覧を構築。
            MonthCacheAll monthCacheAll = CalendarCacheUtil.getMonthCacheData(monthList);
            // Reached with the months gathered so far, which may be none if every task failed.
            if (monthCacheAll == null) {
                throw new IllegalStateException("monthCacheAll == empty");
            }

            // 月リストを保存。
            CalendarCacheStore.saveMonthCacheAll(lastUpdatedDate, monthCacheAll);
            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // Each fetched month's digest item was added to recordedDateTable above; the table is
        // passed on with them.
        notifyMonthDigestListFetched(status, lastUpdatedDate, monthList, allMonthContentCount, recordedDateTable, uiThreadHandler, listener);
        // The same list the listener receives; later changes to it are visible to the posted
        // callback.
        return monthList;
    }

    /**
     * 月データの取得終了を通知する。
     */
    private static void notifyMonthDigestListFetched(final WebRequestManager.ResponseStatus status, final String lastUpdatedDate, final ArrayList<Month> monthList, final int allMonthContentCount, final RecordedDateTable recordedDateTable, Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener) {
        // Nothing is posted when either the listener or the handler is null.
        if (listener != null && uiThreadHandler != null) {
            uiThreadHandler.post(new Runnable() { // 通知
                @Override
                public void run() {
                    listener.onMonthObjectListFetched(status, lastUpdatedDate, monthList, allMonthContentCount, recordedDateTable);
                }
            });
        }
    }

    /**
     * 日データをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param monthDigestId 月のダイジェストID。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @param recordedDateTable 登録日テーブル。
     * @return 保存した日データの一覧。
     */
    public static ArrayList<Day> cacheDayList(String lastUpdatedDate, String monthDigestId, final WebRequestManager requestManager, Handler uiThreadHandler, PrefetchCalendarExecutor.PrefetchCalendarListener listener, RecordedDateTable recordedDateTable) {
        // Does not add to or save recordedDateTable; it only passes the table through to the
        // listener.
        ArrayList<Day> dayObjectList = null; // キャッシュストアに保存をするデータ。
        // 対象の月に登録されたコンテンツ数。
        int countInMonth = 0;
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // 日データを取得。
            Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchResult = CalendarFetcher.fetchDayList(monthDigestId, requestManager);
            if (fetchResult == null) {
                throw new IllegalStateException("fetchResult == null");
            }

            status = fetchResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // レスポンスから日データの一覧を取得。
            List<DigestItem> dayDataList = fetchResult.second;
            if (dayDataList == null) {
                throw new IllegalStateException("dayList == null");
            }

            dayObjectList = new ArrayList<Day>(dayDataList.size());
            // Each day has its own try, so a null item or a null mTotalItems drops only that day.
            for (DigestItem digestItem : dayDataList) {
                try {
                    if (digestItem == null) {
                        throw new IllegalStateException("digestItem == null");
                    }

                    // サマリ情報の構築。
                    Day day = new Day(digestItem.mDigestId, digestItem.mTotalItems.intValue());
                    dayObjectList.add(day);

                    // Example: days with 2, 5 and 1 items give 8 for the month.
                    countInMonth += digestItem.mTotalItems;
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // 日キャッシュの一覧を構築。
            ArrayList<DayCache> dayCacheList = CalendarCacheUtil.getDayCacheList(dayObjectList);
            // Only null is rejected here, so an empty day list is still saved.
            if (dayCacheList == null) {
                throw new IllegalStateException("dayCacheList == empty");
            }

            // 日リストを保存。
            CalendarCacheStore.saveDayList(lastUpdatedDate, monthDigestId, dayCacheList);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // The callback gets monthDigestId so listeners can tell which month the days belong to.
        notifyDayListFetched(status, lastUpdatedDate, monthDigestId, dayObjectList, countInMonth, recordedDateTable, uiThreadHandler, listener);
        return dayObjectList;
    }

    /**
     * 日データをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param dayDigestIdList 日のダイジェストIDの一覧。
     */
    public static void cacheDayAllItems(String lastUpdatedDate, HashSet<String> dayDigestIdList, final WebRequestManager requestManager, RecordedDateTable recordedDateTable) {
        // Returns nothing, so callers learn of failures only through the log and the saved cache.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // Each day id is fetched and saved on its own; a null set throws here and is caught by
            // the outer catch.
            for (String dayDigestId : dayDigestIdList) {
                try {
                    if (TextUtils.isEmpty(dayDigestId)) {
                        throw new IllegalStateException("monthDigestId == empty");
                    }

                    Pair<WebRequestManager.ResponseStatus, List<LibraryItem>> fetchItemResult = CalendarFetcher.fetchDayAllItems(dayDigestId, requestManager);
                    if (fetchItemResult == null) {
                        throw new IllegalStateException("fetchItemResult == null");
                    }

                    status = fetchItemResult.first;
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        throw new IllegalStateException("status: " + status);
                    }

                    List<LibraryItem> itemList = fetchItemResult.second;
                    if (itemList == null) {
                        throw new IllegalStateException("itemList == null");
                    }

                    // 全アイテムリストを構築。
                    ArrayList<ContentDto> dayAllItems = new ArrayList<>(itemList.size());
                    // An index loop so that the log line can name the position of each rejected
                    // item.
                    for (int i = 0, size = itemList.size(); i < size; ++i) {
                        LibraryItem item = itemList.get(i);
                        // Null items and items with an empty mId are left out. Example: items [a,
                        // null, b] give two ContentDto objects and the log "invalid content:1".
                        if ((item != null) && !TextUtils.isEmpty(item.mId)) {
                            ContentDto day = new ContentDto(item);
                            dayAllItems.add(day);
                        } else {
                            PmoLog.e(TAG, "invalid content:" + i);
                        }
                    }
                    // 全アイテムリストを保存。
                    CalendarCacheStore.saveDayAllItems(lastUpdatedDate, dayDigestId, dayAllItems);

                    // 登録日リストにコンテンツを追加。
                    recordedDateTable.addContent(dayAllItems);
                } catch (Exception ex) {

                    // A failed day leaves its cache entry and the table unchanged and moves on to
                    // the next id.
                    PmoLog.e(TAG, ex);
                }
            }

            // The table is saved once after the loop, even if every day failed.
            status = WebRequestManager.ResponseStatus.SUCCEEDED;

            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }
    }

    /**
     * 日データをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param dayDigestId 日のダイジェストID。
     * @param recordedDateTable 登録日テーブル。
     */
    public static void cacheDayAllItems(String lastUpdatedDate, String dayDigestId, final WebRequestManager requestManager, RecordedDateTable recordedDateTable) {
        // Same steps as the set variant for a single day id; any failure here ends the call.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            if (TextUtils.isEmpty(dayDigestId)) {
                throw new IllegalStateException("monthDigestId == empty");
            }

            Pair<WebRequestManager.ResponseStatus, List<LibraryItem>> fetchItemResult = CalendarFetcher.fetchDayAllItems(dayDigestId, requestManager);
            if (fetchItemResult == null) {
                throw new IllegalStateException("fetchItemResult == null");
            }

            status = fetchItemResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            List<LibraryItem> itemList = fetchItemResult.second;
            if (itemList == null) {
                throw new IllegalStateException("itemList == null");
            }

            // 全アイテムリストを構築。
            ArrayList<ContentDto> dayAllItems = new ArrayList<>(itemList.size());
            // As in the set variant, items that are null or have an empty mId are skipped and
            // their index is logged.
            for (int i = 0, size = itemList.size(); i < size; ++i) {
                LibraryItem item = itemList.get(i);
                if ((item != null) && !TextUtils.isEmpty(item.mId)) {
                    ContentDto day = new ContentDto(item);
                    dayAllItems.add(day);
                } else {
                    PmoLog.e(TAG, "invalid content:" + i);
                }
            }
            // 全アイテムリストを保存。
            CalendarCacheStore.saveDayAllItems(lastUpdatedDate, dayDigestId, dayAllItems);

            // 登録日リストにコンテンツを追加。
            recordedDateTable.addContent(dayAllItems);

            // Set before the table save, so a failure in that save is turned back into UNKNOWN by
            // the catch.
            status = WebRequestManager.ResponseStatus.SUCCEEDED;

            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }
    }

    /**
     * 日アイテムをサーバから取得して、キャッシュに保存する。
     *
     * @param lastUpdatedDate 更新チェック済み日時。
     * @param monthDigestId 月のダイジェストID。
     * @param requestManager 通信マネージャー。
     * @param uiThreadHandler UIスレッドのHandlerクラス。UIスレッドへ通知する際に必要。
     * @param listener リスナー。
     * @param recordedDateTable 登録日テーブル。
     * @return 保存した日データの一覧。
     */
    public static ArrayList<Day> cacheDayItemList(String monthDigestId, String lastUpdatedDate, final WebRequestManager requestManager, Handler uiThreadHandler, PrefetchCalendarExecutor.PrefetchCalendarListener listener, RecordedDateTable recordedDateTable) {
        // Its argument order puts monthDigestId first, unlike cacheDayList. It fetches every day's
        // items one after another, not in parallel.
        ArrayList<Day> dayObjectList = null; // キャッシュストアに保存をするデータ。
        // 対象の月に登録されたコンテンツ数。
        int countInMonth = 0;
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            // 日リストを取得。
            Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchListResult = CalendarFetcher.fetchDayList(monthDigestId, requestManager);
            if (fetchListResult == null) {
                throw new IllegalStateException("fetchResult == null");
            }

            status = fetchListResult.first;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // レスポンスから日データの一覧を取得。
            List<DigestItem> dayDataList = fetchListResult.second;
            if (dayDataList == null) {
                throw new IllegalStateException("dayList == null");
            }

            dayObjectList = new ArrayList<Day>(dayDataList.size());
            for (DigestItem digestItem : dayDataList) {
                try {
                    if (digestItem == null) {
                        throw new IllegalStateException("digestItem == null");
                    }

                    // Checked before the items are fetched, since the id is the request key for
                    // fetchDayAllItems.
                    if(TextUtils.isEmpty(digestItem.mDigestId)) {
                        throw new IllegalStateException("digestItem.mDigestId == null");
                    }

                    // アイテムリストを取得。
                    Pair<WebRequestManager.ResponseStatus, List<LibraryItem>> fetchItemResult = CalendarFetcher.fetchDayAllItems(digestItem.mDigestId, requestManager);
                    // A null result skips only this day.
                    if (fetchItemResult == null) {
                        throw new IllegalStateException("fetchItemResult == null");
                    }

                    // Overwritten by each day's item fetch, so after the loop it holds the result
                    // of the last day that reached this line. It is set to SUCCEEDED once a
                    // non-empty day list has been built.
                    status = fetchItemResult.first;
                    // A day whose item fetch did not succeed is skipped without being added or
                    // counted.
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        throw new IllegalStateException("status: " + status);
                    }

                    // Both the day's item list and the recorded-date table receive this list
                    // unfiltered, unlike cacheDayAllItems, which drops invalid items.
                    List<LibraryItem> itemList = fetchItemResult.second;
                    if (itemList == null) {
                        throw new IllegalStateException("itemList == null");
                    }

                    // サマリ情報の構築。
                    Day day = new Day(digestItem.mDigestId, digestItem.mTotalItems.intValue());

                    // アイテムリストをセット。
                    day.setDayAllItems(itemList);

                    // Added only after its items were fetched and set, so a day with a null
                    // mTotalItems has already thrown and is absent.
                    dayObjectList.add(day);

                    // Example: two of three days succeed with 3 and 4 items, so countInMonth is 7
                    // and the list holds two days.
                    countInMonth += digestItem.mTotalItems;

                    // 登録日リストにコンテンツを追加。
                    recordedDateTable.addContent(itemList);
                } catch (Exception ex) {

                    PmoLog.e(TAG, ex);
                }
            }

            // 日キャッシュの一覧を構築。
            ArrayList<DayCache> dayCacheList = CalendarCacheUtil.getDayCacheList(dayObjectList);
            // Unlike cacheDayList, an empty result counts as a failure, so a month where every day
            // failed is neither saved nor reported as SUCCEEDED.
            if ((dayCacheList == null) || dayCacheList.isEmpty()) {
                throw new IllegalStateException("dayCacheList == empty");
            }
            // Overrides the status of the last day fetched, so earlier per-day failures do not
            // affect the reported status.
            status = WebRequestManager.ResponseStatus.SUCCEEDED;

            // 日リストを保存。
            CalendarCacheStore.saveDayList(lastUpdatedDate, monthDigestId, dayCacheList);
            // 登録日リストを保存。
            CalendarCacheStore.saveRecordedDateTable(lastUpdatedDate, recordedDateTable.getRecordedDateTable());
        } catch (Exception ex) {

            PmoLog.e(TAG, ex);
            // If every day failed after its fetch reported SUCCEEDED, the leftover status is
            // SUCCEEDED and becomes UNKNOWN here.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // Uses the same callback as cacheDayList, with the day list now holding each day's items.
        notifyDayListFetched(status, lastUpdatedDate, monthDigestId, dayObjectList, countInMonth, recordedDateTable, uiThreadHandler, listener);
        return dayObjectList;
    }

    /**
     * 日データの取得終了を通知する。
     */
    private static void notifyDayListFetched(final WebRequestManager.ResponseStatus status, final String lastUpdatedDate, final String monthDigestId, final ArrayList<Day> dayObjectList, final int countInMonth, final RecordedDateTable recordedDateTable, Handler uiThreadHandler, final PrefetchCalendarExecutor.PrefetchCalendarListener listener) {
        // Nothing is posted when either the listener or the handler is null.
        if (listener != null && uiThreadHandler != null) {
            uiThreadHandler.post(new Runnable() { // 通知
                @Override
                public void run() {
                    listener.onDayObjectListFetched(status, lastUpdatedDate, monthDigestId, dayObjectList, countInMonth, recordedDateTable);
                }
            });
        }
    }
}
