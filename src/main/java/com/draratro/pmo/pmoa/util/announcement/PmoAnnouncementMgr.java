/*
 * Keeps the announcement feed cache in memory and answers, for the current locale, which entry
 * link to open and whether to show the announcement icon. The constructor queues a restore from
 * storage, and startUpdateCachedAnnounceInfo queues a fetch-and-save. Both run on a one-thread
 * executor, so they run in submission order and the first restore cannot overwrite a later update.
 * Each task replaces mAnnounceDto under mAnnounceDtoCS, and readers take the same lock to snapshot
 * the entry list and locale. Update listeners are called back on the thread that constructed the
 * manager, through mUiThreadHandler.
 */
package com.draratro.pmo.pmoa.util.announcement;

import android.content.Context;
import android.os.Handler;

import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * お知らせ機能を管理するクラス
 */
public class PmoAnnouncementMgr {

    private static final String TAG = "PmoAnnouncementMgr";
    /**
     * Matched case-insensitively, so "Android" and "ANDROID" also match.
     */
    private static final String NEED_DISPLAY_ENTRYCATEGORY_NAME = "android";
    /**
     * A single thread keeps restore and update tasks strictly in order.
     */
    private static final int EXECUTOR_THREADS = 1;

    /**
     * キャッシュ更新処理の完了リスナー
     */
    public interface UpdateAnnounceInfoCacheListener {

        /**
         * キャッシュ更新完了コールバック
         */
        public void onAnnounceInfoUpdated();
    }

    private ExecutorService mExecutor;
    /**
     * Created with new Handler() in the constructor, so it is bound to the Looper of the
     * constructing thread, which must have one. Listener callbacks run on that thread.
     */
    private Handler mUiThreadHandler;

    /**
     * Replaced as a whole by the background tasks and read by the getters. It stays null until a
     * restore or update sets it, and an update whose fetch fails resets it to null.
     */
    private PmoAnnouncementDto mAnnounceDto;
    /**
     * Lock that guards reads and writes of mAnnounceDto between the executor thread and callers.
     */
    private final Object mAnnounceDtoCS;

    public PmoAnnouncementMgr() {
        mExecutor = null;
        mUiThreadHandler = null;
        mAnnounceDto = null;
        mAnnounceDtoCS = new Object();

        // Executor生成
        mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
        // 通知リスナーByHandler生成
        mUiThreadHandler = new Handler();
        try {
            // データ復元を実行
            startRestoreAnnounceInfo();
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * お知らせフィードのエントリURLを取得する。
     * キャッシュ読み出しを行うので処理は同期的に行われる。
     * 
     * @param locale 現在設定されているロケール情報
     * @return フィードのエントリURL / URLが取得できない場合は空文字を返す / localeがnull、またはキャッシュが使えない場合はnullを返す
     */
    public String getAnnouncementEntryURL(Locale locale) {
        String readDataUrl = null;
        // 引数チェック
        if (locale == null) {
            PmoLog.e(TAG, "currentLocale is null.");
            return readDataUrl; // return null
        }
        // 読込処理
        readDataUrl = getAnnounceInfoEntryUrlFromCache(locale);
        return readDataUrl;
    }

    /**
     * お知らせアイコンの表示判定処理
     * 
     * @param locale 現在設定されているロケール情報
     * @return “お知らせアイコンを表示する”場合はtrue / “表示しない”場合はfalse
     */
    public boolean needDisplayAnnouncementIcon(Locale locale) {
        // 引数チェック
        if (locale == null) {
            PmoLog.e(TAG, "currentLocale is null.");
            return false;
        }
        // 表示判定処理
        boolean result = false;
        String readDataUrl;
        readDataUrl = getAnnounceInfoEntryUrlFromCache(locale);
        // The icon shows only for a non-empty URL. Both null (no usable cache, or a different
        // locale) and "" (no matching entry) hide it.
        if (readDataUrl != null && !readDataUrl.isEmpty()) {
            result = true;
        }
        return result;
    }

    /**
     * お知らせフィードキャッシュの更新処理を開始する。（非同期処理の開始）
     * 
     * @param context Context
     * @param listener UpdateAnnounceInfoCacheListener
     * @throws IllegalStateException Executorの状態不正により実行できない場合に発生
     * @throws IllegalArgumentException contextがnullの場合に発生
     */
    public void startUpdateCachedAnnounceInfo(Context context, UpdateAnnounceInfoCacheListener listener)
            throws IllegalStateException, IllegalArgumentException {
        // 引数チェック
        if (context == null) {
            PmoLog.e(TAG, "context is null.");
            // Thrown before any task is queued.
            throw new IllegalArgumentException();
        }
        startUpdateCacheAnnounceInfo(context, listener);
    }

    /**
     * Executorの状態チェック処理
     * 
     * @throws IllegalStateException 状態が不正の場合に発生
     */
    private void verifyExecutorStatus() throws IllegalStateException {
        // These checks make a request fail early with IllegalStateException instead of having
        // submit reject the task.
        if (mExecutor == null) {
            throw new IllegalStateException("mExecutor == null");
        }
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException("mExecutor.isShutdown()");
        }
        if (mExecutor.isTerminated()) {
            throw new IllegalStateException("mExecutor.isTerminated()");
        }
    }

    /**
     * ロケール毎のキャッシュからフィードのエントリURLを取得する。
     * 
     * @param currentLocale 現在設定されているロケール情報
     * @return キャッシュにあるエントリURL / URLが取得できない場合は空文字を返す / キャッシュがない、またはロケールが一致しない場合はnullを返す
     */
    private String getAnnounceInfoEntryUrlFromCache(Locale currentLocale) {
        // キャッシュのロケールと現在のロケールを比較し、一致していれば以下の処理を行う
        // フィードのエントリのカテゴリを解析し、androidが存在すれば、当該エントリのURLをお知らせフィードのURLとする。
        // 解析の結果、該当するURLがなければ、空文字を返す。

        // キャッシュの取得
        ArrayList<PmoAnnouncementEntryDto> cachedEntries = null;
        Locale cachedLocale = null;
        // Only the two references are read under the lock; the scan below runs unlocked on that
        // snapshot. The tasks here assign a new mAnnounceDto instead of editing its list.
        synchronized (mAnnounceDtoCS) {
            if (mAnnounceDto != null) {
                cachedEntries = mAnnounceDto.mEntryList;
                cachedLocale = mAnnounceDto.mLocale;
            }
        }
        // キャッシュデータのチェック
        if (cachedEntries == null || cachedLocale == null) {
            // 未取得、あるいはなんからかの不具合でデータ復元に失敗した場合はこちらになる。
            // どちらの場合もお知らせが存在しないものとみなし、nullを返す。
            PmoLog.i(TAG, "cachedEntries or cachedLocale is null.");
            return null;
        }

        // キャッシュキーチェック
        if (!PmoAnnouncementStore.isEqualLocales(currentLocale, cachedLocale)) {
            // 各キーが一致しないので、更新処理が行われるまで読み出しを行わない。
            // 不具合ではなく仕様なので早期リターンする。
            PmoLog.i(TAG, "locale change.");
            return null;
        }

        // キャッシュあり(entries.size >= 0)。その場合は以下の通り。
        String readDataUrl = null;
        int listSize = cachedEntries.size();
        if (listSize > 0) {
            // listSizeが1以上の場合は確実にエントリがある場合なので、各エントリから表示条件となるものと、URLを取得する。
            for (PmoAnnouncementEntryDto eachEntry : cachedEntries) {
                if (eachEntry == null) {
                    continue;
                }
                // カテゴリデータリストのチェック
                ArrayList<String> categoryList = eachEntry.mCategoryList;
                if (categoryList == null || categoryList.size() <= 0) {
                    continue;
                }

                // カテゴリデータリストの中身チェック
                boolean isFind = false;
                for (String eachCategory : categoryList) {
                    if (eachCategory != null && !eachCategory.isEmpty()) {
                        if (eachCategory.compareToIgnoreCase(NEED_DISPLAY_ENTRYCATEGORY_NAME) == 0) {
                            // android というカテゴリを持つ場合
                            isFind = true;
                            break;
                        }
                    }
                }

                // 上記でandroidカテゴリが存在すれば、そのリンク先を取得しループを抜ける
                if (isFind) {
                    // linkUrlのチェック
                    if (eachEntry.mLinkUrl != null && !eachEntry.mLinkUrl.isEmpty()) {
                        readDataUrl = eachEntry.mLinkUrl; // UrlDataFind!
                        PmoLog.i(TAG, "FIND! url = " + readDataUrl);
                        break;
                    } else {
                        // ここに来るのは不正なフィードがきている場合。
                        // ただし、次のエントリに有効なデータを持っていることもあるのでループは抜けない。
                        // ログのみ出力して処理を継続させる
                        PmoLog.e(TAG, "entryUrl is invalid.");
                    }
                }
            }
            // Entries existed but none qualified, so the result is "" rather than null: a matching
            // cache exists but holds no announcement.
            if (readDataUrl == null || readDataUrl.isEmpty()) {
                readDataUrl = "";
            }
        } else { // キャッシュにエントリが存在しない場合(entries.size == 0)
            PmoLog.i(TAG, "cachedEntryList size is empty.");
            readDataUrl = "";
        }
        return readDataUrl;
    }

    /**
     * フィードキャッシュデータの更新処理開始
     * 
     * @param context Context
     * @param listener UpdateAnnounceInfoCacheListener
     * @throws IllegalStateException Executorの状態不正により実行できない場合に発生
     */
    private void startUpdateCacheAnnounceInfo(Context context, final UpdateAnnounceInfoCacheListener listener)
            throws IllegalStateException {
        // Throws before reading the locale or building the URL if the executor cannot accept
        // tasks.
        verifyExecutorStatus();

        // Locale&FeedUrl生成
        final Locale currentLocale;
        final URL feedUrl;
        try {
            // The locale and URL are read on the calling thread and captured as finals by the
            // task. The saved cache is therefore tagged with the locale in force when the update
            // was requested.
            currentLocale = LocaleUtil.getAppLocale(context);
            String urlStr = LocaleUtil.getInformationFeedUrl(context);
            feedUrl = new URL(urlStr);
        } catch (MalformedURLException e1) {
            // URLの生成に失敗。不正なURLなのでフィードの取得は行わない。
            PmoLog.e(TAG, "MalformedURLException occurred.");
            // A bad feed URL ends the request with the same IllegalStateException used for
            // executor problems. No task is queued and the listener is not called.
            throw new IllegalStateException();
        }
        // 更新処理投入
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                // フィード取得and保存
                PmoAnnouncementDto announceDto = null;
                try {
                    announceDto = PmoAnnouncementStore.updateAnnounceInfoCache(feedUrl, currentLocale);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                synchronized (mAnnounceDtoCS) {
                    mAnnounceDto = announceDto;
                }
                // The listener is notified after every update task, whether or not the fetch
                // worked. Callers find the outcome by calling the getters again.
                if (mUiThreadHandler != null) {
                    mUiThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // listener may be null; the update still runs and only the
                            // notification is skipped.
                            if (listener != null) {
                                listener.onAnnounceInfoUpdated();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * フィード情報をストレージから復元する。（非同期処理の開始）
     * 
     * 復元に失敗した場合は、mAnnounceDto は更新されない。
     * 
     * @throws IllegalStateException Executorの状態不正により実行できない場合に発生
     */
    private void startRestoreAnnounceInfo() throws IllegalStateException {
        verifyExecutorStatus();

        // データ復元処理投入
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // If the restore throws, the catch leaves mAnnounceDto as it was. A null
                    // return, however, is stored and clears it.
                    PmoAnnouncementDto restoreData = PmoAnnouncementStore.restreAnnounceInfoCache();
                    synchronized (mAnnounceDtoCS) {
                        mAnnounceDto = restoreData;
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
        });
    }
}
