/*
 * Fetches calendar data from the server through WebRequestManager: an update check, paged lists of
 * updated items, month and day digest lists, a month's top item, and every item for one day. Each
 * static method posts a request and blocks on its future for at most REQUEST_TIMEOUT_SECONDS. The
 * finally block cancels the future once it has been read. Failures inside the request try blocks
 * are caught and logged rather than rethrown, and are reported through the returned status. The
 * paged methods append each page to the first page's list until a page comes back shorter than the
 * limit. The only shared state is the constants at the end of the class.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DigestItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stateless, package-private holder of static fetch methods. Every method builds its own request
 * parameters and future, so calls do not affect each other.
 */
class CalendarFetcher {

    /**
     * Reports whether anything changed since lastCheckedDate by requesting a single updated item
     * and checking the total count and last-updated marker in the response. A null lastCheckedDate
     * asks for the whole range. The pair holds the final status and the last result received,
     * which can be non-null even when the status is not SUCCEEDED.
     */
    public static Pair<WebRequestManager.ResponseStatus, UpdatedItemsResult> checkUpdatedItems(
            WebRequestManager requestManager, String lastCheckedDate)
            throws IllegalArgumentException {
        PmoLog.v(TAG);
        // Runs outside the try, so anything it throws reaches the caller instead of being logged.
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        UpdatedItemsResult result = null;
        boolean isUpdatedNotFound = false;
        // Starts as the caller's date and is set to null at most once, by the NotFoundException
        // handler, which turns the second pass into a query over everything.
        String updatedSince = lastCheckedDate;
        // Runs at most twice. NotFoundException is only thrown while updatedSince is non-null, and
        // the retry sets it to null. Every other outcome reaches the break below.
        while (true) {
            WebRequestFuture<UpdatedItemsResult> future = null;
            try {
                // Runs before the request and inside the try, so an exception from it is handled
                // like a request failure.
                Verifier.verifyInterrupted();
                String updatedUntil = null;
                int offset = 0;
                // One item is enough here, because the caller needs only the total count and the
                // last-updated marker, not the item list.
                int limit = 1;
                // 取得する属性ID
                int[] partialIdList = {122, 162, 176, 195};
                future = requestManager.postUpdatedItemsRequest(updatedSince,
                        updatedUntil, offset, limit, partialIdList, null, null);
                // Blocks for up to REQUEST_TIMEOUT_SECONDS, or 60 seconds. A timeout lands in the
                // TimeoutException handler.
                result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                // An out-of-range answer to a dated query triggers the retry without a date. The
                // same answer to an undated query is treated as a failure and leaves the status
                // UNKNOWN.
                if (result.mOutOfRange) {
                    if (updatedSince == null) {
                        throw new IllegalStateException("result.mOutOfRange");
                    }
                    throw new NotFoundException("result.mOutOfRange");
                }
                if (result.mTotalUpdatedItemCount == null) {
                    throw new IllegalStateException("result.mTotalUpdatedItemCount == empty");
                }
                // When the marker is empty, a dated query retries undated. An undated query whose
                // total is 0 means the server has no items at all, which counts as success with
                // nothing updated. Any other undated case is a failure.
                if (TextUtils.isEmpty(result.mLastUpdatedData)) {
                    if (updatedSince != null) {
                        throw new NotFoundException("result.mLastUpdatedData == empty");
                    }
                    if (result.mTotalUpdatedItemCount == 0) {
                        throw new ItemNotFoundException("result.mTotalUpdatedItemCount == 0");
                    }
                    throw new IllegalStateException("result.mLastUpdatedData == empty");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
            } catch (ItemNotFoundException e) {
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                isUpdatedNotFound = true;
            } catch (NotFoundException e) {
                isUpdatedNotFound = true;
                status = WebRequestManager.ResponseStatus.UNKNOWN;
                updatedSince = null; // 次のループで更新差分相当のデータをまとめて取得する
                continue;
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                // Only a WebRequestException cause supplies a server status. Any other cause
                // leaves the status as it was, normally UNKNOWN.
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            } finally {
                // Cancels the future on every path where a request was posted, including success.
                // The null check covers a failure before the request was created.
                if (future != null) {
                    future.cancel();
                }
            }
            break;
        }
        // Example: a dated query is out of range, then the undated retry returns count 7, three
        // items and marker X. The pair returned is SUCCEEDED with count 0, an empty list and
        // marker X.
        if (isUpdatedNotFound && result != null) { // 更新アイテムなしとして返す
            result.mTotalUpdatedItemCount = 0;
            if (result.mUpdatedItemList != null) {
                result.mUpdatedItemList.clear();
            }
        }
        return new Pair<WebRequestManager.ResponseStatus, UpdatedItemsResult>(status, result);
    }

    /**
     * Collects every item updated between the two non-empty dates, requesting 100 at a time at
     * increasing offsets. Returns the merged list only if the last request succeeded. Otherwise it
     * returns null and drops any pages already gathered.
     */
    public static List<UpdatedItem> fetchUpdatedItems(WebRequestManager requestManager,
                                                      String lastCheckedDate, String currentCheckedDate)
            throws IllegalArgumentException {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        if (TextUtils.isEmpty(lastCheckedDate)) {
            throw new IllegalArgumentException("lastCheckedDate == empty");
        }
        if (TextUtils.isEmpty(currentCheckedDate)) {
            throw new IllegalArgumentException("currentCheckedDate == empty");
        }
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        List<UpdatedItem> itemList = null;
        int offset = 0;
        while (true) {
            WebRequestFuture<UpdatedItemsResult> future = null;
            try {
                Verifier.verifyInterrupted();
                String updatedSince = lastCheckedDate;
                String updatedUntil = currentCheckedDate;
                int limit = 100;
                // 取得する属性ID
                int[] partialIdList = {122, 176, 195, 212};
                future = requestManager.postUpdatedItemsRequest(updatedSince,
                        updatedUntil, offset, limit, partialIdList, null, null);
                // Example with 250 updated items: offsets 0, 100 and 200 return 100, 100 and 50
                // items. The short third page ends the loop with SUCCEEDED and 250 items.
                UpdatedItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                if (result.mOutOfRange) {
                    throw new IllegalStateException("result.mOutOfRange");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                // A null page list ends the loop as a success. If that happens on the first page,
                // the method returns null even though the status is SUCCEEDED.
                if (result.mUpdatedItemList == null) {
                    break;
                }
                // The first page's list becomes the accumulator and later pages are appended to
                // it, so the returned list is that result object's own list.
                if (itemList == null) {
                    itemList = result.mUpdatedItemList;
                } else {
                    itemList.addAll(result.mUpdatedItemList);
                }
                // A page of exactly 100 items may not be the last, so another request is made.
                // With exactly 200 items, a third request returns an empty or null list and ends
                // the loop.
                if (limit != result.mUpdatedItemList.size()) {
                    break;
                }
                offset += limit;
                // Resetting the status before the next page means a failure on a later page leaves
                // it UNKNOWN or the server's status, and the check after the loop then discards
                // the partial list.
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
                break;
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
                break;
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
                break;
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                break;
            } finally {
                if (future != null) {
                    future.cancel();
                }
            }
        }
        // Only a fully completed paging run returns items. Any error, interruption or timeout
        // yields null.
        if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
            itemList = null;
        }
        return itemList;
    }

    /**
     * Lists month digests newest first, 10 per request, between DIGEST_MONTH_MIN and
     * DIGEST_MONTH_MAX, fetching the attributes in partialIdList. If a later page fails, the pair
     * still carries the pages gathered so far, with a status other than SUCCEEDED.
     */
    public static Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchMonthDigestList(
            WebRequestManager requestManager) throws IllegalArgumentException {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        List<DigestItem> digestList = null;
        String minDigestId = DIGEST_MONTH_MIN;
        boolean descending = true;
        int DIGEST_LIMIT = 10;
        String maxDigestId = DIGEST_MONTH_MAX; // 2100年1月(全件取得のための未来日)
        while (true) {
            WebRequestFuture<DigestItemsResult> future = null;
            try {
                Verifier.verifyInterrupted();
                // 取得する属性ID
                int[] partialIdList = {2, 35, 34, 38, 11, 15, 47, 55, 160};
                // The upper bound moves down after each full page while the lower bound stays
                // fixed, so descending pages walk back through the months.
                future = requestManager.postDigestItemsRequest(maxDigestId,
                        minDigestId, descending, DIGEST_LIMIT, 1, partialIdList, null, null);
                DigestItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                if (result.mDigestList != null) {
                    if (digestList == null) {
                        digestList = result.mDigestList;
                    } else {
                        digestList.addAll(result.mDigestList);
                    }
                    // A full page of 10 means more months may remain. The next upper bound is the
                    // month before the last item that has an id. If no item in the page has an id,
                    // the previous upper bound is stepped back one month instead.
                    if (DIGEST_LIMIT == result.mDigestList.size()) {
                        for (int i = result.mDigestList.size() - 1; i >= 0; --i) {
                            DigestItem item = result.mDigestList.get(i);
                            if (item != null && !TextUtils.isEmpty(item.mDigestId)) {
                                maxDigestId = item.mDigestId;
                                break;
                            }
                        }
                        maxDigestId = CalendarUtil.getPrevMonthDigestId(maxDigestId);
                        // Reset so that a failure on the next page is not reported as SUCCEEDED.
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                        // The continue leaves the try, so the finally block cancels this page's
                        // future before the next request is posted.
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            } finally {
                if (future != null) {
                    future.cancel();
                }
            }
            break;
        }
        return new Pair<WebRequestManager.ResponseStatus, List<DigestItem>>(status, digestList);
    }

    /**
     * Lists month digests in ascending order, 100 per request, over the same bounds with fewer
     * attributes. After a full page it moves the upper bound exactly as fetchMonthDigestList does.
     * Partial lists are returned alongside a failed status.
     */
    public static Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchMonthList(
            WebRequestManager requestManager) throws IllegalArgumentException {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        List<DigestItem> digestList = null;
        String minDigestId = DIGEST_MONTH_MIN;
        boolean descending = false;
        int DIGEST_LIMIT = 100;
        String maxDigestId = DIGEST_MONTH_MAX; // 2100年1月(全件取得のための未来日)
        while (true) {
            WebRequestFuture<DigestItemsResult> future = null;
            try {
                Verifier.verifyInterrupted();
                // 取得する属性ID
                int[] partialIdList = {2, 160};
                future = requestManager.postDigestItemsRequest(maxDigestId,
                        minDigestId, descending, DIGEST_LIMIT, 0, partialIdList, null, null);
                DigestItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                if (result.mDigestList != null) {
                    if (digestList == null) {
                        digestList = result.mDigestList;
                    } else {
                        digestList.addAll(result.mDigestList);
                    }
                    if (DIGEST_LIMIT == result.mDigestList.size()) {
                        for (int i = result.mDigestList.size() - 1; i >= 0; --i) {
                            DigestItem item = result.mDigestList.get(i);
                            if (item != null && !TextUtils.isEmpty(item.mDigestId)) {
                                maxDigestId = item.mDigestId;
                                break;
                            }
                        }
                        maxDigestId = CalendarUtil.getPrevMonthDigestId(maxDigestId);
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            } finally {
                if (future != null) {
                    future.cancel();
                }
            }
            break;
        }
        return new Pair<WebRequestManager.ResponseStatus, List<DigestItem>>(status, digestList);
    }

    /**
     * Makes one request for the item in monthDigestId with the highest digest score, using limit 1
     * and the sort "digest_score_desc". totalItems is not used in the request and is copied
     * unchanged into the result.
     */
    public static MonthDigestItemResult fetchMonthDigestItem(WebRequestManager requestManager,
                                                             String monthDigestId, int totalItems)
            throws IllegalArgumentException {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        WebRequestFuture<DateItemsResult> future = null;
        LibraryItem digestItem = null;
        try {
            Verifier.verifyInterrupted();
            String dateDigestId = monthDigestId;
            int offset = 0;
            int limit = 1;
            // 取得する属性ID
            int[] partialIdList = {101, 100, 104, 77, 81, 113, 121};
            String sort = "digest_score_desc";
            future = requestManager.postDateItemsRequest(dateDigestId,
                    offset, limit, sort, partialIdList, null, null);
            DateItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            // An empty list, or a first item that is null or has no id, counts as a failure. In
            // that case the result carries a null item and the status UNKNOWN.
            if (result.mItemList == null || result.mItemList.isEmpty()) {
                throw new IllegalStateException("result.mItemList == empty");
            }
            LibraryItem item = result.mItemList.get(0);
            if (item == null || TextUtils.isEmpty(item.mId)) {
                throw new IllegalStateException("invalid item");
            }
            digestItem = item;
            status = WebRequestManager.ResponseStatus.SUCCEEDED;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
            future.cancel();
        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);
            Throwable t = e.getCause();
            if (t != null && t instanceof WebRequestException) {
                WebRequestException wre = (WebRequestException) t;
                status = wre.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException: " + status);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (future != null) {
                future.cancel();
            }
        }
        // Built on every path that gets this far, so callers always get the month id and count
        // back, together with the item or null and the status.
        return new MonthDigestItemResult(monthDigestId, totalItems, digestItem, status);
    }

    /**
     * Lists the day digests inside one month, 100 per request, using the attributes in
     * partialIdList. The lower bound is the month id followed by "-01". The upper bound comes from
     * CalendarUtil.getMaxDayDigestId.
     */
    public static Pair<WebRequestManager.ResponseStatus, List<DigestItem>> fetchDayList(
            String monthDigestId, WebRequestManager requestManager)
            throws IllegalArgumentException {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        List<DigestItem> digestList = null;
        String minDigestId = monthDigestId + "-01";
        boolean descending = false;
        int DIGEST_LIMIT = 100;
        String maxDigestId = CalendarUtil.getMaxDayDigestId(monthDigestId);
        while (true) {
            WebRequestFuture<DigestItemsResult> future = null;
            try {
                Verifier.verifyInterrupted();
                // 取得する属性ID
                int[] partialIdList = {2, 160};
                future = requestManager.postDigestItemsRequest(maxDigestId,
                        minDigestId, descending, DIGEST_LIMIT, 0, partialIdList, null, null);
                DigestItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                if (result.mDigestList != null) {
                    if (digestList == null) {
                        digestList = result.mDigestList;
                    } else {
                        digestList.addAll(result.mDigestList);
                    }
                    // After a full page, the upper bound becomes the day before the last item that
                    // has an id. If none has an id, the current bound is stepped back one day. The
                    // status returns to UNKNOWN until the next page succeeds.
                    if (DIGEST_LIMIT == result.mDigestList.size()) {
                        for (int i = result.mDigestList.size() - 1; i >= 0; --i) {
                            DigestItem item = result.mDigestList.get(i);
                            if (item != null && !TextUtils.isEmpty(item.mDigestId)) {
                                maxDigestId = item.mDigestId;
                                break;
                            }
                        }
                        maxDigestId = CalendarUtil.getPrevDayDigestId(maxDigestId);
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            } finally {
                if (future != null) {
                    future.cancel();
                }
            }
            break;
        }
        return new Pair<WebRequestManager.ResponseStatus, List<DigestItem>>(status, digestList);
    }

    /**
     * Collects every item recorded under dayDigestId, 100 per request, sorted with
     * "recorded_date_desc". Unlike fetchUpdatedItems, a failure on a later page still returns the
     * items gathered so far, alongside the failed status.
     */
    public static Pair<WebRequestManager.ResponseStatus, List<LibraryItem>> fetchDayAllItems(
            String dayDigestId, WebRequestManager requestManager) {
        PmoLog.v(TAG);
        Verifier.verifyRequestManager(requestManager);
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        List<LibraryItem> itemList = null;
        int offset = 0;
        while (true) {
            WebRequestFuture<DateItemsResult> future = null;
            try {
                Verifier.verifyInterrupted();
                String dateDigestId = dayDigestId;
                int limit = 100;
                // 取得する属性ID
                int[] partialIdList = {85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 76, 103, 113, 106, 121, 111, 110,
                        160};
                String sort = "recorded_date_desc";
                future = requestManager.postDateItemsRequest(dateDigestId,
                        offset, limit, sort, partialIdList, null, null);
                DateItemsResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
                // A null page list, or any page with fewer than 100 items (including an empty
                // one), ends the loop with SUCCEEDED. For example, 130 items take two requests, at
                // offsets 0 and 100.
                if (result.mItemList == null) {
                    break;
                }
                if (itemList == null) {
                    itemList = result.mItemList;
                } else {
                    itemList.addAll(result.mItemList);
                }
                if (limit != result.mItemList.size()) {
                    break;
                }
                // Reset between pages, so that an interruption or error on the next page is not
                // reported as SUCCEEDED.
                offset += limit;
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            } catch (InterruptedException e) {
                PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
                break;
            } catch (TimeoutException e) {
                PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
                future.cancel();
                break;
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                Throwable t = e.getCause();
                if (t != null && t instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) t;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
                break;
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                break;
            } finally {
                if (future != null) {
                    future.cancel();
                }
            }
        }
        return new Pair<WebRequestManager.ResponseStatus, List<LibraryItem>>(status, itemList);
    }

    private static final String TAG = "CalendarFetcher";
    /**
     * Applied to each request separately, so a paged method can wait this long for every page.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 60;
    /**
     * These two bounds are sent as the outer limits of every month digest query. They are not
     * checked against the data that comes back.
     */
    private static final String DIGEST_MONTH_MIN = "1970-01";
    private static final String DIGEST_MONTH_MAX = "2100-01";
}
