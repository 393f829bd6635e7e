/*
 * Downloads the attributes of every library item in pages of 100 ordered by recorded_date, then
 * writes them to a comma-separated log file. postAllItemsRequest posts the first page and carries
 * one RequestAllItemsResult as user data through every page. onLibraryItemsResponse appends each
 * page and, when the page is full, posts the next page; a short page ends the chain. It then
 * writes the file and calls the FetchAllItemsListener once with the status and the file path.
 * mAllItemsRequestFutureLock guards the pending future and the cancel flag, which
 * cancelAllItemsRequest uses to stop the chain.
 */
package com.draratro.pmo.pmoa.application.developer;

import android.app.Application;
import android.text.format.DateFormat;

import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.PmoLogFile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * As the LibraryItemsListener, this object receives the response to every page it posts.
 */
public class FetchAllItems implements LibraryItemsListener {
    private static final String TAG = "FetchAllItems";

    private Application      mApplication;
    private PmoWebConnect    mPmoWebConnect;
    private WebRequestManager mRequestManager;

    private FetchAllItemsListener                 mAllItemsListener       = null;
    /**
     * This lock is shared by the caller's thread, which posts or cancels, and by the response
     * callback, which posts the next page or clears the future.
     */
    private Object                                mAllItemsRequestFutureLock = new Object();
    /**
     * The future is non-null while a page request is outstanding, and a non-null future makes
     * postAllItemsRequest refuse a new fetch.
     */
    private WebRequestFuture<LibraryItemsResult> mAllItemsRequestFuture;
    /**
     * When set, the callback stops posting further pages.
     */
    private boolean                               mCancelAllItemsRequest  = false;

    public interface FetchAllItemsListener {
        /**
         * outputpath is null whenever the fetch or the file write failed.
         */
        void onAllItemsFetched(ResponseStatus status, String outputpath);
    }

    public static class RequestAllItemsResult {
        public RequestAllItemsResult() {
            mLibraryItems = null;
        }

        /**
         * The first page's list is adopted as it is, and later pages are appended to it, so that
         * first list must support addAll.
         */
        public void addLibraryItems(List<LibraryItem> addLibraryItems) {
            if (mLibraryItems == null) {
                mLibraryItems = addLibraryItems;

            } else {
                mLibraryItems.addAll(addLibraryItems);
            }
        }

        public List<LibraryItem> getLibraryItems() {
            return mLibraryItems;
        }

        public ResponseStatus                mResponse   = ResponseStatus.UNKNOWN;
        public Object                        mUserData   = null;
        public List<LibraryItem>             mLibraryItems;
    }

    /**
     * pmoWebConnect must be non-null, because its request manager is read once here and reused for
     * every page.
     */
    public FetchAllItems(Application application, PmoWebConnect pmoWebConnect) {
        mApplication = application;
        mPmoWebConnect = pmoWebConnect;
        mRequestManager = mPmoWebConnect.getRequestManager();
    }

    //
    // 全コンテンツの全属性を取得する
    //

    public void postAllItemsRequest(FetchAllItemsListener allItemsListener)
            throws IllegalStateException, IllegalArgumentException {

        PmoLog.v(TAG);

        if (mRequestManager == null) {
            throw new IllegalStateException("mRequestManager == null");
        }
        if (allItemsListener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // The check and the assignment of the future happen under one lock, so two fetches cannot
        // both start.
        synchronized (mAllItemsRequestFutureLock) {

            if (mAllItemsRequestFuture != null) {
                throw new IllegalStateException("mAllItemsRequestFuture == null");
            }

            mAllItemsListener = allItemsListener;

            RequestAllItemsResult lUserData = new RequestAllItemsResult();
            // The flag is cleared so that an earlier cancel does not stop this new chain.
            mCancelAllItemsRequest = false;

            // The first page starts at index 0 with limit 100. Later pages reuse these parameters
            // from the response context.
            mAllItemsRequestFuture = mRequestManager.postLibraryItemsRequest(
                    "all",                              // type
                    0,                                  // index
                    100,                                // limit
                    "recorded_date",                    // orderBy
                    null,                               // partial_id_list
                    lUserData,                          // userData
                    this);                              // listener (this)
        }
    }

    @Override
    public void onBeginRequest() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onBeginRequest();
        }
    }

    @Override
    public void onEndRequest() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onEndRequest();
        }
    }

    @Override
    public void onTokenExpired() {
        if (mPmoWebConnect != null) {
            mPmoWebConnect.onTokenExpired();
        }
    }

    /**
     * The flag is set even when no future is pending, so a response already in flight will not
     * post another page. A full page that arrives after a cancel returns without notifying the
     * listener.
     */
    public void cancelAllItemsRequest() {

        synchronized (mAllItemsRequestFutureLock) {
            if (mAllItemsRequestFuture != null) {
                mAllItemsRequestFuture.cancel();
                mAllItemsRequestFuture = null;
            }
            // フラグを立て、リクエストの連鎖を止める 
            mCancelAllItemsRequest = true;
        }
    }

    /**
     * Trace for 250 items: the first page returns 100, equal to the limit, so index 100 is posted.
     * That also returns 100, so index 200 is posted. It returns 50, fewer than the limit, so all
     * 250 items are written. A missing item list also ends the chain with whatever has been
     * accumulated.
     */
    @Override
    public void onLibraryItemsResponse(
            LibraryItemsContext ctx,
            ResponseStatus responseStatus,
            LibraryItemsResult errorObj) {

        PmoLog.v(TAG, "ResponseStatus:" + responseStatus);

        // A failure status passes through unchanged, and only SUCCEEDED is downgraded to UNKNOWN
        // when a later step throws.
        ResponseStatus listenerStatus = responseStatus;
        String outputpath = null;

        try {
            if (ctx == null) {
                throw new IllegalStateException("context == null");
            }

            Object userData = ctx.getUserData();
            if (userData == null || !(userData instanceof RequestAllItemsResult)) {
                throw new IllegalStateException("invalid object");
            }
            RequestAllItemsResult lUserData = (RequestAllItemsResult) userData;

            if (responseStatus != ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + responseStatus);
            }
            if (errorObj == null) {
                throw new IllegalStateException("result == null");
            }

            if (errorObj.mItemList != null) {
                lUserData.addLibraryItems(errorObj.mItemList);
                // A full page suggests more items may follow. A short or empty page means the last
                // page has been reached.
                if (ctx.getLimit() == errorObj.mItemList.size()) {
                    // 全ファイル取得
                    String type = ctx.getType();
                    // The next page starts where this one ended. For example, index 100 with limit
                    // 100 gives 200.
                    int    index = ctx.getIndex() + ctx.getLimit();
                    int    limit = ctx.getLimit();
                    String orderBy = ctx.getOrderBy();
                    int[]  partialIdList = ctx.getPartialIdList();

                    synchronized (mAllItemsRequestFutureLock) {
                        // The cancel flag is checked again under the lock, because
                        // cancelAllItemsRequest may have run while this page was being processed.
                        if (mRequestManager == null || mCancelAllItemsRequest) {
                            return;
                        }
                        mAllItemsRequestFuture = mRequestManager.postLibraryItemsRequest(
                                type,               // type
                                index,              // index
                                limit,              // limit
                                orderBy,            // orderBy
                                partialIdList,      // partial_id_list
                                lUserData,          // userData
                                this);              // listener (this)
                        // Returning here skips the listener, so it fires only once, at the end of
                        // the chain.
                        return;
                    }
                }
            }

            //
            // ファイル書き出し
            //

            List<LibraryItem> allItems = lUserData.getLibraryItems();

            outputpath = writeLogFile(allItems);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (listenerStatus == ResponseStatus.SUCCEEDED) {
                listenerStatus = ResponseStatus.UNKNOWN;
            }
        }
        // Clearing the future lets postAllItemsRequest start a new fetch.
        synchronized (mAllItemsRequestFutureLock) {
            mAllItemsRequestFuture = null;
        }
        // On any failure outputpath is still null, so the listener gets a null path together with
        // the status.
        if (mAllItemsListener != null) {
            mAllItemsListener.onAllItemsFetched(listenerStatus, outputpath);
        }
    }

    /**
     * Writes a header row of 31 quoted column names, then one row per item in the same column
     * order. Every field, the last one included, is followed by a comma, and every row ends with
     * CRLF. Each row is also echoed to the verbose log, and the file path is returned after
     * closing.
     */
    private String writeLogFile(List<LibraryItem> allItems) throws IOException {

        if (allItems == null) {
            throw new IllegalArgumentException("allItems == null");
        }

        String outputPath = null;
        PmoLogFile outputFile = null;

        try {
            outputFile = new PmoLogFile("cnt");
            outputFile.open();

            // 先頭行に属性名を出力

            StringBuilder lOutput = new StringBuilder();
            lOutput.append("\""  + "Index"                + "\",");
            lOutput.append("\""  + "item_id"              + "\",");
            lOutput.append("\""  + "status"               + "\",");
            lOutput.append("\""  + "hash"                 + "\",");
            lOutput.append("\""  + "mime_type"            + "\",");
            lOutput.append("\""  + "file_name"            + "\",");
            lOutput.append("\""  + "framing_info"         + "\",");
            lOutput.append("\""  + "title"                + "\",");
            lOutput.append("\""  + "description"          + "\",");
            lOutput.append("\""  + "recorded_date"        + "\",");
            lOutput.append("\""  + "uploaded_date"        + "\",");
            lOutput.append("\""  + "modified_date"        + "\",");
            lOutput.append("\""  + "meta_modified_date"   + "\",");
            lOutput.append("\""  + "content_modified_date" + "\",");
            lOutput.append("\""  + "file_size"            + "\",");
            lOutput.append("\""  + "width"                + "\",");
            lOutput.append("\""  + "height"               + "\",");
            lOutput.append("\""  + "score"                + "\",");
            lOutput.append("\""  + "is_panoramic"         + "\",");
            lOutput.append("\""  + "is_original"          + "\",");
            lOutput.append("\""  + "device:make"          + "\",");
            lOutput.append("\""  + "device:model"         + "\",");
            lOutput.append("\""  + "gps:altitude"         + "\",");
            lOutput.append("\""  + "gps:latitude"         + "\",");
            lOutput.append("\""  + "gps:longitude"        + "\",");
            lOutput.append("\""  + "gps:mapdatum"         + "\",");
            lOutput.append("\""  + "orientation"          + "\",");
            lOutput.append("\""  + "thumbnail_orientation" + "\",");
            lOutput.append("\""  + "rating"               + "\",");
            lOutput.append("\""  + "url_3gp_video"        + "\",");
            lOutput.append("\""  + "status_three_gp"      + "\",");

            // Every row, the header included, ends with CRLF.
            lOutput.append("\r\n");
            outputFile.put(lOutput.toString());
            PmoLog.v(TAG, lOutput.toString());

            // 2行目以降に属性値を出力

            int totalItem = allItems.size();

            // Row numbers come from the list position, so skipped null items leave gaps. A null at
            // position 2 gives rows 1, 2, 4 and so on.
            for (int index = 0; index < totalItem; index++) {
                LibraryItem item = allItems.get(index);
                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                    continue;
                }

                lOutput = new StringBuilder();

                lOutput.append("\"" + (index + 1) + "\",");

                if (item != null) {
                    // Only the free-text fields go through escapeCsv. The other values are
                    // concatenated as they are, so a null prints as null.
                    lOutput.append("\"" + item.mId                    + "\",");
                    lOutput.append("\"" + item.mStatus                + "\",");
                    lOutput.append("\"" + item.mHash                  + "\",");
                    lOutput.append("\"" + item.mMimeType              + "\",");
                    lOutput.append("\"" + escapeCsv(item.mFileName)    + "\",");
                    lOutput.append("\"" + escapeCsv(item.mFramingInfo) + "\",");
                    lOutput.append("\"" + escapeCsv(item.mTitle)       + "\",");
                    lOutput.append("\"" + escapeCsv(item.mDescription) + "\",");
                    // formatDate returns null for a missing date, which concatenation also prints
                    // as null.
                    lOutput.append("\"" + formatDate(item.mRecordedDate)          + "\",");
                    lOutput.append("\"" + formatDate(item.mUploadedDate)          + "\",");
                    lOutput.append("\"" + formatDate(item.mModifiedDate)          + "\",");
                    lOutput.append("\"" + formatDate(item.mMetaModifiedDate)      + "\",");
                    lOutput.append("\"" + formatDate(item.mContentModifiedDate)   + "\",");
                    lOutput.append("\"" + item.mFileSize              + "\",");
                    lOutput.append("\"" + item.mWidth                 + "\",");
                    lOutput.append("\"" + item.mHeight                + "\",");
                    lOutput.append("\"" + item.mScore                 + "\",");
                    lOutput.append("\"" + item.mIsPanoramic           + "\",");
                    lOutput.append("\"" + item.mIsOriginal            + "\",");
                    lOutput.append("\"" + escapeCsv(item.mMake)        + "\",");
                    lOutput.append("\"" + escapeCsv(item.mModel)       + "\",");
                    lOutput.append("\"" + item.mGpsAltitude           + "\",");
                    lOutput.append("\"" + item.mGpsLatitude           + "\",");
                    lOutput.append("\"" + item.mGpsLongitude          + "\",");
                    lOutput.append("\"" + item.mGpsMapdatum           + "\",");
                    // Orientation values are written as strings produced by OrientationUtil rather
                    // than as raw numbers.
                    lOutput.append("\"" + OrientationUtil.getOrientationString(item.mOrientation)         + "\",");
                    lOutput.append("\"" + OrientationUtil.getOrientationString(item.mThumbnailOrientation) + "\",");
                    lOutput.append("\"" + item.mRating                + "\",");

                    lOutput.append("\"" + item.mVideoUrl              + "\",");
                    lOutput.append("\"" + item.mVideoStatus           + "\",");
                }

                lOutput.append("\r\n");
                outputFile.put(lOutput.toString());
                PmoLog.v(TAG, lOutput.toString());
            }
        } finally {
            // The file is closed even when a put fails, and the exception still propagates to
            // onLibraryItemsResponse.
            if (outputFile != null) {
                outputFile.close(mApplication);

            }
        }
        // The path is read after the close and is returned as the output path that the listener
        // receives.
        if (outputFile != null) {
            outputPath = outputFile.getPath();
        }
        return outputPath;
    }

    /**
     * Doubles each quote so a value stays inside its quoted column. Null gives "null".
     */
    private static String escapeCsv(Object value) {
        // For example, ab"c becomes ab""c, so the quote does not end its quoted column.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    private static CharSequence formatDate(Date date) {
        CharSequence lResult = null;
        if (date != null) {
            // Dates are rendered in GMT whatever the device time zone is, using the pattern below;
            // a null date yields null.
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(date);
            lResult = DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
        }
        return lResult;
    }

}
