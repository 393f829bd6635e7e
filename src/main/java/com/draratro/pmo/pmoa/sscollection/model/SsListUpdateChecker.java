/*
 * Checks in the background whether the host and guest collection lists on the server differ from
 * what the caller already holds, and downloads a full list only for a side that changed. start
 * cancels any earlier run, then submits one task per side to a two-thread pool. Each task first
 * fetches the total count and the single most recently modified item, compares them with the
 * caller's count and last-modified collection, and pages through the whole list only on a
 * difference. Both tasks record into a SparseArray and an error list shared for that run, under a
 * lock on the array. The task that records second posts the callbacks through a Handler, while
 * stop sets a flag and interrupts the pool so the listener is not called for that run.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;

import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.application.exception.UpdateNotFoundException;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SsListUpdateChecker {
    /**
     * Both callbacks run on the thread whose Looper backs the Handler created in start, never on a
     * worker thread.
     */
    public interface SsListUpdateCheckListener {
        /**
         * A side whose list was not refetched, because it was unchanged or its check failed,
         * arrives as null; the call is skipped entirely when both sides are null.
         */
        void onUpdateFound(List<SsCollectionItem> hostCollectionList,
                List<SsCollectionItem> guestCollectionList);

        /**
         * Receives only the first non-success status recorded in a run; it is posted before
         * onUpdateFound, which can still follow if the other side produced a list.
         */
        void onErrorOccurred(WebRequestManager.ResponseStatus status);
    }

    private static final String TAG = "SsListUpdateChecker";

    /**
     * Applies to each page request separately, so a download of three pages can wait up to 90
     * seconds in total.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * Both the pool size and the number of results the shared array must hold before the listener
     * is notified: one slot per user type, 1 for host and 2 for guest.
     */
    private static final int UPDATE_CHECKER_THREAD_COUNT = 2;

    private ExecutorService mExecutor;
    /**
     * Set by stop and cleared by start; each task reads it once, when it begins, so a task that
     * starts after stop exits without recording anything.
     */
    private boolean mStopped = false;

    public SsListUpdateChecker() {
        super();
    }

    public void start(final WebRequestManager requestManager,
            final int totalHostCollectionCount,
            final SsCollection lastModifiedHostCollection,
            final int totalGuestCollectionCount,
            final SsCollection lastModifiedGuestCollection,
            SsListUpdateCheckListener listener) throws IllegalArgumentException, IllegalStateException {

    	PmoLog.v(TAG);

    	PmoVerifier.verifyRequestManager(requestManager);

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // Cancels any run still in flight and drops its executor; that run's tasks keep their own
        // shared array and listener, so their results cannot mix with this call's.
        this.stop();

        // mExecutor is always null after stop, so every call to start builds a fresh pool.
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(UPDATE_CHECKER_THREAD_COUNT);
        }

        // The listener was checked above, so a Handler is always created; a no-argument Handler
        // binds to the calling thread's Looper, so start must run on a thread that has one, and
        // the callbacks return there.
        final Handler handler = (listener != null) ? new Handler() : null;
        // Per-run state shared by both tasks: the array has keys 1 and 2, and both it and
        // errorList are touched only while holding the array's lock.
        final SparseArray<List<SsCollectionItem>> newCollectionLists =
                new SparseArray<List<SsCollectionItem>>(2);
        final ArrayList<ResponseStatus> errorList = new ArrayList<ResponseStatus>(2);
        final SsListUpdateCheckListener uiThreadListener = listener;

        // Must be cleared after stop set it, otherwise both new tasks would fail verifyInterrupted
        // immediately.
        mStopped = false;

        // The two tasks differ only in the user type (1 host, 2 guest) and in the caller's count
        // and last-modified collection for that side.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                checkForSsListUpdate(requestManager, handler, 1,
                        totalHostCollectionCount, lastModifiedHostCollection,
                        newCollectionLists, errorList, uiThreadListener);
            }
        });

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                checkForSsListUpdate(requestManager, handler, 2,
                        totalGuestCollectionCount, lastModifiedGuestCollection,
                        newCollectionLists, errorList, uiThreadListener);
            }
        });
    }

    /**
     * Any exception thrown during shutdown is logged and not rethrown. shutdownNow interrupts
     * running tasks, and a task that ends in InterruptedException records no result.
     */
    public void stop() {
    	PmoLog.v(TAG);

        try {
            mStopped = true;
            if (mExecutor != null) {
                mExecutor.shutdown();
                mExecutor.shutdownNow();
                // A shut-down executor rejects new tasks, so the field is cleared to make start
                // build a new pool.
                mExecutor = null;
            }
        } catch (Exception e) {
        	PmoLog.e(TAG, e);
        }
    }

    /**
     * Throws if stop was called or if this thread's interrupt flag is set; Thread.interrupted also
     * clears the flag as it reads it.
     */
    private void verifyInterrupted() throws InterruptedException {
        if (mStopped) {
            throw new InterruptedException();
        }

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Records exactly one result for userType, even on failure, so the other task can still reach
     * the notify step. A run interrupted by stop() records nothing, so it never notifies.
     */
    private void checkForSsListUpdate(final WebRequestManager requestManager, Handler handler,
            int userType, int totalCollectionCount, SsCollection lastModifiedCollection,
            SparseArray<List<SsCollectionItem>> newCollectionLists,
            ArrayList<ResponseStatus> errorList, SsListUpdateCheckListener listener) {

        // A null list means "no refetch" for this side. UNKNOWN stays as the status for every
        // failure except a WebRequestException, which supplies its own status.
        List<SsCollectionItem> collectionList = null;
        ResponseStatus response = ResponseStatus.UNKNOWN;

        try {
            verifyInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);

            // A positive count promises a collection to compare against; when it is missing, the
            // generic catch records UNKNOWN for this side.
            if ((totalCollectionCount > 0) && (lastModifiedCollection == null)) {
                throw new IllegalStateException("lastModifiedCollection == null");
            }

            Pair<Integer, SsCollectionItem> result = null;
            if (userType == 1) {
                result = getLastModifiedHostCollection(requestManager);
            } else {
                result = getLastModifiedGuestCollection(requestManager);
            }
            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            if (result.first == null) {
                throw new IllegalStateException("result.first == null");
            }

            // Example: the caller holds 5 host items and the server reports 6, so the list is
            // refetched. If both counts are 5, the newest item's id and its modified time in
            // milliseconds are compared, and any difference triggers a refetch. If both counts are
            // 0, nothing is refetched and the list stays null.
            boolean isSsListUpdated = false;
            if (totalCollectionCount != result.first.intValue()) {
                isSsListUpdated = true;
            } else if (totalCollectionCount > 0) {
                if (result.second == null) {
                    throw new IllegalStateException("result.second == null");
                }
                SsCollectionItem latestCollection = result.second;
                if (!lastModifiedCollection.getCollectionId().equals(latestCollection.mSsCollectionId)) {
                    isSsListUpdated = true;
                } else if (lastModifiedCollection.getModifiedDate().getTime() != latestCollection.mModifiedDate.getTime()) {
                    isSsListUpdated = true;
                }
            }

            if (isSsListUpdated) {
                if (userType == 1) {
                    collectionList = getAllHostCollectionList(requestManager);
                } else {
                    collectionList = getAllGuestCollectionList(requestManager);
                }
            }

            // Also reached when no refetch was needed; SUCCEEDED with a null list means this side
            // is unchanged.
            response = ResponseStatus.SUCCEEDED;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            return;
        } catch (TimeoutException e) {
            // A timeout leaves the status UNKNOWN, which the block below records as an error.
            PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);
            Throwable throwable = e.getCause();
            if (throwable != null) {
                if (throwable instanceof WebRequestException) {
                    WebRequestException exception = (WebRequestException)throwable;
                    response = exception.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + response);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // Each task enters once, so only the second arrival sees two entries and notifies, once
        // per run. Example: the host side succeeds with a list and the guest side times out, so
        // onErrorOccurred(UNKNOWN) is posted and then onUpdateFound(hostList, null).
        synchronized (newCollectionLists) {
            if (response != ResponseStatus.SUCCEEDED) {
                errorList.add(response);
            }
            newCollectionLists.append(userType, collectionList);

            if (newCollectionLists.size() == UPDATE_CHECKER_THREAD_COUNT) {
                if (!errorList.isEmpty()) {
                    notifyErrorOccurred(listener, handler, errorList.get(0));
                }
                notifyUpdateFound(listener, handler, newCollectionLists);
            }
        }
    }

    /**
     * Validation failures are logged and swallowed, so nothing is thrown back into the worker
     * task.
     */
    private static void notifyErrorOccurred(final SsListUpdateCheckListener listener, Handler handler, final ResponseStatus response) {
        try {
            if (listener == null) {
                throw new IllegalStateException("listener == null");
            }
            if (handler == null) {
                throw new IllegalStateException("handler == null");
            }
            if (response == null) {
                throw new IllegalStateException("response == null");
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorOccurred(response);
                }
            });

        } catch (Exception e) {
        	PmoLog.e(TAG, e);
        }
    }

    private static void notifyUpdateFound(final SsListUpdateCheckListener listener, Handler handler, SparseArray<List<SsCollectionItem>> newCollectionLists) {
        try {
            if (listener == null) {
                throw new IllegalStateException("listener == null");
            }
            if (handler == null) {
                throw new IllegalStateException("handler == null");
            }
            if (newCollectionLists == null) {
                throw new IllegalStateException("newCollectionLists == null");
            }

            final List<SsCollectionItem> hostCollectionList = newCollectionLists.get(1);
            final List<SsCollectionItem> guestCollectionList = newCollectionLists.get(2);

            // Both sides unchanged or failed: this exception only skips the post, without logging.
            if ((hostCollectionList == null) && (guestCollectionList == null)) {
                throw new UpdateNotFoundException("collectionList == null");
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateFound(hostCollectionList, guestCollectionList);
                }
            });

        } catch (UpdateNotFoundException e) {
            // do nothing.
        } catch (Exception e) {
        	PmoLog.e(TAG, e);
        }
    }

    /**
     * Downloads every host item in pages of 100, newest created first. Example: with a total of
     * 250, pages are requested at offsets 0, 100 and 200, the loop stops at index 300, and the
     * list must hold exactly 250 items.
     */
    private static List<SsCollectionItem> getAllHostCollectionList(WebRequestManager requestManager) throws InterruptedException, ExecutionException, TimeoutException {
        PmoLog.v(TAG);

        WebRequestFuture<UserSsCollectionsResult> future = null;
        UserSsCollectionsResult result = null;
        List<SsCollectionItem> collectionList = null;

        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);

            // The first page is read before the loop because its total sets the loop bound.
            int requestCount = 100;
            int totalCount = 0;
            int index = 0;
            String order = "created_date_desc";
            Object userData = null;

            future = requestManager.postUserSsCollectionsRequest(index, requestCount, order, userData, null);
            result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            PmoSsVerifier.verifyRequestResult(result);

            if (result.mTotalSsCollectionCount == null) {
                throw new IllegalStateException("result.mTotalSsCollectionCount == null");
            }
            if (result.mSsCollections == null) {
                throw new IllegalStateException("result.mSsCollections == null");
            }

            totalCount = result.mTotalSsCollectionCount.intValue();
            collectionList = result.mSsCollections;

            index += requestCount;

            while (index < totalCount) {
                future = requestManager.postUserSsCollectionsRequest(index, requestCount, order, userData, null);
                result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                PmoSsVerifier.verifyRequestResult(result);

                if (result.mTotalSsCollectionCount == null) {
                    throw new IllegalStateException("result.mTotalSsCollectionCount == null");
                }
                // A changed total between pages means the items shifted, so gathering restarts at
                // offset 0 with the new total. If the new total is 0, the loop ends with a null
                // list and the check below throws.
                if (totalCount != result.mTotalSsCollectionCount) {
                    index = 0;
                    collectionList = null;
                    totalCount = result.mTotalSsCollectionCount;
                    continue;
                }
                if (result.mSsCollections == null) {
                    throw new IllegalStateException("result.mSsCollections == null");
                }

                if (collectionList == null) {
                    collectionList = result.mSsCollections;
                } else {
                    // Later pages are appended into the list object returned with the first page.
                    collectionList.addAll(result.mSsCollections);
                }

                index += requestCount;
            }

            if (collectionList == null) {
                throw new IllegalStateException("collectionList == null");
            }
            // Throws when the pages returned fewer or more items than the reported total.
            if (collectionList.size() != totalCount) {
                throw new IllegalStateException("collectionList.size() != totalCount");
            }
        } finally {
            // Cancels only the most recent future; every earlier one has already delivered its
            // result.
            if (future != null) {
                future.cancel();
            }
        }

        return collectionList;
    }

    /**
     * Same paging, restart and size rules as the host download, using the friends request ordered
     * by joined date, newest first.
     */
    private static List<SsCollectionItem> getAllGuestCollectionList(WebRequestManager requestManager) throws InterruptedException, ExecutionException, TimeoutException {
        PmoLog.v(TAG);

        WebRequestFuture<FriendsSsCollectionsResult> future = null;
        FriendsSsCollectionsResult result = null;
        List<SsCollectionItem> collectionList = null;

        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);

            int requestCount = 100;
            int totalCount = 0;
            int index = 0;
            String order = "joined_date_desc";
            Object userData = null;

            future = requestManager.postFriendsSsCollectionsRequest(index, requestCount, order, userData, null);
            result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            PmoSsVerifier.verifyRequestResult(result);

            if (result.mTotalSsCollectionCount == null) {
                throw new IllegalStateException("result.mTotalSsCollectionCount == null");
            }
            if (result.mSsCollections == null) {
                throw new IllegalStateException("result.mSsCollections == null");
            }

            totalCount = result.mTotalSsCollectionCount.intValue();
            collectionList = result.mSsCollections;

            index += requestCount;

            while (index < totalCount) {
                future = requestManager.postFriendsSsCollectionsRequest(index, requestCount, order, userData, null);
                result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                PmoSsVerifier.verifyRequestResult(result);

                if (result.mTotalSsCollectionCount == null) {
                    throw new IllegalStateException("result.mTotalSsCollectionCount == null");
                }
                if (totalCount != result.mTotalSsCollectionCount) {
                    index = 0;
                    collectionList = null;
                    totalCount = result.mTotalSsCollectionCount;
                    continue;                
                }
                if (result.mSsCollections == null) {
                    throw new IllegalStateException("result.mSsCollections == null");
                }

                if (collectionList == null) {
                    collectionList = result.mSsCollections;
                } else {
                    collectionList.addAll(result.mSsCollections);
                }

                index += requestCount;
            }

            if (collectionList == null) {
                throw new IllegalStateException("collectionList == null");
            }
            if (collectionList.size() != totalCount) {
                throw new IllegalStateException("collectionList.size() != totalCount");
            }
        } finally {
            if (future != null) {
                future.cancel();
            }
        }

        return collectionList;
    }

    /**
     * Requests a single item ordered by modified date, newest first, and returns the total count
     * with that item. The item is null when the count is 0, and the count is never null on a
     * normal return.
     */
    private static Pair<Integer, SsCollectionItem> getLastModifiedHostCollection(WebRequestManager requestManager) throws InterruptedException, ExecutionException, TimeoutException {
        PmoLog.v(TAG);

        WebRequestFuture<UserSsCollectionsResult> future = null;
        UserSsCollectionsResult result = null;
        Integer totalCount = null;
        SsCollectionItem lastModifiedCollection = null;

        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);

            int requestCount = 1;
            int index = 0;
            String order = "modified_date_desc";
            Object userData = null;

            future = requestManager.postUserSsCollectionsRequest(index, requestCount, order, userData, null);
            result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            PmoSsVerifier.verifyRequestResult(result);

            if (result.mTotalSsCollectionCount == null) {
                throw new IllegalStateException("result.mTotalSsCollectionCount == null");
            }
            totalCount = result.mTotalSsCollectionCount;

            if (totalCount > 0) {
                if ((result.mSsCollections == null) || result.mSsCollections.isEmpty()) {
                    throw new IllegalStateException("result.mSsCollections == empty");
                }

                // index is still 0 here, so this reads the first item, the most recently modified
                // one.
                lastModifiedCollection = result.mSsCollections.get(index);
            }
        } finally {
            if (future != null) {
                future.cancel();
            }
        }

        return new Pair<Integer, SsCollectionItem>(totalCount, lastModifiedCollection);
    }

    /**
     * Same one-item probe as the host version, using the friends request.
     */
    private static Pair<Integer, SsCollectionItem> getLastModifiedGuestCollection(WebRequestManager requestManager) throws InterruptedException, ExecutionException, TimeoutException {
        PmoLog.v(TAG);

        WebRequestFuture<FriendsSsCollectionsResult> future = null;
        FriendsSsCollectionsResult result = null;
        Integer totalCount = null;
        SsCollectionItem lastModifiedCollection = null;

        try {
            PmoSsVerifier.verifyThreadInterrupted();
            PmoSsVerifier.verifyRequestManager(requestManager);

            int requestCount = 1;
            int index = 0;
            String order = "modified_date_desc";
            Object userData = null;

            future = requestManager.postFriendsSsCollectionsRequest(index, requestCount, order, userData, null);
            result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            PmoSsVerifier.verifyRequestResult(result);

            if (result.mTotalSsCollectionCount == null) {
                throw new IllegalStateException("result.mTotalSsCollectionCount == null");
            }
            totalCount = result.mTotalSsCollectionCount;

            if (totalCount > 0) {
                if ((result.mSsCollections == null) || result.mSsCollections.isEmpty()) {
                    throw new IllegalStateException("result.mSsCollections == empty");
                }

                lastModifiedCollection = result.mSsCollections.get(index);
            }
        } finally {
            if (future != null) {
                future.cancel();
            }
        }

        return new Pair<Integer, SsCollectionItem>(totalCount, lastModifiedCollection);
    }
}
