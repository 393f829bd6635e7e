/*
 * Updates a shared album's name, description and, optionally, its cover item. It sends a PUT to
 * the album endpoint, with the album id from the context placed in the path and the fields sent as
 * query parameters. When the call fails, request() stores the first error detail in a field.
 * onResponse() later reads that field: if no result was supplied, it builds one carrying the
 * detail, then hands everything to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateSsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateSsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateSsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * PMOA/WEBAPI　SsCollection更新処理　リクエストクラス
 */
public class UpdateSsCollectionInfoRequest extends WebRequestTask<UpdateSsCollectionInfoContext, UpdateSsCollectionInfoListener, UpdateSsCollectionInfoResult> {

    public UpdateSsCollectionInfoRequest(String baseUrl, String userAgent, String accessToken, String accessTokenSecret,
                                         UpdateSsCollectionInfoContext context, UpdateSsCollectionInfoListener listener) {
        super(baseUrl, userAgent, accessToken, accessTokenSecret, context, listener);

    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        // The "{openalbum_id}" placeholder is replaced on the next line with the context's
        // collection id before the PUT is sent.
        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}";
        HttpWebRequest.HttpResponseStatus responseStatus = mHttpWebRequest.sendRequest("PUT", requestUrl.replace("{openalbum_id}", mContext.getSsCollectionId()), getQueryString());
        if(HttpWebRequest.HttpResponseStatus.SUCCEEDED != responseStatus) {
            // This field is filled only on failure and read later by onResponse, so request() must
            // run first for the detail to reach the listener.
            mErrorDetail = getFirstErrorDetail(getErrorDetail());
        }
        return responseStatus;
    }

    @Override
    public UpdateSsCollectionInfoResult result() {
        return new UpdateSsCollectionInfoResult();
    }

    @Override
    protected void onResponse(UpdateSsCollectionInfoContext context, WebRequestManager.ResponseStatus status, UpdateSsCollectionInfoResult result) {
        if (mListener != null) {
            UpdateSsCollectionInfoResult res = result;
            // A new result is built only when none was passed in and an error detail exists;
            // otherwise the listener gets the given result as is, which may be null.
            if(res == null && !TextUtils.isEmpty(mErrorDetail)) {
                res = new UpdateSsCollectionInfoResult();
                res.mErrorDetail = mErrorDetail;
            }
            mListener.onUpdateSsCollectionInfoResponse(context, status, res);
        }
    }

    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // Title and description go through the variant that accepts empty strings, so they are
        // appended even when empty, while the cover item id below is sent only when non-empty.
        appendQueryParamAcceptEmptyString("album_name", mContext.getTitle(), sb);
        appendQueryParamAcceptEmptyString("description", mContext.getDescription(), sb);
        if(!TextUtils.isEmpty(mContext.getCoverItemId())) {
            appendQueryParam("cover_item_id", mContext.getCoverItemId(), sb);
        }

        return sb.toString();
    }

    private String mErrorDetail = null;

    private static final String TAG = "UpdateSsCollectionInfoRequest";
}
