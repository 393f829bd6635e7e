/*
 * Downloads a user's avatar image at a given size as raw bytes. request() fills the user id and
 * size into the path and sends a GET, adding token and openalbum_id only when both are known.
 * result() takes the body bytes recorded by that request and returns null if there are none, so it
 * must follow request(). onResponse passes the outcome to the listener if one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.SsUserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsUserAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsUserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

/**
 * ユーザアバターサービス
 */
public class SsUserAvatarRequest extends WebRequestTask<SsUserAvatarContext, SsUserAvatarListener, SsUserAvatarResult> {

    private static final String TAG = "SsUserAvatarRequest";

    public SsUserAvatarRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                               SsUserAvatarContext context, SsUserAvatarListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        // URL組み立て
        String requestUrl = mServerUrl + "/ext/api/1.0/share/user/{user_id}/picture/{size}";
        String queryString = getQueryString();
        String user_id = mContext.getUserId();
        String size = mContext.getSize();
        // A null user id or size makes String.replace throw NullPointerException before any
        // request is sent.
        requestUrl = requestUrl.replace("{user_id}", user_id);
        requestUrl = requestUrl.replace("{size}", size);
        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);
        return status;
    }

    @Override
    public SsUserAvatarResult result() {
        SsUserAvatarResult result = new SsUserAvatarResult();
        // bodyから取得
        result.mBinary = mHttpWebRequest.getBodyBytes();
        // No bytes means no usable image, so null is returned instead of a result holding a null
        // array.
        if (result.mBinary == null) {
            PmoLog.e(TAG, "result.mBinary == null");
            return null;
        }

        return result;
    }

    @Override
    protected void onResponse(SsUserAvatarContext context, WebRequestManager.ResponseStatus status, SsUserAvatarResult result) {
        if (mListener != null) {
            mListener.onSsUserAvatarResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        // Unlike the other requests here, this query string stays null, not empty, when it is not
        // built, and sendRequest then receives null.
        String queryString = null;
        // token, openalbum_idが指定されている場合はクエリ文字列を構成
        if (!TextUtils.isEmpty(mContext.getLat()) && !TextUtils.isEmpty(mContext.getSsCollectionId())) {
            StringBuffer sb = new StringBuffer();
            // token
            if (!TextUtils.isEmpty(mContext.getLat())) {
                appendQueryParam("token", mContext.getLat(), sb);
                appendQueryParam("openalbum_id", mContext.getSsCollectionId(), sb);
            }
            queryString = sb.toString();
        }
        return queryString;
    }
}
