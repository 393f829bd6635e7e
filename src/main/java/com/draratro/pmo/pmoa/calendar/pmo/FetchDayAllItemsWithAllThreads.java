/*
 * Fetches every item for one calendar day by splitting the total count into pages of 100 and
 * posting one date-items request per page without waiting between them, then assembling the
 * replies into one array in server order. postAllItemsRequest cancels any earlier batch, resets
 * the shared state (listener, target id, result array, pending-page counter) and posts the pages.
 * onDateItemsResponse writes each page's items at that page's offset, records where the target id
 * sits, and calls the listener when the counter reaches zero. Any failure cancels the pending
 * pages and reports a null list. setPmoWebConnect must be called first, because it supplies the
 * request manager.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import android.text.TextUtils;
import android.util.SparseArray;

import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.CancelException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.DateItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DateItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FetchDayAllItemsWithAllThreads implements DateItemsListener {

    private static final String TAG = "FetchDayAllItemsWithAllThreads";

    /**
     * Page size, and also the step between page start offsets, so the page posted at offset 200
     * asks for items 200 to 299.
     */
    private static final int NUM_OF_ITEMS_PER_REQUEST = 100;

    private PmoWebConnect mPmoWebConnect = null;
    private WebRequestManager mRequestManager = null;
    private DayAllItemsListener mDayAllListener = null;
    /**
     * Futures of the pending page requests, keyed by page start offset, so cancelAllItemsRequest
     * can cancel each one. Access is guarded by mDayAllItemsRequestFutureLock.
     */
    private SparseArray<WebRequestFuture<DateItemsResult>> mDayAllItemsRequestFuture =
            new SparseArray<WebRequestFuture<DateItemsResult>>();
    private Object mDayAllItemsRequestFutureLock = new Object();

    private String mTargetContentId = null;

    /**
     * Number of pages still awaited. It goes down by one for each successful reply, and the
     * listener is called when it reaches zero.
     */
    private int mRequestCount = -1;
    /**
     * Set by cancelAllItemsRequest and cleared only when a new batch starts. While set, it stops
     * further pages from being posted and suppresses the final success callback.
     */
    private boolean mCancelAllItemsRequest = false;
    /**
     * Absolute position of the item whose id matches mTargetContentId, compared ignoring case. It
     * stays -1 if no page contains that id.
     */
    private int mTargetContentIndex = -1;
    /**
     * One slot per expected item, filled at page offset plus position within the page. Slots that
     * no page fills stay null.
     */
    private ContentDto[] mContentList = null;

    public interface DayAllItemsListener {
        void onDayAllItemsFetched(
                final ArrayList<ContentDto> result, final int targetContentIndex,
                final int monthIndex, final int dayIndex,
                final WebRequestManager.ResponseStatus responseStatus);
    }

    /**
     * Must be called before postAllItemsRequest, which throws IllegalStateException internally
     * while the request manager is null.
     */
    public void setPmoWebConnect(PmoWebConnect pmoWebConnect) {
        mPmoWebConnect = pmoWebConnect;
        mRequestManager = pmoWebConnect.getRequestManager();
    }

    /**
     * Returns true as soon as every page is posted, before any reply arrives. On failed validation
     * or posting it cancels the pages already posted and returns false instead of throwing.
     */
    public boolean postAllItemsRequest(
            final int monthIndex, final int dayIndex, final String date,
            final String targetContentId, final int totalItemCount, final DayAllItemsListener listener) {

        PmoLog.d(TAG);

        try {
            if (mRequestManager == null) {
                PmoLog.e(TAG, "mRequestManager == null");
                throw new IllegalStateException();
            }
            if (TextUtils.isEmpty(targetContentId)) {
                PmoLog.e(TAG, "invalid targetContentId: " + targetContentId);
                throw new IllegalArgumentException();
            }
            if (totalItemCount <= 0) {
                PmoLog.e(TAG, "invalid totalItemCount: " + totalItemCount);
                throw new IllegalArgumentException();
            }
            if (listener == null) {
                PmoLog.e(TAG, "listener == null");
                throw new IllegalArgumentException();
            }

            // The previous batch's pending futures are cancelled and removed before the flag is
            // lowered, so they are not left in the map alongside the new batch's.
            synchronized (mDayAllItemsRequestFutureLock) {
                cancelAllItemsRequest();
                mCancelAllItemsRequest = false;
                mDayAllItemsRequestFuture.clear();
            }

            mDayAllListener = listener;
            mTargetContentId = targetContentId;
            mTargetContentIndex = -1;
            mContentList = new ContentDto[totalItemCount];
            // Ceiling division: 250 items gives 249/100+1 = 3 pages, and exactly 100 items gives
            // 99/100+1 = 1 page.
            mRequestCount = (totalItemCount - 1)/NUM_OF_ITEMS_PER_REQUEST + 1;

            int remainItemCount = totalItemCount;
            int index = 0;
            // For 250 items this posts (offset 0, 100 items), (100, 100) and (200, 50), after
            // which remainItemCount is 0.
            while(remainItemCount > 0) {
                int itemCount = Math.min(remainItemCount, NUM_OF_ITEMS_PER_REQUEST);
                postDayAllItemsRequest(monthIndex, dayIndex, date, index, itemCount);
                remainItemCount = remainItemCount - itemCount;
                index = index + NUM_OF_ITEMS_PER_REQUEST;
            }

            return true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // Cancels the pages posted before the failure and raises the cancel flag.
            cancelAllItemsRequest();
            return false;
        }
    }

    /**
     * 日付別コンテンツ一覧取得
     */
    private void postDayAllItemsRequest(
            final int monthIndex, final int dayIndex, final String date,
            final int index, final int limit)
            throws CancelException, IllegalStateException {

        PmoLog.d(TAG);

        // item fields requested from the server
        int partialIdList[] = {
                85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 76, 103, 113, 106, 121, 111, 110, 160
        };

        // Carries the month and day indices through the request context, so the response handler
        // can pass them back to the listener.
        RequestDayAllItemsResult userData =
                new RequestDayAllItemsResult(monthIndex, dayIndex);

        WebRequestFuture<DateItemsResult> requestFuture = null;

        // The cancel flag is checked and the future is stored under the same lock. A concurrent
        // cancelAllItemsRequest therefore either stops this post or finds its future and cancels
        // it.
        synchronized (mDayAllItemsRequestFutureLock) {
            if (mCancelAllItemsRequest) {
                throw new CancelException();
            }

            // Every page uses the same "recorded_date_desc" order, so page offsets index into one
            // sort order across the whole batch.
            requestFuture =
                    mRequestManager.postDateItemsRequest(
                            date, index, limit, "recorded_date_desc",
                            partialIdList, userData, this);

            if (requestFuture != null) {
                mDayAllItemsRequestFuture.put(index, requestFuture);
            } else {
                // A null future counts as failure. The exception reaches postAllItemsRequest,
                // which cancels the batch and returns false.
                throw new IllegalStateException();
            }
        }
    }

    // DateItemsListener
    @Override
    public void onDateItemsResponse(
            DateItemsContext context, WebRequestManager.ResponseStatus status, DateItemsResult result) {

        // Called once per page. It fills that page's slots, calls the listener after the last
        // page, or reports failure on any error.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        // With no listener there is nowhere to report, so the batch is only cancelled.
        if (mDayAllListener == null) {
            PmoLog.e(TAG, "mDayAllListener == null");
            cancelAllItemsRequest();
            return;
        }

        try {
            if (TextUtils.isEmpty(mTargetContentId)) {
                PmoLog.e(TAG, "mTargetContentId is empty");
                throw new IllegalStateException();
            }
            if (context == null) {
                PmoLog.e(TAG, "context == null");
                throw new IllegalStateException();
            }

            Object userData = context.getUserData();
            // User data must be the RequestDayAllItemsResult created when the page was posted.
            // Anything else aborts the batch.
            if (userData == null || !(userData instanceof RequestDayAllItemsResult)) {
                PmoLog.e(TAG, "invalid userData");
                throw new IllegalStateException();
            }

            RequestDayAllItemsResult userDataResult = (RequestDayAllItemsResult) userData;

            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {

                if (result == null) {
                    PmoLog.e(TAG, "result == null");
                    throw new IllegalStateException();
                }

                final List<LibraryItem> itemList = result.mItemList;
                final int numberOfItems = itemList.size();
                // The context index is the page start offset, so item i of the page at offset 200
                // lands in slot 200+i.
                final int resultIndex = context.getIndex();
                for (int i = 0; i < numberOfItems; i++) {
                    int index = resultIndex + i;
                    LibraryItem item = itemList.get(i);
                    // If several items match, the last one seen wins.
                    if (item.mId.compareToIgnoreCase(mTargetContentId) == 0) {
                        mTargetContentIndex = index;
                    }
                    mContentList[index] = new ContentDto(item);
                }

                // Only successful pages reach this decrement; a failed page goes to the catch
                // block instead.
                mRequestCount = mRequestCount - 1;

                // notify once every request has returned
                if (!mCancelAllItemsRequest && mRequestCount <= 0) {
                    // Passes a fresh list copied from the array, in which unfilled slots are null.
                    // The month and day come from this page's user data, and every page of a batch
                    // is posted with the same values.
                    mDayAllListener.onDayAllItemsFetched(
                            new ArrayList<ContentDto>(Arrays.asList(mContentList)),
                            mTargetContentIndex,
                            userDataResult.mMonthIndex, userDataResult.mDayIndex, status);
                }
            } else {
                // A non-success status is sent to the catch block, which reports that status.
                throw new IllegalStateException("status: " + status);
            }

        } catch (Exception e) {
            // If the request itself failed, its status is reported. If the status was SUCCEEDED
            // but handling the reply failed, UNKNOWN is reported.
            WebRequestManager.ResponseStatus retStatus;
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                retStatus = status;
            }
            else {
                retStatus = WebRequestManager.ResponseStatus.UNKNOWN;
            }
            // Cancels the remaining pages, then reports a null list with -1 for the target, month
            // and day indices.
            cancelAllItemsRequest();
            mDayAllListener.onDayAllItemsFetched(null, -1, -1, -1, retStatus);
        }
    }

    /**
     * Cancels every recorded page future, empties the map and raises the cancel flag. It is
     * public, so callers can abort a batch too.
     */
    public void cancelAllItemsRequest() {
        PmoLog.v(TAG);

        synchronized (mDayAllItemsRequestFutureLock) {
            mCancelAllItemsRequest = true;
            if (mDayAllItemsRequestFuture != null) {
                final int numberOfRequests = mDayAllItemsRequestFuture.size();
                for (int i = 0; i < numberOfRequests; i++) {
                    WebRequestFuture<DateItemsResult> requestFuture = mDayAllItemsRequestFuture.valueAt(i);
                    if (requestFuture != null) {
                        requestFuture.cancel();
                    }
                }
                mDayAllItemsRequestFuture.clear();
            }
        }
    }

    // DateItemsListener
    @Override
    public void onBeginRequest() {
        // Forwards request lifecycle events to the connection, but only once setPmoWebConnect has
        // stored one.
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onBeginRequest();
        }
    }

    // DateItemsListener
    @Override
    public void onEndRequest() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onEndRequest();
        }
    }

    // DateItemsListener
    @Override
    public void onTokenExpired() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onTokenExpired();
        }
    }
}
