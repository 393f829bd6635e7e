/*
 * Runs the calendar cache's reads, writes, renames and deletions in CalendarCacheStore on worker
 * threads, and reports each result through a listener callback. Every public start method checks
 * the executor and its own arguments on the caller's thread first, and throws before anything is
 * queued. It then submits one task to a shared pool of six threads. The task calls one or two
 * static CalendarCacheStore methods, logs and swallows any Exception, and posts the listener call
 * to the Handler built in the constructor. Callbacks therefore run on the thread that created this
 * manager. Tasks run in parallel, so separate calls are not ordered against each other, and work
 * that needs an earlier save finished must be started from that save's callback.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * カレンダー・キャッシュ・ストア・マネージャー
 */
public class CalendarCacheManager {

    /**
     * Log tag passed to every PmoLog call in this class, both the entry traces and the logged
     * exceptions from worker tasks.
     */
    private static final String TAG = "CalendarCacheManager";

    /**
     * Size of the fixed pool, so at most six cache tasks run at once. Because newFixedThreadPool
     * uses an unbounded queue, further submissions wait in line rather than being rejected. A
     * seventh call made while six tasks are busy simply starts when one of them ends.
     */
    private static final int EXECUTOR_THREADS = 6;
    /**
     * Set once in the constructor and never reassigned or shut down in this class. Every start
     * method submits to it only after verifyExecutorStatus has passed.
     */
    private ExecutorService mExecutor = null;
    /**
     * Bound to the Looper of the thread that runs the constructor. Every listener callback is
     * posted here, so listeners never run on a pool thread, and callbacks posted from different
     * tasks arrive in the order they were posted.
     */
    private Handler mUiThreadHandler;

    /**
     * The flag is true only when renameUpdateCheckedDir returned true. A false return and a thrown
     * exception both arrive as false, so the listener cannot tell them apart.
     */
    public static interface RenameCacheDirListener {
        void onCacheDirRenamed(boolean result);
    }

    /**
     * Called after removeAllCache returns or throws, so it marks the end of the attempt, not its
     * success.
     */
    public static interface DeleteAllCacheDirsListener {
        void onAllCacheDirsDeleted();
    }

    /**
     * Like the other delete callback, this fires even when deleteOldUpdateCheckedDateDirs threw,
     * since the exception is only logged.
     */
    public static interface DeleteOldCacheDirsListener {
        void onOldCacheDirsDeleted();
    }

    /**
     * Save callbacks carry no success flag. They are posted after the store call in every case
     * where that call returned or threw an Exception.
     */
    public static interface SaveMonthListListener {
        void onMonthListSaved();
    }

    /**
     * The list is null when restoreMonthList threw. Otherwise it is exactly what the store
     * returned, which this class passes on without checking.
     */
    public static interface RestoreMonthListListener {
        void onMonthListRestored(ArrayList<MonthCache> monthCacheList);
    }

    public static interface SaveMonthDigestItemListener {
        void onMonthDigestItemSaved();
    }

    /**
     * Receives null when restoreMonthDigestItem threw; otherwise the store's return value
     * unchanged.
     */
    public static interface RestoreMonthDigestItemListener {
        void onMonthDigestItemRestored(ContentDto monthDigestItem);
    }

    /**
     * Echoes the monthDigestId passed to startToSaveDayList, so one listener shared by several
     * day-list saves in flight can tell which one finished.
     */
    public static interface SaveDayListListener {
        void onDayListSaved(String monthDigestId);
    }

    /**
     * Also echoes the requested monthDigestId next to the list, which is null when the restore
     * threw.
     */
    public static interface RestoreDayListListener {
        void onDayListRestored(String monthDigestId, ArrayList<DayCache> dayCacheList);
    }

    public static interface SaveDayAllItemsListener {
        void onDayAllItemsSaved();
    }

    /**
     * The list is null on failure; the manager adds no default empty list.
     */
    public static interface RestoreDayAllItemsListener {
        void onDayAllItemsRestored(ArrayList<ContentDto> dayAllItems);
    }

    public static interface SaveDayDataListener {
        void onDayDataSaved();
    }

    /**
     * Both arguments are null when the store threw or returned no DayCacheAll. Otherwise they are
     * that object's dayCacheList and dayAllItems fields, handed over as they are.
     */
    public static interface RestoreDayDataListener {
        void onDayDataRestored(ArrayList<DayCache> dayCacheList, HashMap<String, ArrayList<ContentDto>> dayAllItems);
    }

    public static interface SaveRecordedDateTableListener {
        void onRecordedDateTableSaved();
    }

    /**
     * The table is null when restoreRecordedDateTable threw.
     */
    public static interface RestoreRecordedDateTableListener {
        void onRecordedDateTableRestored(HashMap<String, Date> recordedDateTable);
    }

    public static interface SaveMonthListAndRecordedDateTableListener {
        void onMonthListAndRecordedDateTableSaved();
    }

    /**
     * The two reads share one try block. If reading the month list throws, the table is never read
     * and both arguments are null. If only the table read throws, the month list is still
     * delivered, with a null table.
     */
    public static interface RestoreMonthListAndRecordedDateTableListener {
        void onMonthListAndRecordedDateTableRestored(ArrayList<MonthCache> monthCacheList, HashMap<String, Date> recordedDateTable);
    }

    public static interface SaveMonthDataAndRecordedDateTableListener {
        void onMonthDataAndRecordedDateTableSaved();
    }

    /**
     * The month list and digest items come from one MonthCacheAll. The recorded date table comes
     * from a separate read that runs only if the first read did not throw.
     */
    public static interface RestoreMonthDataAndRecordedDateTableListener {
        void onMonthDataAndRecordedDateTableRestored(ArrayList<MonthCache> monthCacheList, HashMap<String, ContentDto> monthDigestItems, HashMap<String, Date> recordedDateTable);
    }

    /**
     * Must be called on a thread that has a Looper, such as the main thread. A Handler made with
     * no arguments binds to the current thread's Looper and throws a RuntimeException when there
     * is none.
     */
    public CalendarCacheManager() {
        PmoLog.v(TAG);

        // エグゼキューター・サービスを生成
        mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
        // Captures the constructing thread's Looper, and with it the thread on which every later
        // listener call will run.
        mUiThreadHandler = new Handler();
    }

    /**
     * エグゼキューター・サービスの状態をチェック
     */
    private void verifyExecutorStatus() throws IllegalStateException {
        // Called first by every start method, so a missing or stopped executor surfaces as an
        // IllegalStateException on the caller's thread. Without it, submit on a shut-down pool
        // would throw RejectedExecutionException instead.
        if (mExecutor == null) {
            throw new IllegalStateException("mExecutor == null");
        }
        // Once a pool is shut down it cannot accept tasks again, and nothing in this class builds
        // a new one. The manager stays unusable after that.
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException("mExecutor.isShutdown()");
        }
        if (mExecutor.isTerminated()) {
            throw new IllegalStateException("mExecutor.isTerminated()");
        }
    }

    // ****************************************************************************************** //
    // ** インターフェース ****************************************************************** //
    // ****************************************************************************************** //

    /**
     * 全てのキャッシュ・ディレクトリーを削除
     *
     * @param listener
     */
    public void startToDeleteAllCachedDirs(final DeleteAllCacheDirsListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        // A failed check throws here, before the task is queued, so no callback follows.
        verifyExecutorStatus();

        // The task runs on a pool thread. Because it is given to submit, a Throwable that is not
        // an Exception is captured in the discarded Future, and the listener is then never called.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    CalendarCacheStore.removeAllCache();
                } catch (Exception e) {
                    // Failures are only logged; the caller sees nothing beyond the completion
                    // callback.
                    PmoLog.e(TAG, e);
                }
                // The listener is optional for this call, and null makes it fire-and-forget. The
                // call is posted rather than made directly so that it runs on the handler's
                // thread.
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onAllCacheDirsDeleted();
                        }
                    });
                }
            }
        });
    }

    /**
     * キャッシュ・ディレクトリー名称を指定更新チェック日に対応する名称に変更
     *
     * @param oldCheckedDate
     * @param newCheckedDate
     * @param listener
     */
    public void startToRenameCachedDir(final String oldCheckedDate,
                                       final String newCheckedDate,
                                       final RenameCacheDirListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        // Both dates are checked on the caller's thread. A null or empty value throws
        // IllegalArgumentException and nothing is queued.
        if (TextUtils.isEmpty(oldCheckedDate)) {
            throw new IllegalArgumentException("oldCheckedDate == empty");
        }
        if (TextUtils.isEmpty(newCheckedDate)) {
            throw new IllegalArgumentException("newCheckedDate == empty");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                // Starts false so that an exception thrown inside renameUpdateCheckedDir reaches
                // the listener as a failed rename.
                boolean result = false;
                try {
                    result = CalendarCacheStore.renameUpdateCheckedDir(oldCheckedDate, newCheckedDate);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    // Copied into a final local because the anonymous Runnable can capture only
                    // final variables, and result is reassigned inside the try.
                    final boolean _result = result;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onCacheDirRenamed(_result);
                        }
                    });
                }
            }
        });
    }

    /**
     * キャッシュ・ディレクトリーから古い更新チェック日に対応するディレクトリーを全て削除
     *
     * @param listener
     */
    public void startToDeleteOldCachedDirs(final DeleteOldCacheDirsListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();

        // Takes no arguments to validate, so only the executor check can stop this call from
        // queuing its task.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    CalendarCacheStore.deleteOldUpdateCheckedDateDirs();
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                // As with the other delete, the callback is posted after a thrown exception as
                // well.
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onOldCacheDirsDeleted();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーに月リスト・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthCacheList
     * @param listener
     */
    public void startToSaveMonthList(final String updateCheckedDate,
                                     final ArrayList<MonthCache> monthCacheList,
                                     final SaveMonthListListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // A null or empty list is rejected here. startToSaveMonthListAndRecordedDateTable rejects
        // only null, so an empty month list can be saved only through that method.
        if ((monthCacheList == null) || (monthCacheList.isEmpty())) {
            throw new IllegalArgumentException("monthCacheList == empty");
        }

        // The caller's list object is handed to the task, not a copy. Changes the caller makes
        // before the task runs can alter what gets saved.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    CalendarCacheStore.saveMonthList(updateCheckedDate, monthCacheList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthListSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーから月リスト・ファイルを復元
     *
     * @param updateCheckedDate
     * @param listener
     */
    public void startToRestoreMonthList(final String updateCheckedDate,
                                        final RestoreMonthListListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // Restore calls require a listener, because the restored data reaches the caller only
        // through it. A null listener throws here rather than throwing the result away in the
        // background.
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                // Stays null if restoreMonthList throws; that null is what the listener then
                // receives.
                ArrayList<MonthCache> monthCacheList = null;
                try {
                    monthCacheList = CalendarCacheStore.restoreMonthList(updateCheckedDate);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    // Final copy for capture by the posted Runnable, since monthCacheList is
                    // assigned inside the try.
                    final ArrayList<MonthCache> monthList = monthCacheList;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthListRestored(monthList);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーに月ダイジェスト・コンテンツ・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param monthDigestItem
     * @param listener
     */
    public void startToSaveMonthDigestItem(final String updateCheckedDate,
                                           final String monthDigestId,
                                           final ContentDto monthDigestItem,
                                           final SaveMonthDigestItemListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        // The DTO must be non-null and carry a non-empty mId, in addition to the separately passed
        // monthDigestId. A DTO whose mId is null or empty throws IllegalArgumentException.
        if ((monthDigestItem == null) || (TextUtils.isEmpty(monthDigestItem.mId))) {
            throw new IllegalArgumentException("monthDigestItem == invalid");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // Stored under both updateCheckedDate and monthDigestId. This class does not
                    // compare monthDigestId with monthDigestItem.mId.
                    CalendarCacheStore.saveMonthDigestItem(updateCheckedDate, monthDigestId, monthDigestItem);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthDigestItemSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーから月ダイジェスト・コンテンツ・ファイルを復元
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param listener
     */
    public void startToRestoreMonthDigestItem(final String updateCheckedDate,
                                              final String monthDigestId,
                                              final RestoreMonthDigestItemListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        // Required for the same reason as the other restores: the item reaches the caller only
        // through the callback.
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                // The listener receives this null when the read throws.
                ContentDto monthDigestItem = null;
                try {
                    monthDigestItem = CalendarCacheStore.restoreMonthDigestItem(updateCheckedDate, monthDigestId);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ContentDto _monthDigestItem = monthDigestItem;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthDigestItemRestored(_monthDigestItem);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日と指定月ダイジェストIDに対応する日リスト・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param dayCacheList
     * @param listener
     */
    public void startToSaveDayList(final String updateCheckedDate,
                                   final String monthDigestId,
                                   final ArrayList<DayCache> dayCacheList,
                                   final SaveDayListListener listener)
            throws IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        // The day list must hold at least one entry. An empty list throws here, before the month
        // digest ID is used in any task.
        if ((dayCacheList == null) || (dayCacheList.isEmpty())) {
            throw new IllegalArgumentException("dayCacheList == empty");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // The list object is shared with the caller, not copied, as in the other save
                    // methods.
                    CalendarCacheStore.saveDayList(updateCheckedDate, monthDigestId, dayCacheList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            // monthDigestId is captured from the method's final parameter, so the
                            // callback reports the ID of this request even when another day-list
                            // save finished first.
                            listener.onDayListSaved(monthDigestId);
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日と指定月ダイジェストIDに対応する日リスト・ファイルを復元
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param listener
     */
    public void startToRestoreDayList(final String updateCheckedDate,
                                      final String monthDigestId,
                                      final RestoreDayListListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                ArrayList<DayCache> dayCacheList = null;
                try {
                    dayCacheList = CalendarCacheStore.restoreDayList(updateCheckedDate, monthDigestId);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ArrayList<DayCache> _dayCacheList = dayCacheList;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onDayListRestored(monthDigestId, _dayCacheList);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日と指定デイ・ダイジェストIDに対応する日全て・アイテム・ファイルを保存
     *
     * @param updateCheckedDate
     * @param dayDigestId
     * @param dayAllItems
     * @param listener
     */
    public void startToSaveDayAllItems(final String updateCheckedDate,
                                       final String dayDigestId,
                                       final ArrayList<ContentDto> dayAllItems,
                                       final SaveDayAllItemsListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // dayDigestId plays the part that monthDigestId plays in the day-list methods: together
        // with updateCheckedDate it selects where the items are stored.
        if (TextUtils.isEmpty(dayDigestId)) {
            throw new IllegalArgumentException("dayDigestId == empty");
        }
        // Only null is rejected, so an empty dayAllItems list is passed on to saveDayAllItems.
        if (dayAllItems == null) {
            throw new IllegalArgumentException("dayAllItems == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    CalendarCacheStore.saveDayAllItems(updateCheckedDate, dayDigestId, dayAllItems);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onDayAllItemsSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日と指定デイ・ダイジェストIDに対応する日全てアイテム・ファイルを復元
     *
     * @param updateCheckedDate
     * @param dayDigestId
     * @param listener
     */
    public void startToRestoreDayAllItems(final String updateCheckedDate,
                                          final String dayDigestId,
                                          final RestoreDayAllItemsListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(dayDigestId)) {
            throw new IllegalArgumentException("dayDigestId == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                ArrayList<ContentDto> dayAllItems = null;
                try {
                    // The list is null if the store threw, and that null is passed to the
                    // listener.
                    dayAllItems = CalendarCacheStore.restoreDayAllItems(updateCheckedDate, dayDigestId);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ArrayList<ContentDto> _dayAllItems = dayAllItems;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onDayAllItemsRestored(_dayAllItems);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日と指定月ダイジェストIDに対応する日リスト・ファイル及び日全て・アイテム・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param dayCacheAll
     * @param listener
     */
    public void startToSaveDayData(final String updateCheckedDate,
                                   final String monthDigestId,
                                   final DayCacheAll dayCacheAll,
                                   final SaveDayDataListener listener)
            throws IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        // Only null is rejected. The fields inside dayCacheAll are not inspected here, so an empty
        // day list can reach saveDayCacheAll.
        if (dayCacheAll == null) {
            throw new IllegalArgumentException("dayCacheAll == empty");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // One store call writes both the day list and the per-day item lists from the
                    // same object.
                    CalendarCacheStore.saveDayCacheAll(updateCheckedDate, monthDigestId, dayCacheAll);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onDayDataSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日と指定月ダイジェストIDに対応する日リスト・ファイル及び日全て・アイテム・ファイルを復元
     *
     * @param updateCheckedDate
     * @param monthDigestId
     * @param listener
     */
    public void startToRestoreDayData(final String updateCheckedDate,
                                      final String monthDigestId,
                                      final RestoreDayDataListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException("monthDigestId == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                ArrayList<DayCache> dayCacheList = null;
                HashMap<String, ArrayList<ContentDto>> dayAllItems = null;
                try {
                    // Both parts come back from one store call and are unpacked on the worker
                    // thread, so the listener receives the two plain collections instead of a
                    // DayCacheAll.
                    DayCacheAll dayCacheAll = CalendarCacheStore.restoreDayCacheAll(updateCheckedDate, monthDigestId);
                    // A null result leaves both locals null, the same as a thrown exception.
                    if (dayCacheAll != null) {
                        dayCacheList = dayCacheAll.dayCacheList;
                        dayAllItems = dayCacheAll.dayAllItems;
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ArrayList<DayCache> _dayCacheList = dayCacheList;
                    final HashMap<String, ArrayList<ContentDto>> _dayAllItems = dayAllItems;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onDayDataRestored(_dayCacheList, _dayAllItems);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーに記録日リスト・ファイルを保存
     *
     * @param updateCheckedDate
     * @param recordedDateTable
     * @param listener
     */
    public void startToSaveRecordedDateTable(final String updateCheckedDate,
                                             final HashMap<String, Date> recordedDateTable,
                                             final SaveRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // A null or empty table is rejected here. The combined save methods instead skip the table
        // write when it is null or empty.
        if ((recordedDateTable == null) || (recordedDateTable.isEmpty())) {
            throw new IllegalArgumentException("recordedDateTable == empty");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // Failure is logged only; onRecordedDateTableSaved still follows.
                    CalendarCacheStore.saveRecordedDateTable(updateCheckedDate, recordedDateTable);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onRecordedDateTableSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーから記録日リスト・ファイルを復元
     *
     * @param updateCheckedDate
     * @param listener
     */
    public void startToRestoreRecordedDateTable(final String updateCheckedDate,
                                                final RestoreRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                HashMap<String, Date> recordedDateTable = null;
                try {
                    // Null reaches the listener if this read throws.
                    recordedDateTable = CalendarCacheStore.restoreRecordedDateTable(updateCheckedDate);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final HashMap<String, Date> _recordedDateTable = recordedDateTable;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onRecordedDateTableRestored(_recordedDateTable);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーに月リスト・ファイル及び記録日リスト・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthCacheList
     * @param recordedDateTable
     * @param listener
     */
    public void startToSaveMonthListAndRecordedDateTable(final String updateCheckedDate,
                                                         final ArrayList<MonthCache> monthCacheList,
                                                         final HashMap<String, Date> recordedDateTable,
                                                         final SaveMonthListAndRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // Only null is rejected. An empty month list is still written through saveMonthList, which
        // startToSaveMonthList would refuse.
        if (monthCacheList == null) {
            throw new IllegalArgumentException("monthCacheList == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // The month list is written first. If that write throws, control jumps to the
                    // catch and the table is never written, so a failure can leave the month list
                    // without the table but not the reverse.
                    CalendarCacheStore.saveMonthList(updateCheckedDate, monthCacheList);
                    // For example, a null or empty table means only the month list is saved and
                    // the listener is still called. A table with two entries means both files are
                    // written.
                    if ((recordedDateTable != null) && (!recordedDateTable.isEmpty())) {
                        CalendarCacheStore.saveRecordedDateTable(updateCheckedDate, recordedDateTable);
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthListAndRecordedDateTableSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーから月リスト・ファイル及び記録日リスト・ファイルを復元
     *
     * @param updateCheckedDate
     * @param listener
     */
    public void startToRestoreMonthListAndRecordedDateTable(final String updateCheckedDate,
                                                            final RestoreMonthListAndRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                ArrayList<MonthCache> monthCacheList = null;
                HashMap<String, Date> recordedDateTable = null;
                try {
                    // Both reads sit in one try, so an exception here skips the table read and
                    // leaves recordedDateTable null.
                    monthCacheList = CalendarCacheStore.restoreMonthList(updateCheckedDate);
                    recordedDateTable = CalendarCacheStore.restoreRecordedDateTable(updateCheckedDate);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ArrayList<MonthCache> _monthCacheList = monthCacheList;
                    final HashMap<String, Date> _recordedDateTable = recordedDateTable;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthListAndRecordedDateTableRestored(_monthCacheList, _recordedDateTable);
                        }
                    });
                }
            }
        });
    }


    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーに月データ一式・ファイル及び記録日リスト・ファイルを保存
     *
     * @param updateCheckedDate
     * @param monthCacheAll
     * @param recordedDateTable
     * @param listener
     */
    public void startToSaveMonthDataAndRecordedDateTable(final String updateCheckedDate,
                                                         final MonthCacheAll monthCacheAll,
                                                         final HashMap<String, Date> recordedDateTable,
                                                         final SaveMonthDataAndRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        // Only null is checked. What the MonthCacheAll contains is left for saveMonthCacheAll to
        // handle.
        if (monthCacheAll == null) {
            throw new IllegalArgumentException("monthCacheAll == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // The month data set is written first. The table write below follows the same
                    // null-or-empty skip and exception rules as in the month-list variant.
                    CalendarCacheStore.saveMonthCacheAll(updateCheckedDate, monthCacheAll);
                    if ((recordedDateTable != null) && (!recordedDateTable.isEmpty())) {
                        CalendarCacheStore.saveRecordedDateTable(updateCheckedDate, recordedDateTable);
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onMonthDataAndRecordedDateTableSaved();
                        }
                    });
                }
            }
        });
    }

    /**
     * 指定更新チェック日に対応するキャッシュ・ディレクトリーから月データ一式・ファイル及び記録日リスト・ファイルを復元
     *
     * @param updateCheckedDate
     * @param listener
     */
    public void startToRestoreMonthDataAndRecordedDateTable(final String updateCheckedDate,
                                                            final RestoreMonthDataAndRecordedDateTableListener listener)
            throws IllegalStateException, IllegalArgumentException {
        PmoLog.v(TAG);

        verifyExecutorStatus();
        if (TextUtils.isEmpty(updateCheckedDate)) {
            throw new IllegalArgumentException("updateCheckedDate == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mExecutor.submit(new Runnable() {
            public void run() {
                ArrayList<MonthCache> monthCacheList = null;
                HashMap<String, ContentDto> monthDigestItems = null;
                HashMap<String, Date> recordedDateTable = null;
                try {
                    // One read yields both the month list and the digest items. A null result
                    // leaves both null but still lets the table read run.
                    MonthCacheAll monthCacheAll = CalendarCacheStore.restoreMonthCacheAll(updateCheckedDate);
                    if (monthCacheAll != null) {
                        monthCacheList = monthCacheAll.monthCacheList;
                        monthDigestItems = monthCacheAll.monthDigestItems;
                    }
                    // Read even when restoreMonthCacheAll returned null, so the listener can get a
                    // table with no month data. It is skipped only when the earlier read threw.
                    recordedDateTable = CalendarCacheStore.restoreRecordedDateTable(updateCheckedDate);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                if (listener != null) {
                    final ArrayList<MonthCache> _monthCacheList = monthCacheList;
                    final HashMap<String, ContentDto> _monthDigestItems = monthDigestItems;
                    final HashMap<String, Date> _recordedDateTable = recordedDateTable;
                    mUiThreadHandler.post(new Runnable() {
                        public void run() {
                            // Each of the three arguments may be null on its own, depending on
                            // which store call returned null or threw.
                            listener.onMonthDataAndRecordedDateTableRestored(_monthCacheList, _monthDigestItems, _recordedDateTable);
                        }
                    });
                }
            }
        });
    }

}
