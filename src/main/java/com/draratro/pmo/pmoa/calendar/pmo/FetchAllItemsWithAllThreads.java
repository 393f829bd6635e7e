/*
 * Fetches a known number of library items by splitting the range into pages of 100, posting every
 * page request at once, and assembling the pages into one array as responses arrive on this
 * object's LibraryItemsListener callback. setPmoWebConnect must run first, because it supplies the
 * request manager that both postAllItemsRequest overloads need. The posting methods and the
 * response callback share four things: the request futures, the cancel flag, the item array and
 * the count of responses still awaited. The futures and the flag are guarded by one lock. When
 * every page has answered, the listener gets the full list; the targeted overload also reports
 * where the searched content ID was found, and any failed response cancels the rest and reports a
 * null list instead.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import android.util.SparseArray;

import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.CancelException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * (1) ライブラリのカレント状態でコンテンツを一括取得するクラス
 * (2) ライブラリのカレント状態で指定コンテンツを検索して一括取得するクラス
 */
public class FetchAllItemsWithAllThreads implements LibraryItemsListener {

    private static final String TAG = "FetchAllItemsWithAllThreads";
    /**
     * Sent as the limit of each page request, and also the step between the start indexes of
     * consecutive pages.
     */
    private static final int REQUEST_ITEM_COUNT = 100;         // 100固定
    private PmoWebConnect mPmoWebConnect = null;
    private WebRequestManager mRequestManager = null;
    private LibraryItemListener mLibraryListener = null;
    /**
     * Holds the futures of posted page requests, keyed by each page's start index, so
     * cancelAllItemsRequest can cancel them. Guarded by mAllItemsRequestFutureLock.
     */
    private SparseArray<WebRequestFuture<LibraryItemsResult>> mLibraryItemsRequestFuture = new SparseArray<WebRequestFuture<LibraryItemsResult>>();
    /**
     * Guards mLibraryItemsRequestFuture and mCancelAllItemsRequest between the posting methods,
     * cancelAllItemsRequest and the response callback.
     */
    private Object mAllItemsRequestFutureLock = new Object();

    /**
     * Counts the page responses still awaited. postAllItemsRequest sets it, each successful
     * response counts it down, and the list is delivered when it reaches zero.
     */
    private int mRequestCount = -1;
    private boolean mCancelAllItemsRequest = false;
    private String mTargetContentId = null;
    /**
     * Position in mContentList of the item whose ID equals mTargetContentId ignoring case, or -1
     * while none has matched. If several items match, the last one processed wins.
     */
    private int mTargetContentIndex = -1;
    /**
     * One slot per requested item, filled at each response item's absolute index. Slots that no
     * response filled stay null in the delivered list.
     */
    private ContentDto[] mContentList = null;

    /**
     * コンストラクタ
     */
    public FetchAllItemsWithAllThreads() {
    }

    /**
     * PmoWebConnectとWebRequestManagerを設定する
     */
    public void setPmoWebConnect(PmoWebConnect connect) {
        mPmoWebConnect = connect;
        // postAllItemsRequest returns false while this is null, so this must be called before any
        // fetch.
        mRequestManager = connect.getRequestManager();
    }

    /**
     * (2) ライブラリのカレント状態で指定コンテンツを検索して一括取得する
     * ライブラリを全ページ要求する
     *
     * @param targetContentId 検索するコンテンツID
     * @param totalItemCount 取得する全アイテム数
     * @param listener 結果リスナー
     * @return 全リクエストの投入に成功したらtrue
     */
    public boolean postAllItemsRequest(final String targetContentId, final int totalItemCount, LibraryItemListener listener) {
        PmoLog.d(TAG);

        // An invalid argument or a failed post throws inside this try; the catch logs it and turns
        // it into a false return instead of letting it propagate.
        try {
            if (mRequestManager == null) {
                PmoLog.e(TAG, "mRequestManager == null");
                throw new IllegalArgumentException();
            }
            if ((targetContentId == null) || (targetContentId.isEmpty())) {
                PmoLog.e(TAG, "targetContentId is invalid");
                throw new IllegalArgumentException();
            }
            if (totalItemCount <= 0) {
                PmoLog.e(TAG, "totalItemCount <= 0");
                throw new IllegalArgumentException();
            }
            if (listener == null) {
                PmoLog.e(TAG, "listener == null");
                throw new IllegalArgumentException();
            }

            // 初期化
            synchronized (mAllItemsRequestFutureLock) {
                // Reset under the lock, so a cancel left from an earlier fetch does not refuse the
                // new requests and stale futures are not cancelled along with them.
                mCancelAllItemsRequest = false;
                mLibraryItemsRequestFuture.clear();
            }
            mLibraryListener = listener;
            mTargetContentId = targetContentId;
            mTargetContentIndex = -1;
            // Sized to the full count so each page can write at its own offset, whatever order the
            // responses come back in.
            mContentList = new ContentDto[totalItemCount];

            // リクエスト数計算
            mRequestCount = ((totalItemCount - 1) / REQUEST_ITEM_COUNT) + 1;

            //---------------------------------------------
            // リクエストする
            //---------------------------------------------
            int remainItemCount = totalItemCount;
            // For 250 items the request count is ((250 - 1) / 100) + 1 = 3, and this loop posts
            // pages at 0 (100 items), 100 (100) and 200 (50).
            int index = 0;
            int requestItemCount = 0;
            while (remainItemCount > 0) {
                // 取得するコンテンツアイテム数
                requestItemCount = Math.min(remainItemCount, REQUEST_ITEM_COUNT);

                // A false return, for example after a cancel or when the manager gives no future,
                // ends the loop and makes this method return false.
                boolean bResult = postLibraryItemsRequest(index, requestItemCount);
                if (bResult == false) {
                    PmoLog.e(TAG, "[postLibraryItemsRequest(" + index + ") failed");
                    throw new IllegalStateException();
                }

                // 次
                remainItemCount -= requestItemCount;
                index += REQUEST_ITEM_COUNT;
            }

            return true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        }

        return false;
    }

    /**
     * (1) ライブラリのカレント状態でコンテンツを一括取得する
     * ライブラリを全ページ要求する
     *
     * @param totalItemCount 取得する全アイテム数
     * @param listener 結果リスナー
     * @return 全リクエストの投入に成功したらtrue
     */
    public boolean postAllItemsRequest(int totalItemCount, LibraryItemListener listener) {
        PmoLog.d(TAG);

        try {
            if (mRequestManager == null) {
                PmoLog.e(TAG, "mRequestManager == null");
                throw new IllegalArgumentException();
            }
            if (totalItemCount <= 0) {
                PmoLog.e(TAG, "totalItemCount <= 0");
                throw new IllegalArgumentException();
            }
            if (listener == null) {
                PmoLog.e(TAG, "listener == null");
                throw new IllegalArgumentException();
            }

            // 初期化
            synchronized (mAllItemsRequestFutureLock) {
                mCancelAllItemsRequest = false;
                mLibraryItemsRequestFuture.clear();
            }
            mLibraryListener = listener;
            // A null target selects the two-argument listener callback when the fetch completes.
            mTargetContentId = null;
            mTargetContentIndex = -1;
            mContentList = new ContentDto[totalItemCount];

            // リクエスト数計算
            mRequestCount = ((totalItemCount - 1) / REQUEST_ITEM_COUNT) + 1;

            //---------------------------------------------
            // リクエストする
            //---------------------------------------------
            int remainItemCount = totalItemCount;
            int index = 0;
            int requestItemCount = 0;
            while (remainItemCount > 0) {
                // 取得するコンテンツアイテム数
                requestItemCount = Math.min(remainItemCount, REQUEST_ITEM_COUNT);

                // Uses the same paging as the targeted overload: one request per 100 items,
                // starting at index 0.
                boolean bResult = postLibraryItemsRequest(index, requestItemCount);
                if (bResult == false) {
                    PmoLog.e(TAG, "postLibraryItemsRequest(" + index + ") failed");
                    throw new IllegalStateException();
                }

                // 次
                remainItemCount -= requestItemCount;
                index += REQUEST_ITEM_COUNT;
            }

            return true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        }

        return false;
    }

    /**
     * ライブラリを要求する
     *
     * @param index 取得コンテンツアイテムの先頭インデックス
     * @param limit 取得するコンテンツアイテム数
     * @return リクエストの投入に成功したらtrue
     */
    private boolean postLibraryItemsRequest(int index, int limit) {
        PmoLog.d(TAG);

        try {
            // Passed as userData so the response context hands it back; the callback only checks
            // that it is non-null.
            RequestAllItemsResult libraryAllItemsResult = new RequestAllItemsResult();

            String type = "all";
            String orderBy = "recorded_date_desc";
            // Every page uses the same type, ordering and ID list, so the pages are slices of one
            // consistently sorted listing.
            int[] partialIdList = {85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 76, 103, 113, 106, 121, 111, 110, 160};
            LibraryItemsListener listener = this;
            Object userData = libraryAllItemsResult;

            WebRequestFuture<LibraryItemsResult> requestFuture = null;

            // 排他ロック領域
            synchronized (mAllItemsRequestFutureLock) {
                // 処理チェック
                if (mCancelAllItemsRequest) {
                    // Checked under the lock so no request is posted once cancelAllItemsRequest
                    // has run; the catch below turns the CancelException into false.
                    throw new CancelException();
                }

                requestFuture = mRequestManager.postLibraryItemsRequest(type, index, limit, orderBy, partialIdList, userData, listener);
                if (requestFuture == null) {
                    throw new IllegalStateException();
                }
                // Stored under the same lock as the cancel flag, so a concurrent cancel either
                // sees this future or the post is refused.
                mLibraryItemsRequestFuture.put(index, requestFuture);
            }

            return true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);

        }

        return false;
    }

    /**
     * ライブラリの要求を全てキャンセルする
     */
    public void cancelAllItemsRequest() {

        // 排他ロック領域
        synchronized (mAllItemsRequestFutureLock) {
            // Set before cancelling, so a post waiting on the lock is refused and no late response
            // delivers a result.
            mCancelAllItemsRequest = true;

            if (mLibraryItemsRequestFuture != null) {
                final int size = mLibraryItemsRequestFuture.size();
                for (int i = 0; i < size; i++) {
                    WebRequestFuture<LibraryItemsResult> requestFuture = mLibraryItemsRequestFuture.valueAt(i);
                    if (requestFuture != null) {
                        // リクエストをキャンセル
                        requestFuture.cancel();
                    }
                }
                mLibraryItemsRequestFuture.clear();
            }
        }
    }

    /*-----------------------------------------
     * LibraryItemsListener実装
     *-----------------------------------------*/
    /**
     * LibraryItemsリクエストのレスポンスを受け取る
     */
    @Override
    public void onLibraryItemsResponse(final LibraryItemsContext item, final ResponseStatus status, final LibraryItemsResult result) {
        PmoLog.d(TAG, "ResponseStatus:" + status);

        try {
            // 引数チェック
            if (item == null) {
                PmoLog.e(TAG, "context == null");
                throw new IllegalStateException();
            }
            // This is the userData given when the request was posted. A null value, or an object
            // of another type, throws and takes the failure path.
            RequestAllItemsResult libraryAllItemsResult = (RequestAllItemsResult) item.getUserData();
            if (libraryAllItemsResult == null) {
                PmoLog.e(TAG, "libraryAllItemsResult == null");
                throw new IllegalStateException();
            }
            // A non-success status goes to the catch block, which cancels the remaining requests
            // and reports this status.
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            if (result == null) {
                PmoLog.e(TAG, "result == null");
                throw new IllegalStateException();
            }

            // コンテンツ格納
            final List<LibraryItem> items = result.mItemList;
            final int cnt = items.size();
            // Items land at absolute positions counted from the page's start index, e.g. a page at
            // 200 with 50 items fills 200 to 249. An index past the array throws and fails the
            // whole fetch.
            final int startIndex = item.getIndex();
            for (int i = 0; i < cnt; i++) {
                final int index = startIndex + i;
                final LibraryItem it = items.get(i);
                if ((mTargetContentId != null) && ((it.mId.compareToIgnoreCase(mTargetContentId)) == 0))
                    mTargetContentIndex = index;
                mContentList[index] = new ContentDto(it);
            }

            // n回目のレスポンス受付
            mRequestCount--;

            // 処理チェック
            if ((mCancelAllItemsRequest == false) && (mRequestCount <= 0)) {
                // Delivers a fresh ArrayList copy of the array, using the overload that matches
                // the postAllItemsRequest that started the fetch. The target index is -1 when the
                // ID was not seen.
                if (mTargetContentId == null)
                    mLibraryListener.onLibraryAllItemsFetched(new ArrayList<ContentDto>(Arrays.asList(mContentList)), status);
                else
                    mLibraryListener.onLibraryAllItemsFetched(new ArrayList<ContentDto>(Arrays.asList(mContentList)), mTargetContentIndex, status);
            }

        } catch (Exception e) {
            // Any failure here ends the whole fetch, including a bad status, a missing result or
            // an out-of-range index.
            PmoLog.e(TAG, e);

            // 残りのリクヘストをキャンセル
            this.cancelAllItemsRequest();

            if (mLibraryListener != null) {
                final ResponseStatus rStatus;
                // A failure under a success status has no status of its own, so UNKNOWN is
                // reported.
                if (status != ResponseStatus.SUCCEEDED) {
                    rStatus = status;
                } else {
                    rStatus = ResponseStatus.UNKNOWN;
                }
                if (mTargetContentId == null)
                    mLibraryListener.onLibraryAllItemsFetched(null, rStatus);
                else
                    mLibraryListener.onLibraryAllItemsFetched(null, -1, rStatus);
                // Cleared so later failing responses from the same fetch do not report a second
                // time.
                mLibraryListener = null;
            }
        }
    }


    /**
     * リクエスト開始を通知する
     */
    @Override
    public void onBeginRequest() {
        // Forwarded only after setPmoWebConnect has been called; otherwise the notification is
        // dropped, and the same holds for the two callbacks below.
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onBeginRequest();
        }
    }

    /**
     * リクエスト終了を通知する
     */
    @Override
    public void onEndRequest() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onEndRequest();
        }
    }

    /**
     * TOKENの期限切れを通知する
     */
    @Override
    public void onTokenExpired() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onTokenExpired();
        }
    }

    /**
     * LibraryItem取得の結果リスナー
     */
    public interface LibraryItemListener {
        /**
         * Called when a fetch without a target ID finishes; contentList is null on failure.
         */
        void onLibraryAllItemsFetched(final ArrayList<ContentDto> contentList, final ResponseStatus status);
        /**
         * Called when a targeted fetch finishes; targetContentIndex is -1 on failure or when no
         * item matched.
         */
        void onLibraryAllItemsFetched(final ArrayList<ContentDto> contentList, final int targetContentIndex, final ResponseStatus status);
    }

}
