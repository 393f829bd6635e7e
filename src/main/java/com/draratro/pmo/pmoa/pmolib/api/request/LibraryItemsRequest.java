/*
 * Lists library items of one type ("all", "photo" or "video") with a GET, taking paging and
 * ordering from the context plus an optional partial-response field list. request() picks the
 * endpoint from the type and sends it. A 404 whose first error detail is "404101" becomes
 * SUCCEEDED and sets mNotFound. result() then returns an empty list with zero counts when
 * mNotFound is set. Otherwise it reads the three totals and the "items" array from the body.
 * onResponse() passes the context, status and result to the listener when one is present.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestPartialResponseHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 総合ライブラリから、タイプに一致する Item の一覧を取得する。
 */
public class LibraryItemsRequest extends WebRequestTask<LibraryItemsContext, LibraryItemsListener, LibraryItemsResult> {
    private static final String TAG = LibraryItemsRequest.class.getSimpleName();

    // 対象が見つからない時 true
    private boolean mNotFound = false;

    /**
     * @param serverUrl サーバーのURL
     * @param context コンテキスト
     * @param listener リスナー
     */
    public LibraryItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                             LibraryItemsContext context, LibraryItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path;
        // The type match is exact and case-sensitive. For example, "Photo" matches no branch and
        // returns INVALID_REQUEST without sending anything. getType() must not return null.
        if (mContext.getType().equals("all")) {
            path = mServerUrl + "/api/3.0/items";
        } else if (mContext.getType().equals("photo")) {
            path = mServerUrl + "/api/3.0/items/photos";
        } else if (mContext.getType().equals("video")) {
            path = mServerUrl + "/api/3.0/items/videos";
        } else {
            // This early return happens before any send, so mNotFound stays false and no response
            // body exists.
            return HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
        }

        HttpWebRequest.HttpResponseStatus status;
        status = mHttpWebRequest.sendRequest("GET", path, getQueryString());
        // 対象が存在しない時
        if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
            // Only this code counts as "nothing to list". Any other 404 detail keeps NOT_FOUND and
            // is reported as a failure.
            if (isEqualsFirstErrorDetail("404101")) {
                mNotFound = true;
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }

        return status;
    }

    @Override
    public LibraryItemsResult result() {
        LibraryItemsResult result = new LibraryItemsResult();

        if (mNotFound) {
            // Zero counts and an empty list let an empty library arrive as a successful, empty
            // page instead of an error.
            result.mTotalItems = 0;
            result.mTotalImages = 0;
            result.mTotalVideos = 0;
            result.mItemList = new ArrayList<>();
        } else {
            // json解析
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                // The three totals are optional in the body. A missing total keeps the default
                // value of the new result.
                if (json.has("total_item_count")) {
                    result.mTotalItems = json.getInt("total_item_count");
                }
                if (json.has("total_image_count")) {
                    result.mTotalImages = json.getInt("total_image_count");
                }
                if (json.has("total_video_count")) {
                    result.mTotalVideos = json.getInt("total_video_count");
                }
                // "items" is required. If it is absent, getJSONArray throws and the whole result
                // becomes null, even when the totals were already read.
                result.mItemList = JsonHelper.toLibraryItemList(json.getJSONArray("items"));
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(LibraryItemsContext context, WebRequestManager.ResponseStatus responseStatus, LibraryItemsResult result) {
        if (mListener != null) {
            mListener.onLibraryItemsResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer query = new StringBuffer();

        // The paging and ordering parameters are always appended first, in this order. The
        // partial-response list is added after them.
        appendQueryParam("index", mContext.getIndex(), query);
        appendQueryParam("limit", mContext.getLimit(), query);
        appendQueryParam("order_by", mContext.getOrderBy(), query);

        int[] partialIdList = mContext.getPartialIdList();
        if (partialIdList != null && partialIdList.length > 0) {
            List<String> valueList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
            if (valueList == null || valueList.isEmpty()) {
                // This only logs. The request is still sent with index, limit and order_by but
                // without the field list.
                PmoLog.e(TAG, "valueList is invalid.");
            } else {
                String name = WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse();
                appendQueryParamList(name, valueList, query);
            }
        }

        return query.toString();
    }
}
