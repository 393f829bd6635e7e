/*
 * Fetches items changed within a range through a GET to "items/updated_items". The query carries
 * paging, time bounds and an optional partial-response field selection from the context. request()
 * turns three kinds of failure into success while setting one of three flags. result() checks
 * those flags first, and any set flag yields an empty result with zero counts instead of parsing
 * the body. Only when no flag is set is the JSON body read into counts, a last-updated date and
 * the item list. request() must run before result() for the flags to take effect.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdatedItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdatedItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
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
 * PMOA/WEBAPI MediaList取得処理 リクエストクラス
 */
public class UpdatedItemsRequest extends WebRequestTask<UpdatedItemsContext, UpdatedItemsListener, UpdatedItemsResult> {
    private static final String TAG = "UpdatedItemsRequest";

    public UpdatedItemsRequest(String baseUrl, String userAgent, String accessToken,
                               String accessTokenSecret, UpdatedItemsContext context,
                               UpdatedItemsListener listener) {
        super(baseUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/items/updated_items";
        HttpWebRequest.HttpResponseStatus responseStatus = mHttpWebRequest.sendRequest("GET",
                requestUrl, getQueryString());

        // These statuses are rewritten to SUCCEEDED, so the condition shows only through the
        // result's fields; any other failure status is returned unchanged.
        if (responseStatus != HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
            WebRequestErrorDetail errorDetail = getErrorDetail();
            // Out of range is chosen for any INVALID_REQUEST status, or for any status whose first
            // error detail matches "403100". It is checked before the not-found case.
            if(responseStatus == HttpWebRequest.HttpResponseStatus.INVALID_REQUEST
                    || isEqualsFirstErrorDetailFromDetail(errorDetail, "403100")) {
                mOutOfRange = true;
                responseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            } else if(responseStatus == HttpWebRequest.HttpResponseStatus.NOT_FOUND
                    && isEqualsFirstErrorDetailFromDetail(errorDetail, "404101")) {
                mNotFound = true;
                responseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            } else if(responseStatus == HttpWebRequest.HttpResponseStatus.TOKEN_EXPIRED) {
                mTokenExpired = true;
                responseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }

        return responseStatus;
    }

    @Override
    public UpdatedItemsResult result() {
        UpdatedItemsResult updateResult;
        // The flags are checked in this order, and each branch returns zero counts, a null date
        // and an empty list. Only the out-of-range branch sets mOutOfRange, and only the
        // token-expired branch sets mTokenExpired to true.
        if (mOutOfRange) {
            updateResult = new UpdatedItemsResult();
            updateResult.mOutOfRange = mOutOfRange;
            updateResult.mTotalUpdatedItemCount = 0;
            updateResult.mTotalUpdatedImageCount = 0;
            updateResult.mTotalUpdatedVideoCount = 0;
            updateResult.mLastUpdatedData = null;
            updateResult.mUpdatedItemList = new ArrayList<>();
            updateResult.mTokenExpired = false;
            return updateResult;
        } else if (mNotFound) {
            updateResult = new UpdatedItemsResult();
            updateResult.mTotalUpdatedItemCount = 0;
            updateResult.mTotalUpdatedImageCount = 0;
            updateResult.mTotalUpdatedVideoCount = 0;
            updateResult.mLastUpdatedData = null;
            updateResult.mUpdatedItemList = new ArrayList<>();
            updateResult.mTokenExpired = false;
            return updateResult;
        } else if (mTokenExpired) {
            updateResult = new UpdatedItemsResult();
            updateResult.mTotalUpdatedItemCount = 0;
            updateResult.mTotalUpdatedImageCount = 0;
            updateResult.mTotalUpdatedVideoCount = 0;
            updateResult.mLastUpdatedData = null;
            updateResult.mUpdatedItemList = new ArrayList<>();
            updateResult.mTokenExpired = true;
            return updateResult;
        } else {
            updateResult = new UpdatedItemsResult();
            try {
                // A missing body gives null rather than an empty result, unlike the flagged
                // branches above, so the listener must handle a null result.
                JSONObject json = mHttpWebRequest.getBodyJson();
                if (json == null) {
                    PmoLog.e(TAG, "result() : json is null.");
                    return null;
                }

                // Each field is copied only when its key is present, so absent keys leave the
                // result's defaults in place.
                if (json.has("total_updated_item_count")) {
                    updateResult.mTotalUpdatedItemCount = json.getInt("total_updated_item_count");
                }
                if (json.has("total_updated_image_count")) {
                    updateResult.mTotalUpdatedImageCount = json.getInt("total_updated_image_count");
                }
                if (json.has("total_updated_video_count")) {
                    updateResult.mTotalUpdatedVideoCount = json.getInt("total_updated_video_count");
                }
                if (json.has("last_updated_date")) {
                    updateResult.mLastUpdatedData = json.getString("last_updated_date");
                }
                if (json.has("updated_items")) {
                    updateResult.mUpdatedItemList = JsonHelper.toUpdatedItemList(json.getJSONArray("updated_items"));
                }
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                updateResult = null;
            }
        }
        return updateResult;
    }

    @Override
    protected void onResponse(UpdatedItemsContext context, WebRequestManager.ResponseStatus status, UpdatedItemsResult result) {
        if (mListener != null) {
            mListener.onUpdatedItemsResponse(context, status, result);
        }
    }

    private String getQueryString() {
        StringBuffer sb = new StringBuffer();
        appendQueryParam("index", mContext.getIndex(), sb);
        appendQueryParam("limit", mContext.getLimit(), sb);
        appendQueryParam("updated_since", mContext.getUpdatedSince(), sb);
        appendQueryParam("updated_until", mContext.getUpdatedUntil(), sb);

        // Partial-response fields are added only when ids are given and the helper maps them to a
        // non-empty list of values, which is appended under the helper's key name.
        int[] partialIdList = mContext.getPartialIdList();
        if(partialIdList != null && partialIdList.length > 0) {
            List<String> list = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
            if (list != null && !list.isEmpty()) {
                appendQueryParamList(
                        WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse(),
                        list, sb);
            }
        }
        return sb.toString();
    }

    /**
     * request() sets these flags and result() reads them. Within this class they are only ever set
     * to true, never back to false.
     */
    private boolean mOutOfRange = false;
    private boolean mNotFound = false;
    private boolean mTokenExpired = false;
}
