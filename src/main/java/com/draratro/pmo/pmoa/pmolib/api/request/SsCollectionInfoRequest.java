/*
 * Retrieves the details of one shared album by id and turns the JSON body into a single
 * SsCollectionItem. request() builds the path from the album id, adds a query with the optional
 * token and the same album id, and sends a GET. On failure it only logs a message for one error
 * code and returns the status unchanged. result() parses whatever body that request left in
 * mHttpWebRequest, so it must run after request(). onResponse passes the outcome to the listener
 * if one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SsCollectionInfoRequest extends WebRequestTask<SsCollectionInfoContext, SsCollectionInfoListener, SsCollectionInfoResult> {

    private static final String TAG = "SsCollectionInfoRequest";

    public SsCollectionInfoRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                   SsCollectionInfoContext context, SsCollectionInfoListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        // URL組み立て
        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}";
        String queryString = getQueryString();
        requestUrl = requestUrl.replace("{openalbum_id}", mContext.getSsCollectionId());
        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);

        // Any non-success status is returned as is; the error-detail check below only adds a log
        // entry and does not change the outcome.
        if (HttpResponseStatus.SUCCEEDED != status) {
            WebRequestErrorDetail errorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404113")) {
                PmoLog.e(TAG, "404 [404112] : OpenAlbum not found - or token might be invalid.");
            }
        }
        return status;
    }

    @Override
    public SsCollectionInfoResult result() {
        SsCollectionInfoResult result = new SsCollectionInfoResult();
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            // A fresh SsCollectionItem is passed in for JsonHelper to fill. A JSONException from
            // parsing makes result() return null rather than a partly filled result.
            result.mSsCollectionInfo = JsonHelper.toSsCollectionItem(json, new SsCollectionItem());
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            return null;
        }

        return result;
    }

    @Override
    protected void onResponse(SsCollectionInfoContext context, WebRequestManager.ResponseStatus status, SsCollectionInfoResult result) {
        if (mListener != null) {
            mListener.onSsCollectionInfoResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // token
        if (!TextUtils.isEmpty(mContext.getLat())) {
            appendQueryParam("token", mContext.getLat(), sb);
        }

        // openalbum_id
        appendQueryParam("openalbum_id", mContext.getSsCollectionId(), sb);

        return sb.toString();
    }
}
