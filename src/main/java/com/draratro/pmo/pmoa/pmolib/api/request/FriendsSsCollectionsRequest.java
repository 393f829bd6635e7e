/*
 * Requests one page of the friends' Ss collection list with a GET carrying index, limit and an
 * optional order_by. request() looks up the error detail for every non-SUCCEEDED status. Detail
 * 404113 is logged, rewritten to SUCCEEDED and recorded in mIsNotFound, while 404200 is only
 * logged and passed through. result() returns an empty page when mIsNotFound is set; otherwise it
 * reads total_openalbum_count and the openalbums array from the JSON body, or returns null when
 * that fails. onResponse forwards everything to the listener if present.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsSsCollectionsRequest extends WebRequestTask<FriendsSsCollectionsContext, FriendsSsCollectionsListener, FriendsSsCollectionsResult> {

    private static final String TAG = "FriendsSsCollectionsRequest";

    /**
     * Shared between request(), which sets it, and result(), which then skips body parsing.
     */
    private boolean mIsNotFound = false;

    public FriendsSsCollectionsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                               FriendsSsCollectionsContext context, FriendsSsCollectionsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/ext/api/1.0/share/albums/friends";
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("GET", uri, getQueryString());
        // Unlike the album list request, which checks only NOT_FOUND, every failed status triggers
        // the error-detail lookup.
        if (HttpWebRequest.HttpResponseStatus.SUCCEEDED != httpResponseStatus) {
            WebRequestErrorDetail webRequestErrorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404113")) {
                PmoLog.e(TAG, "404 [404112] : OpenAlbum not found - or token might be invalid.");
                // After this rewrite the caller sees a normal response, and result() builds an
                // empty page.
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
                mIsNotFound = true;
            } else if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404200")) {
                // The status is left as it was, so an out-of-range index still reaches the caller
                // with the original status.
                PmoLog.e(TAG, "404 [404200] : Index out of range.");
            }
        }
        return httpResponseStatus;
    }

    @Override
    public FriendsSsCollectionsResult result() {
        FriendsSsCollectionsResult result = new FriendsSsCollectionsResult();
        if (mIsNotFound) {
            result.mSsCollections = new ArrayList<>();
            // Count 0 with an empty, non-null list describes the not-found case as an empty page.
            result.mTotalSsCollectionCount = 0;
        } else {
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();

                if (json == null) {
                    throw new JSONException("json is null.");
                }
                // The count key is optional; without it, mTotalSsCollectionCount keeps its initial
                // value.
                if (json.has("total_openalbum_count")) {
                    result.mTotalSsCollectionCount = json.getInt("total_openalbum_count");
                }
                // openalbums is required; if it is missing, getJSONArray throws and the catch
                // returns null.
                result.mSsCollections = JsonHelper.toSsCollectionItems(json.getJSONArray("openalbums"));
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                result = null;
            }
        }
        return result;
    }


    @Override
    protected void onResponse(FriendsSsCollectionsContext context, WebRequestManager.ResponseStatus responseStatus, FriendsSsCollectionsResult result) {
        if (mListener != null) {
            mListener.onFriendsSsCollectionsResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer buffer = new StringBuffer();
        appendQueryParam("index", mContext.getIndex(), buffer);
        appendQueryParam("limit", mContext.getLimit(), buffer);
        // TextUtils.isEmpty is true for both null and "", so order_by is left out in either case,
        // while index and limit are always sent.
        if (!TextUtils.isEmpty(mContext.getOrderBy())) {
            appendQueryParam("order_by", mContext.getOrderBy(), buffer);
        }
        return buffer.toString();
    }
}
