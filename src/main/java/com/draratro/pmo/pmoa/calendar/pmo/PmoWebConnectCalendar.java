/*
 * Wraps the web requests behind a calendar screen and the building of its background images.
 * Update-check, month and day digest list, date-item, delete and add-to-album requests go through
 * the inherited request manager, with this object as the response listener. Each response is
 * checked and reported once to the registered CalendarListener. Digest and date-item responses are
 * routed by a request type kept in the user data. List responses repost themselves with the same
 * accumulator until paging ends. Month and first-day background bitmaps are built from content
 * thumbnails using the inherited memory and disk caches and per-key loading status, then delivered
 * on the UI handler.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.exception.DecodeFailedException;
import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.calendar.CalendarSize;
import com.draratro.pmo.pmoa.calendar.CalendarUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.FramingInfoDto;
import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DateItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DigestItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdatedItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DateItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DigestItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdatedItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DigestItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.CacheKeyString;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageSize;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageFetcher;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * カレンダーのWeb接続処理ラッパー
 */
public class PmoWebConnectCalendar extends PmoWebImageCache implements
        DigestItemsListener, DateItemsListener, DeleteItemsListener, UpdatedItemsListener, AddAlbumItemsListener {

    private static final String TAG = "PmoWebConnectCalendar";

    /**
     * Request types for digest requests. postMonthListRequest and postDayListRequest store them in
     * a RequestDigestItemsResult passed as user data, and onDigestItemsResponse switches on them.
     * Only REQUEST_DIGEST_MONTH_LIST (1) and REQUEST_DIGEST_DAY_LIST (3) are routed there; any
     * other value is logged as an error. Value 1 is also compared against
     * RequestMonthImage.requestType to choose the month background image.
     */
    @SuppressWarnings("javadoc")
    public static final int REQUEST_DIGEST_MONTH_LIST = 1;
    
    @SuppressWarnings("javadoc")
    public static final int REQUEST_DIGEST_MONTH_DIGEST_ITEMS = 2;

    @SuppressWarnings("javadoc")
    public static final int REQUEST_DIGEST_DAY_LIST = 3;

    @SuppressWarnings("javadoc")
    public static final int REQUEST_DIGEST_DAY_DIGEST_ITEMS = 4;

    /**
     * Request types for date-item requests, held in a RequestDateItemsResult and switched on in
     * onDateItemsResponse. Their values overlap the digest constants because each set is read from
     * a different user-data class. The image methods reuse REQUEST_DATE_DAY_ALL_ITEMS (2) to mean
     * the first-day background image.
     */
    @SuppressWarnings("javadoc")
    public static final int REQUEST_DATE_MONTH_DIGEST_ITEM = 1;

    @SuppressWarnings("javadoc")
    public static final int REQUEST_DATE_DAY_ALL_ITEMS = 2;

    /**
     * Receives every calendar result. The post methods below throw IllegalStateException or log
     * and return while it is null, and every response handler checks it again before notifying, so
     * a response that arrives while it is null is logged and dropped.
     */
    private CalendarListener mCalendarListener = null;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     */
    public PmoWebConnectCalendar(PmoBaseActivity activity) {
        // Fields used below but not declared here, such as mRequestManager, mImageCache, the
        // executors, mUiThreadHandler and mAppContext, belong to the superclass this constructor
        // initialises with the activity.
        super(activity);
    }

    /**
     * カレンダー画面通知コールバックリスナーのセットする
     *
     * @param l カレンダー画面通知コールバックリスナー
     */
    public void setCalendarListener(CalendarListener l) {
        // Replaces any earlier listener. Passing null makes later post calls fail their listener
        // checks and leaves responses still in flight unreported.
        mCalendarListener = l;
    }

    /**
     * 前回からコンテンツが更新されていないかチェックするリクエストを発行
     */
    public void postUpdateCheckedDateRequest() {
        // Unlike postMonthListRequest, failed preconditions throw here instead of being logged, so
        // callers must have a request manager and a listener in place before calling.
        PmoLog.v(TAG);

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            throw new IllegalStateException("mRequestManager == null");
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            throw new IllegalStateException("mCalendarListener == null");
        }

        final int updatedInMinutes = 0;
        final String updatedSince = null;
        final String updatedUntil = null;
        final int modeType = 1;
        final int[] partialIdList = new int[] {
                122
        };
        // No user data is attached, so onUpdatedItemsResponse needs no routing and reports
        // straight to the listener. The zero minutes and null since and until bounds are sent
        // exactly as given.
        final Object userData = null;
        mRequestManager.postUpdatedItemsRequest(
                updatedSince,
                updatedUntil,
                updatedInMinutes,
                modeType,
                partialIdList,
                userData,
                this);
    }

    /**
     * コンテンツが更新されていないかチェックする応答を受信
     *
     * @param context コンテンツが更新されていないかチェックするコンテキスト
     * @param status コンテンツが更新されていないかチェックするステータス
     * @param result コンテンツが更新されていないかチェックする結果
     */
    @Override
    public void onUpdatedItemsResponse(UpdatedItemsContext context,
            WebRequestManager.ResponseStatus status,
            UpdatedItemsResult result) {

        // A non-SUCCEEDED status reaches the listener unchanged. A SUCCEEDED response that fails
        // validation, such as a null context or result, is downgraded to UNKNOWN. lastCheckedDate
        // stays null in both cases. Every response handler in this class follows this pattern.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        String lastCheckedDate = null;
        WebRequestManager.ResponseStatus responseStatus = status;

        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (responseStatus != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + responseStatus);
            }

            // リザルトがnullの場合、例外扱い
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            lastCheckedDate = result.mLastUpdatedData;
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        // The listener is called exactly once per response, whether it succeeded or failed,
        // provided it is still set.
        if (mCalendarListener != null) {
            mCalendarListener.onLastUpdateCheckedDateFetched(responseStatus, lastCheckedDate);
        }
    }

    /**
     * ダイジェストアイテムリクエストの応答を受信
     *
     * @param context ダイジェストアイテムリクエストコンテキスト
     * @param status ダイジェストアイテムリクエストステータス
     * @param result ダイジェストアイテムリクエストリザルト
     */
    @Override
    public void onDigestItemsResponse(
            DigestItemsContext context,
            WebRequestManager.ResponseStatus status,
            DigestItemsResult result) {

        // Only dispatches to a handler. A null context, user data of another class or an unrouted
        // type is logged and the method returns without calling the listener, so a caller waiting
        // for onMonthListFetched or onDayListFetched gets no callback in those cases.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        try {
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDigestItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            RequestDigestItemsResult digestItemsResult = (RequestDigestItemsResult) object;
            int requestType = digestItemsResult.getRequestType();
            // For example, user data built by postDayListRequest carries type 3 and is handed to
            // onDayListFetched together with the raw status and result.
            switch (requestType) {
                case REQUEST_DIGEST_MONTH_LIST:
                    onMonthListFetched(context, status, result);
                    break;
                case REQUEST_DIGEST_DAY_LIST:
                    onDayListFetched(context, status, result);
                    break;
                default:
                    throw new IllegalStateException("unknown requestType:" + requestType);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * アイテムリクエストの応答を受信
     *
     * @param context アイテムリクエストコンテキスト
     * @param status アイテムリクエストステータス
     * @param result アイテムリクエストリザルト
     */
    @Override
    public void onDateItemsResponse(DateItemsContext context,
            WebRequestManager.ResponseStatus status, DateItemsResult result) {

        // Routes the same way as onDigestItemsResponse but on RequestDateItemsResult: type 1 goes
        // to onMonthDigestItemFetched and type 2 to onDayAllItemsFetched. Failures before dispatch
        // are only logged and produce no listener callback.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        try {
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDateItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            RequestDateItemsResult dateItemsResult = (RequestDateItemsResult) object;
            int requestType = dateItemsResult.getRequestType();
            switch (requestType) {
                case REQUEST_DATE_MONTH_DIGEST_ITEM:
                    onMonthDigestItemFetched(context, status, result);
                    break;
                case REQUEST_DATE_DAY_ALL_ITEMS:
                    onDayAllItemsFetched(context, status, result);
                    break;
                default:
                    throw new IllegalStateException("unknown requestType:" + requestType);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 月のダイジェスト一覧を取得するリクエストを発行
     *
     * @param updateCheckedDate 前回更新チェック日
     */
    public void postMonthListRequest(String updateCheckedDate) {
        // Missing dependencies are logged and the call returns with no listener callback, unlike
        // postUpdateCheckedDateRequest, which throws.
        PmoLog.d(TAG);

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            PmoLog.e(TAG, "mRequestManager == null");
            return;
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            PmoLog.e(TAG, "mCalendarListener == null");
            return;
        }

        // This object accumulates every page of the month list and carries updateCheckedDate
        // through to the listener. The same instance is passed as user data on each follow-up
        // page.
        RequestDigestItemsResult monthListResult = new RequestDigestItemsResult(
                REQUEST_DIGEST_MONTH_LIST, updateCheckedDate);

        // The first page covers months from "2100-01" back to "1970-01". Later pages keep the same
        // until bound and move the start date past the last month received, as onMonthListFetched
        // does.
        String date = "2100-01";
        String until = "1970-01";
        final boolean detail = false;
        // Page size. onMonthListFetched compares the number of digests returned with this count to
        // decide whether another page is needed.
        final int digestCount = 100;
        final int digestItemCount = 0;
        final int[] partialIdList = new int[] {
                2,
                57
        };
        final Object userData = monthListResult;
        mRequestManager.postDigestItemsRequest(date, until, detail,
                digestCount, digestItemCount, partialIdList, userData, this);
    }

    /**
     * 月のダイジェスト一覧を受信
     *
     * @param context ダイジェストアイテムリクエストコンテキスト
     * @param status ダイジェストアイテムリクエストステータス
     * @param result ダイジェストアイテムリクエストリザルト
     */
    private void onMonthListFetched(
            DigestItemsContext context, WebRequestManager.ResponseStatus status,
            DigestItemsResult result) {

        // The month list may take several responses. Each page is appended to the same
        // RequestDigestItemsResult, and the listener is called once: when a page is shorter than
        // the requested count, or on failure. After a failure it receives the pages collected so
        // far, or null if the failure came before the user data was read.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        RequestDigestItemsResult monthListResult = null;

        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                // A failed page throws before the user data is read, even after earlier pages
                // succeeded, so the listener then receives null rather than the partial list.
                throw new IllegalStateException("status: " + status);
            }

            // コンテキストのユーザーデータ（リクエストタイプ）がnullの場合、例外扱い
            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDigestItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            monthListResult = (RequestDigestItemsResult) object;

            // リザルトがnullの場合、例外扱い
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // A null digest list ends paging and reports success with what has been collected. An
            // empty list also ends paging, because its size 0 differs from the requested count.
            if (result.mDigestList != null) {
                monthListResult.addDigestItems(result.mDigestList);

                // Example: digestCount is 100. A page of 100 digests triggers a follow-up request,
                // while a page of 37 falls through and the listener gets all collected digests
                // with SUCCEEDED.
                if (context.getDigestCount() == result.mDigestList.size()) {

                    // Scans from the end for the last non-null digest with a non-empty id. If none
                    // qualifies, the follow-up is based on the current request's date instead.
                    String digestId = context.getDate();
                    for (int i = result.mDigestList.size() - 1; i >= 0; i--) {
                        final DigestItem digestItem = result.mDigestList.get(i);
                        if (digestItem != null && !TextUtils.isEmpty(digestItem.mDigestId)) {
                            digestId = digestItem.mDigestId;
                            break;
                        }
                    }

                    if (mRequestManager == null) {
                        throw new IllegalStateException("mRequestManager == null");
                    }
                    // The next page starts at CalendarUtil.getPrevMonthDigestId applied to that
                    // id. Every other parameter, including the accumulator as user data, is copied
                    // from the current context, so the follow-up is routed back to this method.
                    String date = CalendarUtil.getPrevMonthDigestId(digestId);
                    String until = context.getUntil();
                    boolean detail = context.getDetail();
                    int digestCount = context.getDigestCount();
                    int digestItemCount = context.getDigestItemCount();
                    int[] partialIdList = context.getPartialIdList();
                    Object userData = monthListResult;
                    mRequestManager.postDigestItemsRequest(date, until, detail,
                            digestCount, digestItemCount, partialIdList, userData, this);
                    // Returning here skips the listener call; it fires only on the final page or
                    // on a failure.
                    return;
                }
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onMonthListFetched(monthListResult, responseStatus);
        }
    }

    /**
     * 月のアイテムを取得するリクエストを発行
     *
     * @param monthDigestId 月のID
     * @param monthIndex 月のインデックス
     * @param updateCheckedDate 前回更新チェック日
     */
    public void postMonthDigestItemRequest(String monthDigestId, int monthIndex, String updateCheckedDate) {
        // An empty id throws IllegalArgumentException and missing dependencies throw
        // IllegalStateException, so callers must check these conditions before calling.
        PmoLog.d(TAG);

        if (TextUtils.isEmpty(monthDigestId)) {
            throw new IllegalArgumentException();
        }

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            throw new IllegalStateException("mRequestManager == null");
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            throw new IllegalStateException("mCalendarListener == null");
        }

        String date = monthDigestId;
        // Index 0 and limit 1 with descending digest score ask for a single item, the top-scored
        // one of that month; onMonthDigestItemFetched reads only the first entry.
        final int index = 0;
        final int limit = 1;
        final String orderBy = "digest_score_desc";
        final int[] partialIdList = new int[] {
                101,
                100,
                104,
                77,
                81,
                113,
                121,
        };
        // The day index is -1 because the request concerns a whole month. The month index travels
        // in the user data so the response can tell the listener which month it belongs to.
        final Object userData = new RequestDateItemsResult(REQUEST_DATE_MONTH_DIGEST_ITEM,
                monthIndex, -1, updateCheckedDate);
        mRequestManager.postDateItemsRequest(date, index, limit, orderBy,
                partialIdList, userData, this);
    }

    /**
     * 月のアイテムを受信
     *
     * @param context アイテムリクエストコンテキスト
     * @param status アイテムリクエストステータス
     * @param result アイテムリクエストリザルト
     */
    private void onMonthDigestItemFetched(
            DateItemsContext context, WebRequestManager.ResponseStatus status,
            DateItemsResult result) {

        // On success, reports the month id read back from the request context, the month index
        // from the user data and a ContentDto built from the first item. On any failure it reports
        // a null id, index -1 and a null item, with SUCCEEDED downgraded to UNKNOWN.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        String monthDigestId = null;
        int monthIndex = -1;
        ContentDto monthDigestItem = null;

        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // コンテキストのユーザーデータ（リクエストタイプ）がnullの場合、例外扱い
            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDateItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            RequestDateItemsResult monthDigestItemResult = (RequestDateItemsResult) object;

            // リザルトがnullの場合、例外扱い
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // An empty item list is a failure here, unlike in the paged list handlers, where an
            // empty page simply ends paging.
            if (result.mItemList == null || result.mItemList.isEmpty()) {
                throw new IllegalStateException("result.mItemList == empty");
            }

            final LibraryItem item = result.mItemList.get(0);
            if (item == null || TextUtils.isEmpty(item.mId)) {
                throw new IllegalStateException("invalid item");
            }

            monthDigestId = context.getDate();
            monthIndex = monthDigestItemResult.mMonthIndex;
            monthDigestItem = new ContentDto(item);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onMonthDigestItemFetched(
                    monthDigestId, monthIndex, monthDigestItem, responseStatus);
        }
    }

    /**
     * 日のダイジェスト一覧を取得するリクエストを発行
     *
     * @param monthIndex 月のインデックス
     * @param monthDigestId 月のID
     * @param updateCheckedDate 前回更新チェック日
     */
    public void postDayListRequest(int monthIndex, String monthDigestId, String updateCheckedDate) {
        // Missing dependencies are logged and the call returns with no callback.
        PmoLog.d(TAG);

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            PmoLog.e(TAG, "mRequestManager == null");
            return;
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            PmoLog.e(TAG, "mCalendarListener == null");
            return;
        }

        RequestDigestItemsResult dayListResult = new RequestDigestItemsResult(
                REQUEST_DIGEST_DAY_LIST, updateCheckedDate);
        // The month index and id are stored as a Pair in mUserData so the listener can match the
        // day list to the month it belongs to.
        dayListResult.mUserData = new Pair<Integer, String>(monthIndex, monthDigestId);

        // The range runs from CalendarUtil.getMaxDayDigestId(monthDigestId) down to the first day
        // of the month, built by appending "-01". For example, a month id "2015-06" gives the
        // until bound "2015-06-01".
        String date = CalendarUtil.getMaxDayDigestId(monthDigestId);
        String until = monthDigestId + "-01";
        final boolean detail = false;
        final int digestCount = 100;
        final int digestItemCount = 0;
        final int[] partialIdList = new int[] {
                2,
                57
        };
        final Object userData = dayListResult;
        mRequestManager.postDigestItemsRequest(date, until, detail,
                digestCount, digestItemCount, partialIdList, userData, this);
    }

    /**
     * 日のダイジェスト一覧を受信
     *
     * @param context ダイジェストアイテムリクエストコンテキスト
     * @param status ダイジェストアイテムリクエストステータス
     * @param result ダイジェストアイテムリクエストリザルト
     */
    private void onDayListFetched(DigestItemsContext context,
            WebRequestManager.ResponseStatus status,
            DigestItemsResult result) {

        // Pages the day list the same way onMonthListFetched pages months. Each page is appended
        // to the same RequestDigestItemsResult, and the listener is notified once, at the end or
        // on failure. On a non-SUCCEEDED page the listener gets null.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        RequestDigestItemsResult dayListResult = null;

        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // コンテキストのユーザーデータ（リクエストタイプ）がnullの場合、例外扱い
            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDigestItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            dayListResult = (RequestDigestItemsResult) object;

            // リザルトがnullの場合、例外扱い
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            if (result.mDigestList != null) {
                dayListResult.addDigestItems(result.mDigestList);

                // 取得件数が要求件数に達した場合は続きを取得する
                if (context.getDigestCount() == result.mDigestList.size()) {

                    // Unlike the month loop, this takes the last non-null digest even if its id is
                    // empty. The next start date comes from CalendarUtil.getPrevDayDigestId
                    // instead of the month variant.
                    String digestId = context.getDate();
                    for (int i = result.mDigestList.size() - 1; i >= 0; i--) {
                        final DigestItem digestItem = result.mDigestList.get(i);
                        if (digestItem != null) {
                            digestId = digestItem.mDigestId;
                            break;
                        }
                    }

                    if (mRequestManager == null) {
                        throw new IllegalStateException("mRequestManager == null");
                    }

                    String date = CalendarUtil.getPrevDayDigestId(digestId);
                    String until = context.getUntil();
                    boolean detail = context.getDetail();
                    int digestCount = context.getDigestCount();
                    int digestItemCount = context.getDigestItemCount();
                    int[] partialIdList = context.getPartialIdList();
                    Object userData = dayListResult;
                    mRequestManager.postDigestItemsRequest(date, until, detail,
                            digestCount, digestItemCount, partialIdList, userData, this);
                    return;
                }
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onDayListFetched(dayListResult, responseStatus);
        }
    }

    /**
     * 日の全アイテムを取得するリクエストを発行
     *
     * @param monthIndex 月のインデックス
     * @param dayIndex 日のインデックス
     * @param dayDigestId 日のID
     * @param updateCheckedDate 前回更新チェック日
     */
    public void postDayAllItemsRequest(int monthIndex, int dayIndex, String dayDigestId, String updateCheckedDate) {
        // A null or empty day id is logged and the call returns, as do missing dependencies, so no
        // callback follows.
        PmoLog.d(TAG);

        if (dayDigestId == null || dayDigestId.isEmpty()) {
            PmoLog.e(TAG, "invalid dayDigestId");
            return;
        }

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            PmoLog.e(TAG, "mRequestManager == null");
            return;
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            PmoLog.e(TAG, "mCalendarListener == null");
            return;
        }

        RequestDateItemsResult dayAllItems = new RequestDateItemsResult(REQUEST_DATE_DAY_ALL_ITEMS,
            monthIndex, dayIndex, updateCheckedDate);
        // The user data nests the month and day indexes in an inner Pair next to the day id, so
        // the listener has everything needed to place the items.
        dayAllItems.mUserData = new Pair<Object, String>(
            new Pair<Integer, Integer>(monthIndex, dayIndex), dayDigestId);

        String date = dayDigestId;
        final int index = 0;
        // Items are requested in pages of 100, newest recorded first. onDayAllItemsFetched keeps
        // advancing the index by this limit until the total reported by the server is covered.
        final int limit = 100;
        final String orderBy = "recorded_date_desc";
        final int[] partialIdList = new int[] {
                85,
                98,
                100,
                101,
                102,
                104,
                73,
                74,
                77,
                81,
                76,
                103,
                113,
                106,
                121,
                111,
                110,
                160,
        };
        final Object userData = dayAllItems;
        mRequestManager.postDateItemsRequest(date, index, limit, orderBy,
                partialIdList, userData, this);
    }

    /**
     * 日の全アイテムを受信
     *
     * @param context アイテムリクエストコンテキスト
     * @param status アイテムリクエストステータス
     * @param result アイテムリクエストリザルト
     */
    private void onDayAllItemsFetched(DateItemsContext context,
            WebRequestManager.ResponseStatus status,
            DateItemsResult result) {

        // Accumulates every page of a day's items into the RequestDateItemsResult from
        // postDayAllItemsRequest and notifies once. The listener gets the whole list, or on
        // failure whatever was collected, or null if the failure came before the user data was
        // read.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        RequestDateItemsResult dayAllItemsResult = null;

        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("context == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // コンテキストのユーザーデータ（リクエストタイプ）がnullの場合、例外扱い
            Object object = context.getUserData();
            if (object == null || !(object instanceof RequestDateItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            dayAllItemsResult = (RequestDateItemsResult) object;

            // リザルトがnullの場合、例外扱い
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // The total is required even when the item list is null, because the total decides
            // whether more pages follow.
            if (result.mTotalItems == null) {
                throw new IllegalStateException("result.mTotalItems == null");
            }

            // A null item list ends paging without adding anything and reports success.
            if (result.mItemList != null) {
                dayAllItemsResult.addDateItems(result.mItemList);

                // Example with limit 100 and total 250: index 0 gives 0+100<250, so index 100 is
                // requested. Then 100+100<250, so index 200. Then 200+100 is not below 250, and
                // the listener receives all items.
                if (context.getIndex() + context.getLimit() < result.mTotalItems) {

                    if (mRequestManager == null) {
                        throw new IllegalStateException("mRequestManager == null");
                    }

                    String date = context.getDate();
                    // Only the index moves between pages; date, limit, order and field list are
                    // copied unchanged from the current context.
                    int index = context.getIndex() + context.getLimit();
                    int limit = context.getLimit();
                    String orderBy = context.getOrderBy();
                    int[] partialIdList = context.getPartialIdList();
                    Object userData = dayAllItemsResult;
                    mRequestManager.postDateItemsRequest(date, index, limit, orderBy,
                            partialIdList, userData, this);
                    return;
                }
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onDayAllItemsFetched(dayAllItemsResult, responseStatus);
        }
    }

    /**
     * アイテムを削除するリクエストを発行
     *
     * @param itemIdList 削除するアイテムのIDリスト
     * @param itemList 削除するアイテムのリスト
     * @return リクエストのフューチャーインスタンス
     */
    public WebRequestFuture<DeleteItemsResult> postDeleteItemsRequest(
            ArrayList<String> itemIdList, HashMap<String, ContentDto> itemList) {

        // リクエストマネージャーがnullの場合、nullを返す
        WebRequestFuture<DeleteItemsResult> future = null;
        // Returns null instead of throwing when there is no request manager, so callers must
        // handle a null future. The listener is not checked here, but onDeleteItemsResponse needs
        // it in order to report.
        if (mRequestManager == null) {
            PmoLog.e(TAG, "mRequestManager == null");
            return future;
        }

        final List<String> id = itemIdList;
        // The item map travels as user data so the response can hand it back to the listener next
        // to the succeeded ids.
        final HashMap<String, ContentDto> userData = itemList;
        future = mRequestManager.postDeleteItemsRequest(id, userData, this);
        return future;
    }

    /**
     * 削除リクエストを発行した際のレスポンスを受け取る
     *
     * @param context アイテム削除リクエストのコンテキスト
     * @param status アイテム削除リクエストのステータス
     * @param result アイテム削除リクエストのリザルト
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onDeleteItemsResponse(DeleteItemsContext context, ResponseStatus status, DeleteItemsResult result) {

        // Treats the delete as successful only when every requested id is reported as succeeded,
        // and only reports through the listener.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        List<String> succeededIds = null;
        HashMap<String, ContentDto> itemList = null;

        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null || context.getItemIds() == null || context.getItemIds().isEmpty()) {
                throw new IllegalStateException("invalid context");
            }

            // リザルトがnullの場合、例外扱い
            if (result == null || result.mSucceededIds == null || result.mSucceededIds.isEmpty()) {
                throw new IllegalStateException("invalid result");
            }
            // succeededIds is set before the size comparison, so a partial deletion still reaches
            // the listener. For example, 3 ids requested and 2 succeeded gives those 2 ids, status
            // UNKNOWN and a null item map. An empty succeeded list counts as invalid and leaves
            // succeededIds null.
            succeededIds = result.mSucceededIds;
            final List<String> itemIds = context.getItemIds();
            if (itemIds.size() != result.mSucceededIds.size()) {
                throw new IllegalStateException("delete failed");
            }

            // The object must be the HashMap passed as user data by postDeleteItemsRequest; the
            // unchecked cast relies on that.
            final Object object = context.getUserData();
            if (object == null || !(object instanceof HashMap<?, ?>)) {
                throw new IllegalStateException("invalid object");
            }
            itemList = (HashMap<String, ContentDto>) object;
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onItemsDeleted(responseStatus, succeededIds, itemList);
        }
    }

    /**
     * 月背景画像のリクエストに対するキャッシュの存在チェック
     *
     * @param request 画像のリクエスト情報
     * @return 画像のリクエストに対する受信結果
     */
    public RequestMonthImageResult getCachedMonthBackImage(RequestMonthImage request) {
        // Only inspects the memory cache and the current loading status; it never starts a fetch.
        return getCachedMonthBackImage(request, 0);
    }

    /**
     * 月背景画像のリクエストに対するキャッシュの存在チェック
     *
     * @param request 画像のリクエスト情報
     * @param requestOption キャッシュオプション
     * @return 画像のリクエストに対する受信結果
     */
    public RequestMonthImageResult getCachedMonthBackImage(RequestMonthImage request, int requestOption) {

        // Returns null only when the request is null or an exception is thrown. Otherwise it
        // returns a result whose bitmap is set only on a memory hit.
        RequestMonthImageResult result = null;

        try {

            if (request == null) {
                PmoLog.e(TAG, "request == null");
                return result;
            }

            // メモリーキャッシュが存在すれば結果を返す
            final String memKeyString = CacheKeyString.getMonthBackImageKeyString(request);
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            // A memory hit is reported as SUCCEEDED with response UNKNOWN, since no network
            // request was made. On a miss, the inherited per-key cache status is reported with a
            // null bitmap, so the caller can decide whether to post a fetch.
            if (cachedBmp != null) {
                result = new RequestMonthImageResult(request, FetchFileResult.FetchStatus.SUCCEEDED,
                        ResponseStatus.UNKNOWN, cachedBmp);
            } else {
                FetchFileResult.FetchStatus status = getCurrentCacheStatus(memKeyString);
                result = new RequestMonthImageResult(request, status,
                        ResponseStatus.UNKNOWN, null);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * 日背景画像のリクエストに対するキャッシュの存在チェック
     *
     * @param request 画像のリクエスト情報
     * @return 画像のリクエストに対する受信結果
     */
    public RequestMonthImageResult getCachedFirstDayBackImage(RequestMonthImage request) {
        // Same check as getCachedMonthBackImage but keyed by the first-day background key, so the
        // two images of one request are cached and tracked separately.
        return getCachedFirstDayBackImage(request, 0);
    }

    /**
     * 日背景画像のリクエストに対するキャッシュの存在チェック
     *
     * @param request 画像のリクエスト情報
     * @param requestOption キャッシュオプション
     * @return 画像のリクエストに対する受信結果
     */
    public RequestMonthImageResult getCachedFirstDayBackImage(RequestMonthImage request, int requestOption) {

        RequestMonthImageResult result = null;

        try {

            if (request == null) {
                PmoLog.e(TAG, "request == null");
                return result;
            }

            // メモリーキャッシュが存在すれば結果を返す
            final String memKeyString = CacheKeyString.getFirstDayBackImageKeyString(request);
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            if (cachedBmp != null) {
                PmoLog.d(TAG , "getBitmapFromMemCache() memKeyString:" + memKeyString);
                result = new RequestMonthImageResult(request, FetchFileResult.FetchStatus.SUCCEEDED,
                        ResponseStatus.UNKNOWN, cachedBmp);
            } else {
                FetchFileResult.FetchStatus status = getCurrentCacheStatus(memKeyString);
                result = new RequestMonthImageResult(request, status,
                        ResponseStatus.UNKNOWN, null);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * 月または日の背景画像をリクエスト
     *
     * @param request 画像リクエスト情報
     * @param calendarSize カレンダーのサイズ情報
     * @param listener 月画像受信リスナー
     */
    public void postMonthBackImageRequest(
            final RequestMonthImage request, final CalendarSize calendarSize,
            final OnFetchMonthImageListener listener) {
        // Delegates with option 0.
        postMonthBackImageRequest(request, calendarSize, listener, 0);
    }

    /**
     * 月または日の背景画像をリクエスト
     *
     * @param request 画像リクエスト情報
     * @param calendarSize カレンダーのサイズ情報
     * @param listener 月画像受信リスナー
     * @param requestOption キャッシュオプション
     */
    public void postMonthBackImageRequest(
            final RequestMonthImage request, final CalendarSize calendarSize,
            final OnFetchMonthImageListener listener, final int requestOption) {

        // Derives the cache keys and pixel sizes, then answers from the memory cache if possible.
        // Otherwise it marks the key as loading and fetches on mFetchExecutor. Both paths deliver
        // to the listener through the UI thread handler. Only one of the two keys is tracked,
        // chosen by request.requestType.
        PmoLog.v(TAG,  "requestOption:" + requestOption);

        String errorKeyString = null;

        try {
            if (request == null) {
                PmoLog.e(TAG, "request == null");
                throw new IllegalArgumentException();
            }

            // 月画像、1日背景画像どちらか1つのキャッシュ状態のみ使用する
            final String monthBackImageKeyString = CacheKeyString.getMonthBackImageKeyString(request);
            final String firstDayBackImageKeyString = CacheKeyString.getFirstDayBackImageKeyString(request);
            // This is preset so that any exception before the fetch task is submitted resets the
            // requested image key to NOT_CACHED at the end of the method. It is cleared once
            // submission succeeds.
            errorKeyString = monthBackImageKeyString;

            String requestedKeyString = null;
            // Type 1 (REQUEST_DIGEST_MONTH_LIST) selects the month background key and type 2
            // (REQUEST_DATE_DAY_ALL_ITEMS) the first-day key. Any other value falls back to the
            // month key, and fetchMonthImage later throws for it, so such a request gets no
            // bitmap.
            switch (request.requestType) {
                case REQUEST_DIGEST_MONTH_LIST:
                    requestedKeyString = monthBackImageKeyString;
                    break;
                case REQUEST_DATE_DAY_ALL_ITEMS:
                    requestedKeyString = firstDayBackImageKeyString;
                    break;
                default:
                    requestedKeyString = monthBackImageKeyString;
                    break;
            }
            errorKeyString = requestedKeyString;

            final ContentDto content = request.content;
            final int monthImagePixelWidth = calendarSize.getPixelSize(CalendarSize.MONTH_WIDTH);
            // The first-day image height is the smaller of the expanded month height minus the
            // normal month height and the inline day table height. For example, expanded 900,
            // month 600 and table 250 pixels give min(300, 250) = 250.
            final int monthImagePixelHeight = calendarSize.getPixelSize(CalendarSize.MONTH_HEIGHT);

            // 日背景画像の高さ
            final int firstDayBackImagePixelHeight = Math.min(
                    calendarSize.getPixelSize(CalendarSize.MONTH_EXPAND_HEIGHT) - calendarSize.getPixelSize(CalendarSize.MONTH_HEIGHT),
                    calendarSize.getPixelSize(CalendarSize.DAY_INLINE_TABLE_HEIGHT));

            // The server image size depends only on the month width and height, not on the
            // first-day height, and it feeds into the disk cache key built below.
            String requestSize = FetchImageSize.getRequestSizeForRectangularImage(
                    monthImagePixelWidth,
                    monthImagePixelHeight);

            final String memKeyString = requestedKeyString;
            final String diskKeyString = CacheKeyString.getDiskKeyString(request, requestSize);
            // Playable content skips orientation correction: ORIENTATION_NORMAL is passed to the
            // fetch, so createMonthImageFromBitmap does no rotation for it.
            final boolean doesApplyOrientation = !content.isPlayable();

            // NPEにならないようにチェック
            verifyImageCachePointer(mImageCache);

            // 各スレッドにアクセスする前に不正な状態でないかチェック
            verifyExecutorPointer();

            // メモリーキャッシュが存在すればイベントだけ返す
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            // Even a memory hit is delivered asynchronously, through mReturnExecutor and then the
            // UI handler, so the listener is never called from inside this method. The cache
            // status is not touched on this path.
            if (cachedBmp != null) {
                final Bitmap cachedBmpTmp = cachedBmp;
                mReturnExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (listener == null) {
                                    PmoLog.d(TAG, "listener == null");
                                    return;
                                }

                                RequestMonthImageResult requestResult = new RequestMonthImageResult(request,
                                        FetchFileResult.FetchStatus.SUCCEEDED, ResponseStatus.UNKNOWN,
                                        cachedBmpTmp);
                                // The month type calls onMonthBackImageFetched and the day type
                                // calls onFirstDayBackImageFetched; any other type produces no
                                // callback.
                                switch (request.requestType) {
                                    case REQUEST_DIGEST_MONTH_LIST:
                                        listener.onMonthBackImageFetched(requestResult);
                                        break;
                                    case REQUEST_DATE_DAY_ALL_ITEMS:
                                        listener.onFirstDayBackImageFetched(requestResult);
                                        break;
                                    default:
                                }
                            }
                        });
                    }
                });
                return;
            }

            // 既にキャッシュの作成が走っている場合は終了
            final boolean bAlreadyStarted = setCacheStatusLoading(requestedKeyString);
            // setCacheStatusLoading reports true when the key is already loading. This call then
            // returns without a callback, and only the listener of the fetch already running hears
            // the result.
            if (bAlreadyStarted) {
                return;
            }

            final String requestedKeyStringCopy = requestedKeyString;
            // From here the key stays in loading state until the task finishes it. If submit
            // throws, the outer catch leaves errorKeyString set and the key is reset to
            // NOT_CACHED, so a later call can try again.
            mFetchExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    // Preset so that an exception inside the task resets the key to NOT_CACHED; it
                    // is cleared only after the result has been posted.
                    String runErrorKeyString = requestedKeyStringCopy;

                    try {

                        FetchResult fetchResult = null;
                        // When the content has no fetchable thumbnail, nothing is fetched and
                        // fetchResult stays null. The bitmap is then null, the response UNKNOWN,
                        // and getThumbnailStatus alone decides the final status.
                        if (ContentHelper.canFetchThumbnail(content)) {
                            fetchResult = fetchMonthImage(diskKeyString,
                                    monthBackImageKeyString, firstDayBackImageKeyString,
                                    content.mId,
                                    requestSize,
                                    doesApplyOrientation ? content.mThumbnailOrientation : ExifInterface.ORIENTATION_NORMAL,
                                    content.mFramingInfo,
                                    monthImagePixelWidth, monthImagePixelHeight,
                                    firstDayBackImagePixelHeight,
                                    request.requestType);
                            // Thread.interrupted also clears the interrupt flag. An interrupted or
                            // cancelled fetch resets the key to NOT_CACHED and returns without
                            // notifying the listener.
                            if (Thread.interrupted()
                                    || (fetchResult != null && fetchResult.result == FetchFileResult.FetchStatus.CANCELED)) {
                                setCacheStatusFinished(requestedKeyStringCopy, FetchFileResult.FetchStatus.NOT_CACHED);
                                return;
                            }
                        }

                        final Bitmap bitmap = (fetchResult != null) ? fetchResult.image : null;
                        ResponseStatus status = (fetchResult != null) ? fetchResult.response : ResponseStatus.UNKNOWN;

                        FetchStatus result = getThumbnailStatus(content, bitmap);

                        // The cache status is finished before the UI post, so a status query made
                        // from the listener already sees the final state.
                        setCacheStatusFinished(requestedKeyStringCopy, result);

                        final FetchStatus resultTmp = result;
                        final ResponseStatus responseTmp = status;
                        final Bitmap bitmapTmp = bitmap;
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null) {
                                    PmoLog.d(TAG, "listener == null");
                                    return;
                                }

                                RequestMonthImageResult requestResult
                                    = new RequestMonthImageResult(request, resultTmp,
                                        responseTmp, bitmapTmp);
                                switch (request.requestType) {
                                    case REQUEST_DIGEST_MONTH_LIST:
                                        listener.onMonthBackImageFetched(requestResult);
                                        break;
                                    case REQUEST_DATE_DAY_ALL_ITEMS:
                                        listener.onFirstDayBackImageFetched(requestResult);
                                        break;
                                    default:
                                }
                            }
                        });

                        // Reached only when the UI post was made; clearing the key here stops the
                        // reset below.
                        runErrorKeyString = null;
                    }
                    catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }

                    // Runs when the task threw. The key goes back to NOT_CACHED so the image can
                    // be requested again.
                    if (runErrorKeyString != null) {
                        PmoLog.e(TAG, "runErrorKeyString: " + runErrorKeyString);
                        setCacheStatusFinished(runErrorKeyString, FetchFileResult.FetchStatus.NOT_CACHED);
                    }
                }
            });
            // Reached only after the task was submitted, so the key's final status is left to the
            // task.
            errorKeyString = null;
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (errorKeyString != null) {
            PmoLog.e(TAG, "errorKeyString: " + errorKeyString);
        }

        if (errorKeyString != null) {
            setCacheStatusFinished(errorKeyString, FetchFileResult.FetchStatus.NOT_CACHED);
        }
    }

    /**
     * サムネイルとして受信
     *
     * @param diskKeyString ディスクキャッシュキー
     * @param memKeyString1 月画像メモリーキャッシュキー
     * @param memKeyString2 日背景画像メモリーキャッシュキー
     * @param id コンテンツID
     * @param size リクエストサイズ
     * @param orientation 回転方向
     * @param framingInfo フレーミング情報
     * @param monthImagePixelWidth 月画像の幅
     * @param monthImagePixelHeight 月画像の高さ
     * @param firstDayBackImagePixelHeight 日背景画像の高さ
     * @param requestType リクエストタイプ
     * @return フェッチ結果
     */
    private FetchResult fetchMonthImage(
            String diskKeyString,
            String memKeyString1,
            String memKeyString2,
            String id, String size, int orientation, String framingInfo,
            int monthImagePixelWidth, int monthImagePixelHeight, int firstDayBackImagePixelHeight,
            int requestType) {

        // A FetchResult is returned whatever happens. Failures are logged and leave the image
        // null, while result and response keep whatever was set before the failure, UNKNOWN by
        // default.
        FetchResult fetchResult = new FetchResult();

        // Started and finished notifications always pair up, because every exception is caught
        // before notifyConnectionFinished.
        notifyConnectionStarted();

        try {

            boolean isFirstImage = false;
            // isFirstImage is true for the month background and false for the first-day
            // background. Any other type throws, and the result stays empty.
            switch (requestType) {
                case REQUEST_DIGEST_MONTH_LIST:
                    isFirstImage = true;
                    break;
                case REQUEST_DATE_DAY_ALL_ITEMS:
                    isFirstImage = false;
                    break;
                default:
                    PmoLog.e(TAG, "invalid request type: " + requestType);
                    throw new IllegalArgumentException();
            }

            // A disk hit avoids the network and leaves the response UNKNOWN. On a miss, the
            // thumbnail is downloaded through the request manager and its statuses are copied
            // before being checked, so a failed download still reports the server status.
            Bitmap imgBitmap = this.mImageCache.getBitmapFromDiskCache(diskKeyString);
            if (imgBitmap != null) {
                fetchResult.result = FetchFileResult.FetchStatus.SUCCEEDED;
            }
            else {
                final FetchFileResult fetchImageResult = PmoImageFetcher.fetchThumbnailImage(mRequestManager,
                        id, size);
                if (fetchImageResult != null) {
                    fetchResult.response = fetchImageResult.responseStatus;
                    fetchResult.result = fetchImageResult.fetchStatus;
                } else {
                    PmoLog.e(TAG, "fetchThumbnailImage() failed. id:" + id);
                    throw new FetchFailedException();
                }

                if (fetchImageResult.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED) {
                    PmoLog.e(TAG, "fetchStatus:" + fetchImageResult.fetchStatus);
                    throw new FetchFailedException();
                }

                if (fetchImageResult.binary == null || fetchImageResult.binary.length <= 0) {
                    PmoLog.e(TAG, "imageBytes == null || imageBytes.length <= 0");
                    throw new FetchFailedException();
                }

                // The downloaded bytes are written to the disk cache and then decoded back from
                // it, so both paths obtain the bitmap the same way. If that decode gives null,
                // createMonthImageFromBitmap rejects it.
                this.mImageCache.setBinaryToDiskCache(diskKeyString, fetchImageResult.binary);
                imgBitmap = mImageCache.getBitmapFromDiskCache(diskKeyString);
            }

            // 月画像の生成
            FramingInfoDto framingInfoDto = new FramingInfoDto(framingInfo);
            // One cropped base image serves either outcome; isFirstImage tells BitmapUtil which
            // kind of crop to make.
            final Bitmap baseImage = createMonthImageFromBitmap(
                    isFirstImage,
                    imgBitmap, monthImagePixelWidth, monthImagePixelHeight, orientation,
                    framingInfoDto, firstDayBackImagePixelHeight);
            if (baseImage == null) {
                PmoLog.e(TAG, "createMonthImage() failed. id:" + id);
                throw new DecodeFailedException();
            }

            if (isFirstImage) {

                // 月画像の生成
                final Bitmap monthBackImage = addMonthBottomGradation(baseImage, monthImagePixelHeight);
                // The month image is the base image with the bottom gradient drawn into it,
                // returned as a mutable ARGB_8888 copy.
                if (monthBackImage == null) {
                    PmoLog.e(TAG, "addMonthBottomGradation() failed. id:" + id);
                    throw new DecodeFailedException();
                }

                // メモリーキャッシュに追加
                // 追加に失敗した場合はメモリーキャッシュから取得した画像を返す
                if (mImageCache.setBitmapToMemCache(memKeyString1, monthBackImage) == false) {
                    // When the memory cache refuses the new bitmap, the entry already stored under
                    // that key is returned instead, and that entry may be null.
                    fetchResult.image = mImageCache.getBitmapFromMemCache(memKeyString1);

                }
                else {
                    fetchResult.image = monthBackImage;
                }
            }
            else {

                // 日背景画像の生成
                final Bitmap firstDayBackImage
                        = createFirstDayBackImage(baseImage, monthImagePixelWidth, firstDayBackImagePixelHeight);
                // The first-day image is a fresh bitmap of the month width and the first-day
                // height with the base image drawn into it.
                if (firstDayBackImage == null) {
                    PmoLog.e(TAG, "createFirstDayBackgroundImage() failed. id:" + id);
                    throw new DecodeFailedException();
                }

                // メモリーキャッシュに追加
                // 追加に失敗した場合はメモリーキャッシュから取得した画像を返す
                if (mImageCache.setBitmapToMemCache(memKeyString2, firstDayBackImage) == false) {
                    fetchResult.image = mImageCache.getBitmapFromMemCache(memKeyString2);
                }
                else {
                    fetchResult.image = firstDayBackImage;
                }
            }

        }
        catch (RejectedExecutionException e) {
            // A RejectedExecutionException is logged without its stack trace, while other
            // exceptions are logged in full; both leave fetchResult as it was.
            PmoLog.e(TAG, "RejectedExecutionException");
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        notifyConnectionFinished();

        return fetchResult;
    }

    /**
     * ダウンロードした画像を表示用にクリッピングする
     *
     * @param isFirstImage 月画像か1日背景画像フラグ
     * @param baseImage ダウンロード画像
     * @param monthImagePixelWidth 背景画像クリッピング幅
     * @param monthImagePixelHeight 背景画像クリッピング高さ
     * @param orientation 回転方向
     * @param framingInfo フレーミング情報
     * @param firstDayBackImagePixelHeight 背景画像クリッピング高さ
     * @return クリッピング後のビットマップ
     */
    private Bitmap createMonthImageFromBitmap(
            boolean isFirstImage,
            Bitmap baseImage, int monthImagePixelWidth, int monthImagePixelHeight, int orientation,
            FramingInfoDto framingInfo, int firstDayBackImagePixelHeight) {

        // Returns null on any failure, including null input or a non-positive month width or
        // height. Exceptions are logged, not thrown.
        Bitmap imageBmp = null;

        try {
            if (baseImage == null) {
                PmoLog.e(TAG, "imageBitmap == null");
                throw new IllegalArgumentException();
            }

            if (monthImagePixelWidth <= 0 || monthImagePixelHeight <= 0) {
                PmoLog.e(TAG, "monthImagePixelWidth <= 0 || monthImagePixelHeight <= 0");
                throw new IllegalArgumentException();
            }

            final Bitmap monthImage = baseImage;

            // 回転方向
            final int rotation = orientation;

            // 回転と切り抜き
            Bitmap tmpBmp = monthImage;
            // Rotation runs only when the orientation differs from ORIENTATION_NORMAL. The crop
            // then works on the rotated bitmap, so the framing info and target sizes apply to the
            // rotated image.
            if (rotation != ExifInterface.ORIENTATION_NORMAL) {
                tmpBmp = BitmapUtil.applyExifOrientation(monthImage, rotation);
                if (tmpBmp == null) {
                    PmoLog.e(TAG, "BitmapUtil#applyExifOrientation() failed.");
                    throw new DecodeFailedException();
                }
            }

            // 月画像をクリップ
            imageBmp = BitmapUtil.cropBitmapForMonthImage(
                    isFirstImage, tmpBmp, monthImagePixelWidth, monthImagePixelHeight,
                    firstDayBackImagePixelHeight, framingInfo);
            if (imageBmp == null) {
                PmoLog.e(TAG, "BitmapUtil#clipMonthImage() failed.");
                throw new DecodeFailedException();
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return imageBmp;
    }

    /**
     * 画像の下部にグラデーションを加える
     *
     * @param baseImage ベース画像
     * @param imageHeight 高さ
     * @return グラデーションを加えた画像
     */
    private Bitmap addMonthBottomGradation(Bitmap baseImage, int imageHeight) {
        final Bitmap tmpMonthImage = baseImage;
        final int tmpMonthImageHeight = imageHeight;

        return addMonthBottomGradationInternal(tmpMonthImage, tmpMonthImageHeight);
    }

    /**
     * 画像の下部にグラデーションを加える
     *
     * @param baseImage ベース画像
     * @param imageHeight 高さ
     * @return グラデーションを加えた画像
     */
    private Bitmap addMonthBottomGradationInternal(Bitmap baseImage, int imageHeight) {

        // Draws the gradient straight onto baseImage, which must be mutable because Canvas rejects
        // immutable bitmaps. The resulting exception is caught and null is returned, which
        // fetchMonthImage treats as a decode failure.
        Bitmap imageBmp = null;

        try {

            if (baseImage == null) {
                PmoLog.e(TAG, "monthImage == null");
                throw new IllegalArgumentException();
            }

            // 下方部分にグラデーションをかける
            final Canvas canvas = new Canvas(baseImage);
            // With null positions the two colours spread evenly from the top to half the height,
            // and CLAMP holds the middle colour below that. For example, a 600-pixel image blends
            // over rows 0 to 300. drawPaint covers the whole bitmap.
            final LinearGradient gradient = new LinearGradient(
                    0, 0, 0, imageHeight / 2,
                    new int[] {
                            mAppContext.getResources().getColor(
                                    R.color.calendar_month_bottom_gradient_start),
                            mAppContext.getResources().getColor(
                                    R.color.calendar_month_bottom_gradient_middle)
                    },
                    null, TileMode.CLAMP
            );
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(gradient);
            canvas.drawPaint(paint);

            // Returns a mutable ARGB_8888 copy, which is what gets cached, as a bitmap separate
            // from the one drawn on.
            imageBmp = baseImage.copy(Config.ARGB_8888, true);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return imageBmp;
    }

    /**
     * 日背景画像を生成
     *
     * @param monthImageRest 月画像の余り画像
     * @param dayImageWidth 日背景画像の幅
     * @param dayImageHeight 日背景画像の高さ
     * @return 日背景画像
     */
    private Bitmap createFirstDayBackImage(Bitmap monthImageRest, int dayImageWidth, int dayImageHeight) {
        final Bitmap tmpMonthImageRest = monthImageRest;
        final int tmpDayImageWidth = dayImageWidth;
        final int tmpDayImageHeight = dayImageHeight;
        return createFirstDayBackImageInternal(tmpMonthImageRest, tmpDayImageWidth, tmpDayImageHeight);
    }

    /**
     * Returns null if the bitmap cannot be created, since createBitmap throws for a non-positive
     * width or height. A null monthImageRest still yields a gradient-only image.
     */
    private Bitmap createFirstDayBackImageInternal(Bitmap monthImageRest, int dayImageWidth, int dayImageHeight) {

        Bitmap firstDayBackImage = null;

        try {
            firstDayBackImage = Bitmap.createBitmap(dayImageWidth, dayImageHeight, Config.ARGB_8888);
            if (firstDayBackImage == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 透明で塗りつぶし、その上に背景画像を重ねる
            final Canvas canvas = new Canvas(firstDayBackImage);
            // Colour 0 is fully transparent.
            final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            backPaint.setColor(0);
            canvas.drawRect(0, 0, dayImageWidth, dayImageHeight, backPaint);

            if (monthImageRest != null) {
                // The base image is drawn at the origin without scaling, so anything beyond the
                // day width and height is cut off at the bitmap bounds.
                final Matrix translateMatrix = new Matrix();
                translateMatrix.setTranslate(0, 0);
                final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(monthImageRest, translateMatrix, imgPaint);
            }

            // グラデーションをかける
            final LinearGradient gradient = new LinearGradient(
                0, 0, 0,
                monthImageRest != null ? monthImageRest.getHeight() : dayImageHeight,
                mAppContext.getResources().getColor(R.color.calendar_month_bottom_gradient_middle),
                mAppContext.getResources().getColor(R.color.common_background),
                TileMode.CLAMP);
            // The gradient spans the base image's height, or the full day height when there is
            // none. It runs from the middle gradient colour to the common background colour and is
            // painted over everything already drawn.
            Paint gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            gradPaint.setShader(gradient);
            canvas.drawPaint(gradPaint);

        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return firstDayBackImage;
    }

    /**
     * 取得中の日背景画像を生成
     *
     * @param widthPixelSize 日背景画像の幅
     * @param heightPixelSize 日背景画像の高さ
     * @return 取得中の日背景画像
     */
    public Bitmap getLoadingFirstDayBackImage(int widthPixelSize, int heightPixelSize) {
        // Builds a placeholder shown while the first-day image is loading. Unlike
        // createFirstDayBackImage it contains no photo, and its gradient starts from the start
        // colour instead of the middle one.
        final int tmpWidthPixelSize = widthPixelSize;
        final int tmpHeightPixelSize = heightPixelSize;
        return getLoadingFirstDayBackImageInternal(tmpWidthPixelSize, tmpHeightPixelSize);
    }

    private Bitmap getLoadingFirstDayBackImageInternal(int widthPixelSize, int heightPixelSize) {

        Bitmap gradientImage = null;
        try {
            // A zero or negative size makes createBitmap throw, which is caught, so null is
            // returned.
            gradientImage = Bitmap.createBitmap(widthPixelSize, heightPixelSize, Config.ARGB_8888);
            if (gradientImage == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 透明で塗りつぶす
            final Canvas canvas = new Canvas(gradientImage);
            final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            backPaint.setColor(0);
            canvas.drawRect(0, 0, widthPixelSize, heightPixelSize, backPaint);

            // グラデーションをかける
            final LinearGradient gradient = new LinearGradient(
                0, 0, 0, heightPixelSize,
                mAppContext.getResources().getColor(R.color.calendar_month_bottom_gradient_start),
                mAppContext.getResources().getColor(R.color.common_background),
                TileMode.CLAMP);

            // Example: a height of 250 blends from the start colour at row 0 to the common
            // background at row 250.
            Paint gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            gradPaint.setShader(gradient);
            canvas.drawPaint(gradPaint);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return gradientImage;
    }

    /**
     * アイテムを別アルバムに追加するリクエストを発行
     *
     * @param albumId 追加先のアルバムID
     * @param itemIdList 追加するアイテムリスト
     * @return リクエストのFutureインスタンス
     */
    public WebRequestFuture<AddAlbumItemsResult> postAddItemsToAlbumRequest(String albumId,
            ArrayList<String> itemIdList) {

        // Throws on an empty album id or missing dependencies. The returned future lets the caller
        // wait, and onAddAlbumItemsResponse also reports to the listener.
        PmoLog.d(TAG);

        if (TextUtils.isEmpty(albumId)) {
            throw new IllegalArgumentException("albumId == null");
        }

        // リクエストマネージャーがnullの場合、例外扱い
        if (mRequestManager == null) {
            throw new IllegalStateException("mRequestManager == null");
        }

        // カレンダーリスナーがnullの場合、例外扱い
        if (mCalendarListener == null) {
            throw new IllegalStateException("mCalendarListener == null");
        }

        // No user data is needed, because the response reads the album id back from its context.
        final Object userData = null;
        final WebRequestFuture<AddAlbumItemsResult> future = mRequestManager.postAddAlbumItemsRequest(
            albumId, itemIdList, userData, this);
        return future;
    }

    /**
     * 別アルバムにアイテムを追加するリクエストの応答を受信
     *
     * @param context アイテム追加リクエストコンテキスト
     * @param status アイテム追加リクエストステータス
     * @param result アイテム追加リクエストリザルト
     */
    @Override
    public void onAddAlbumItemsResponse(AddAlbumItemsContext context,
            ResponseStatus status, AddAlbumItemsResult result) {

        // Reports the album id read back from the request context. It is assigned before the empty
        // check, so an empty id reaches the listener with status UNKNOWN; earlier failures leave
        // it null.
        PmoLog.d(TAG, "ResponseStatus:" + status);

        String albumId = null;
        WebRequestManager.ResponseStatus responseStatus = status;
        try {
            // リスナーがnullの場合、例外扱い
            if (mCalendarListener == null) {
                throw new IllegalStateException("mCalendarListener == null");
            }

            // コンテキストがnullの場合、例外扱い
            if (context == null) {
                throw new IllegalStateException("invalid context");
            }

            // ステータスが成功以外の場合、例外扱い
            if (status != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }

            albumId = context.getId();
            if (TextUtils.isEmpty(albumId)) {
                throw new IllegalStateException("albumId == empty");
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            if (responseStatus == ResponseStatus.SUCCEEDED) {
                responseStatus = ResponseStatus.UNKNOWN;
            }
        }

        if (mCalendarListener != null) {
            mCalendarListener.onItemsAddedToAlbum(responseStatus, albumId);
        }
    }

    //--------------------------------------------------------------------------

    /**
     * サムネイルのリクエストの受信結果
     */
    private static class FetchResult {

        /**
         * SUCCEEDED for a disk-cache hit, otherwise the download's fetch status; stays UNKNOWN if
         * an exception comes first.
         */
        public FetchStatus result = FetchStatus.UNKNOWN;

        /**
         * Server response status, set only when the thumbnail was downloaded.
         */
        public ResponseStatus response = ResponseStatus.UNKNOWN;

        /**
         * The finished month or first-day bitmap, or null on any failure.
         */
        public Bitmap image = null;
    }

    /**
     * 月背景画像受信リスナー
     */
    public interface OnFetchMonthImageListener {
        /**
         * Called through mUiThreadHandler for requests of type 1 (REQUEST_DIGEST_MONTH_LIST). A
         * memory hit reports SUCCEEDED with response UNKNOWN.
         */
        @SuppressWarnings("javadoc")
        public void onMonthBackImageFetched(RequestMonthImageResult result);
        /**
         * Called the same way for requests of type 2 (REQUEST_DATE_DAY_ALL_ITEMS).
         */
        @SuppressWarnings("javadoc")
        public void onFirstDayBackImageFetched(RequestMonthImageResult result);
    }

    /**
     * カレンダーリスナー
     */
    public interface CalendarListener {
        /**
         * Each method is called once per request chain, after paging has finished or failed. With
         * a status other than SUCCEEDED, the accompanying values may be null or partial.
         */
        @SuppressWarnings("javadoc")
        public void onLastUpdateCheckedDateFetched(
                WebRequestManager.ResponseStatus status, String lastCheckedDate);
        /**
         * result holds every month page collected, or null if a page failed before its user data
         * was read.
         */
        @SuppressWarnings("javadoc")
        public void onMonthListFetched(
                RequestDigestItemsResult result, WebRequestManager.ResponseStatus status);
        @SuppressWarnings("javadoc")
        public void onMonthDigestItemFetched(
                String monthDigestId, int monthIndex,
                ContentDto monthDigestItem, WebRequestManager.ResponseStatus status);
        @SuppressWarnings("javadoc")
        public void onDayListFetched(
                RequestDigestItemsResult result, WebRequestManager.ResponseStatus status);
        @SuppressWarnings("javadoc")
        public void onDayAllItemsFetched(
                RequestDateItemsResult result, WebRequestManager.ResponseStatus status);
        /**
         * succeededIds can be non-null with a non-SUCCEEDED status when only some of the requested
         * items were deleted.
         */
        @SuppressWarnings("javadoc")
        public void onItemsDeleted(WebRequestManager.ResponseStatus status,
                List<String> succeededIds, HashMap<String, ContentDto> itemList);
        @SuppressWarnings("javadoc")
        public void onItemsAddedToAlbum(
                WebRequestManager.ResponseStatus status, String albumId);
    }
}
