/*
 * Fetches a known number of library items using at most three request chains that run side by
 * side, each covering one contiguous range of the item list. postAllItemsRequest splits the total
 * into 100-item pages, deals the pages out to the chains and posts each chain's first page.
 * onLibraryItemsResponse then stores each page and posts that chain's next page until its range is
 * used up. Shared state is the item array, the count of running chains, the cancel flag and the
 * map of outstanding futures, with the futures and flag guarded by one lock. setPmoWebConnect must
 * be called first; any failure cancels all outstanding requests and reports null.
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
 * ライブラリのカレント状態でコンテンツを一括取得するクラス
 */
public class FetchAllItemsWithSomeThreads implements LibraryItemsListener {

    private static final String TAG = "FetchAllItemsWithSomeThreads";
    /**
     * Upper bound on chains in flight at once; fewer are used when there are fewer pages than
     * this.
     */
    private static final int REQUEST_THREAD_COUNT_MAX = 3;             // リクエストスレッド数上限値
    /**
     * Largest limit a single request asks for. Chain ranges are multiples of it, except for one
     * short range.
     */
    private static final int REQUEST_ITEM_COUNT_MAX = 100;             // 100固定

    private PmoWebConnect mPmoWebConnect = null;
    private WebRequestManager mRequestManager = null;
    private FetchAllItemsListener mLibraryListener = null;
    /**
     * Holds each chain's outstanding request, keyed by that request's start index. Entries are
     * removed as responses arrive and replaced when the chain posts its next page.
     */
    private SparseArray<WebRequestFuture<LibraryItemsResult>> mLibraryItemsRequestFuture = new SparseArray<WebRequestFuture<LibraryItemsResult>>();
    private Object mAllItemsRequestFutureLock = new Object();

    /**
     * Counts the chains not yet finished; the list is delivered when it reaches zero.
     */
    private int mRemainThreadCount = -1;
    private boolean mCancelAllItemsRequest = false;
    private ContentDto[] mContentList = null;
    /**
     * Item count assigned to each chain; chain i covers the range that follows chains 0 to i-1.
     */
    private int[] mRequestItemCount = null;

    /**
     * コンストラクタ
     */
    public FetchAllItemsWithSomeThreads() {
    }

    /**
     * PmoWebConnectとWebRequestManagerを設定する
     */
    public void setPmoWebConnect(PmoWebConnect connect) {
        mPmoWebConnect = connect;
        // Must be called before postAllItemsRequest, which returns false while the manager is
        // null.
        mRequestManager = connect.getRequestManager();
    }

    /**
     * ライブラリのカレント状態でコンテンツを一括取得する
     * ライブラリを全ページ要求する
     *
     * @param totalItemCount 取得する全アイテム数
     * @param listener 結果リスナー
     * @return 全リクエストの投入に成功したらtrue
     */
    public boolean postAllItemsRequest(int totalItemCount, FetchAllItemsListener listener) {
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
                // Reset under the lock so a cancel left from an earlier fetch does not refuse the
                // new requests.
                mCancelAllItemsRequest = false;
                mLibraryItemsRequestFuture.clear();
            }
            mLibraryListener = listener;
            // One slot per item; slots no response fills stay null in the delivered list.
            mContentList = new ContentDto[totalItemCount];

            // リクエストするアイテム数の設定
            // リクエストスレッド数、リクエスト数、スレッド毎のアイテム数を求める
            final int restItemCount = totalItemCount % REQUEST_ITEM_COUNT_MAX;
            // A partial last page counts as a page: 750 items give 750 / 100 = 7 full pages plus
            // the 50-item remainder, so 8.
            final int totalRequestCount = (totalItemCount / REQUEST_ITEM_COUNT_MAX) + (restItemCount == 0 ? 0 : 1);
            // With 8 pages this uses 3 chains; with 2 pages it uses 2, so every chain has at least
            // one page.
            final int requestThreadCount = Math.min(totalRequestCount, REQUEST_THREAD_COUNT_MAX);
            // Every chain gets this many pages, and the modulo below gives how many chains get one
            // extra: 8 pages over 3 chains is 2 each plus 2 extras.
            final int basiRequestCount = totalRequestCount / requestThreadCount;
            int remainRequestCount = totalRequestCount % requestThreadCount;

            // スレッド毎のアイテム数セット
            mRemainThreadCount = requestThreadCount;
            mRequestItemCount = new int[requestThreadCount];
            // Fills from the last chain backward. The extra pages go to the highest-numbered
            // chains first, then the next chain has its final page cut to the remainder. For 750
            // items, i=2 and i=1 get 300 and i=0 gets 200 + 50 - 100 = 150, summing to 750; for
            // 250 items the split is 100, 100, 50.
            for (int i = requestThreadCount - 1; i >= 0; i--) {
                int requestItemCount = basiRequestCount * REQUEST_ITEM_COUNT_MAX;
                if (remainRequestCount > 0) {
                    requestItemCount += REQUEST_ITEM_COUNT_MAX;
                    remainRequestCount--;
                } else if (remainRequestCount == 0 && restItemCount != 0) {
                    // 端数調整
                    requestItemCount += (Math.min(restItemCount, REQUEST_ITEM_COUNT_MAX) - REQUEST_ITEM_COUNT_MAX);
                    // Driven below zero so the remainder is taken from only one chain.
                    remainRequestCount--;
                }
                mRequestItemCount[i] = requestItemCount;
            }

            //---------------------------------------------
            // リクエストする
            //---------------------------------------------
            int index = 0;
            // Chain start indexes run back to back, e.g. 0, 150 and 450 for the 150/300/300 split
            // of 750 items.
            for (int i = 0; i < requestThreadCount; i++) {
                int requestItemCount = mRequestItemCount[i];
                // A chain with no items posts nothing.
                if (requestItemCount == 0)
                    continue;

                // Each chain's first request asks for at most one page; its full range size
                // travels in the userData so the response callback can post the rest.
                boolean bResult = postLibraryItemsRequest(index, Math.min(REQUEST_ITEM_COUNT_MAX, requestItemCount), requestItemCount);
                if (bResult == false) {
                    PmoLog.e(TAG, "postLibraryItemsRequest(" + index + ") failed");
                    throw new IllegalStateException();
                }

                // 次
                index += requestItemCount;
            }

            return true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // Cancels the chains already posted, so a failed start leaves none running; the cancel
            // flag stays set until the next postAllItemsRequest.
            this.cancelAllItemsRequest();

        }

        return false;
    }

    /**
     * ライブラリを要求する
     *
     * @param index 取得コンテンツアイテムの先頭インデックス
     * @param limit リクエストする最大アイテム数
     * @param remainItemCount このスレッドで取得するアイテム数
     * @return リクエストの投入に成功したらtrue
     */
    private boolean postLibraryItemsRequest(int index, int limit, int remainItemCount) {
        PmoLog.d(TAG);

        try {
            RequestAllItemsResult libraryAllItemsResult = new RequestAllItemsResult();
            // Carries the chain's remaining item count from response to response; follow-up
            // requests reuse this same object.
            libraryAllItemsResult.mRemainItemCount = remainItemCount;

            String type = "all";
            String orderBy = "recorded_date_desc";
            // Every page uses the same query, so all chains read slices of one consistently
            // ordered listing.
            int[] partialIdList = {85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 76, 103, 113, 106, 121, 111, 110, 160};
            LibraryItemsListener listener = this;
            Object userData = libraryAllItemsResult;

            WebRequestFuture<LibraryItemsResult> requestFuture = null;

            // 排他ロック領域
            synchronized (mAllItemsRequestFutureLock) {
                // 処理チェック
                if (mCancelAllItemsRequest) {
                    // Checked under the lock so nothing is posted after cancelAllItemsRequest; the
                    // catch turns this into false.
                    throw new CancelException();
                }

                requestFuture = mRequestManager.postLibraryItemsRequest(type, index, limit, orderBy, partialIdList, userData, listener);
                if (requestFuture == null) {
                    throw new IllegalStateException();
                }
                // Registered under the lock, so a concurrent cancel either cancels it or the post
                // is refused.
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
            // Also makes the response callback refuse follow-up pages and skip delivering the
            // list.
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

            // 排他ロック領域
            synchronized (mAllItemsRequestFutureLock) {
                // Removed first so the map holds only requests still in flight, and a finished
                // request is not cancelled later.
                mLibraryItemsRequestFuture.remove(item.getIndex());
            }

            RequestAllItemsResult libraryAllItemsResult = (RequestAllItemsResult) item.getUserData();
            if (libraryAllItemsResult == null) {
                PmoLog.e(TAG, "libraryAllItemsResult == null");
                throw new IllegalStateException();
            }
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            if (result == null) {
                PmoLog.e(TAG, "result == null");
                throw new IllegalStateException();
            }
            // A missing item list fails the whole fetch.
            if (result.mItemList == null) {
                PmoLog.e(TAG, "result.mItemList == null");
                throw new IllegalStateException();
            }
            if (result.mItemList != null) {

                // コンテンツ格納
                final List<LibraryItem> items = result.mItemList;
                final int cnt = items.size();
                // Items go to absolute positions counted from the page's start index; an index
                // outside the array throws and fails the fetch.
                final int startIndex = item.getIndex();
                for (int i = 0; i < cnt; i++) {
                    final int index = startIndex + i;
                    final LibraryItem it = items.get(i);
                    mContentList[index] = new ContentDto(it);
                }

                // 残りアイテム数を更新し、次にリクエストするアイテム数が残っていれば次のライブラリを要求
                libraryAllItemsResult.mRemainItemCount -= cnt;

                // The chain continues only while items remain and the last page was non-empty. An
                // empty page ends the chain early, leaving its unfilled slots null.
                if (libraryAllItemsResult.mRemainItemCount > 0 && cnt > 0) {
                    // ライブラリを要求
                    String type = item.getType();
                    // The next page starts one full limit after this one. In the 150-item chain,
                    // the page at 0 with limit 100 is followed by one at 100 with limit min(50,
                    // 100) = 50.
                    int index = item.getIndex() + item.getLimit();
                    int limit = Math.min(libraryAllItemsResult.mRemainItemCount, item.getLimit());
                    String orderBy = item.getOrderBy();
                    int[] partialIdList = item.getPartialIdList();

                    if (mRequestManager != null) {
                        // 排他ロック領域
                        synchronized (mAllItemsRequestFutureLock) {
                            // 処理チェック
                            if (mCancelAllItemsRequest) {
                                PmoLog.e(TAG, "canceled");
                                throw new CancelException();
                            }

                            // Passes the same RequestAllItemsResult on, so the chain's remaining
                            // count carries over to the next response.
                            WebRequestFuture<LibraryItemsResult> requestFuture = mRequestManager.postLibraryItemsRequest(type, index, limit, orderBy, partialIdList, libraryAllItemsResult, this);
                            if (requestFuture == null) {
                                PmoLog.e(TAG, "requestFuture == null");
                                throw new IllegalStateException();
                            }
                            mLibraryItemsRequestFuture.put(index, requestFuture);
                        }
                    }

                } else {
                    // This chain is done; the last chain to finish delivers the list, unless the
                    // fetch was cancelled.
                    mRemainThreadCount--;

                    // 処理チェック
                    if ((mCancelAllItemsRequest == false) && (mRemainThreadCount <= 0)) {
                        // Delivered as a fresh ArrayList copy of the array.
                        mLibraryListener.onLibraryAllItemsFetched(new ArrayList<ContentDto>(Arrays.asList(mContentList)), status);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure ends the whole fetch and reports null, including a follow-up refused
            // because cancelAllItemsRequest already ran.
            PmoLog.e(TAG, e);

            // 残りのリクヘストをキャンセル
            this.cancelAllItemsRequest();

            if (mLibraryListener != null) {
                final ResponseStatus rStatus;
                // A failure under a success status is reported as UNKNOWN.
                if (status != ResponseStatus.SUCCEEDED) {
                    rStatus = status;
                } else {
                    rStatus = ResponseStatus.UNKNOWN;
                }
                mLibraryListener.onLibraryAllItemsFetched(null, rStatus);
                // Cleared so failures from the other chains do not report again.
                mLibraryListener = null;
            }
        }
    }

    /**
     * リクエスト開始を通知する
     */
    @Override
    public void onBeginRequest() {
        // Forwarded only after setPmoWebConnect; otherwise dropped, as in the two callbacks below.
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
     * ContentDto[]取得の結果リスナー:PMOライブラリ　リクエストスレッド複数版
     */
    public interface FetchAllItemsListener {
        /**
         * Receives the assembled list when all chains finish, or null with the failing status.
         */
        void onLibraryAllItemsFetched(final ArrayList<ContentDto> contentList, final ResponseStatus status);
    }

}
