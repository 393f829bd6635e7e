/*
 * Fetches the cover picture of one shared album, either as raw image bytes or, when the context
 * asks for a URL, as a location string read from a JSON body. request() fills the album id and
 * size into the path and sends a GET. result() then reads the body recorded by mHttpWebRequest, so
 * it depends on request() having run first. Both steps consult mContext.getByUrl(), which must not
 * change between them: the same flag adds by_url=true to the query and picks how the body is
 * parsed. onResponse hands the context, status and parsed result to the listener if one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionCoverThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionCoverThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionCoverThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShareShare共有アルバムカバー画像取得リクエスト
 */
public class SsCollectionCoverThumbRequest extends WebRequestTask<SsCollectionCoverThumbContext, SsCollectionCoverThumbListener, SsCollectionCoverThumbResult> {

    private static final String TAG = "SsCollectionCoverThumbRequest";

    public SsCollectionCoverThumbRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                         SsCollectionCoverThumbContext context, SsCollectionCoverThumbListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        // URL組み立て
        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/picture/{size}";
        String queryString = getQueryString();
        // The id and size are substituted into the path as given, with no encoding here; a null id
        // or size makes String.replace throw NullPointerException before anything is sent.
        requestUrl = requestUrl.replace("{openalbum_id}", mContext.getId());
        requestUrl = requestUrl.replace("{size}", mContext.getSize());
        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);
        return status;
    }

    @Override
    public SsCollectionCoverThumbResult result() {
        SsCollectionCoverThumbResult result = new SsCollectionCoverThumbResult();
        // by_url指定時
        if (mContext.getByUrl()) {
            // JSONから取得
            JSONObject json;
            try {
                json = mHttpWebRequest.getBodyJson();
                // A JSON body without a location key still yields a non-null result whose mUrl
                // stays unset, so nullness alone does not tell that case apart from success.
                if (json.has("location")) {
                    result.mUrl = json.getString("location");
                }
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                return null;
            }
        }
        // by_url指定なし
        else {
            // bodyから取得
            result.mBinary = mHttpWebRequest.getBodyBytes();
            // Returning null here, as on a JSON error above, marks a parse failure rather than a
            // result with no data.
            if (result.mBinary == null) {
                PmoLog.e(TAG, "result.mBinary == null");
                return null;
            }
        }
        return result;
    }

    @Override
    protected void onResponse(SsCollectionCoverThumbContext context, WebRequestManager.ResponseStatus status, SsCollectionCoverThumbResult result) {
        if (mListener != null) {
            mListener.onSsCollectionCoverThumbResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // Without by_url nothing is appended, so the query string is empty ("") and the server is
        // asked for the image bytes.
        if (mContext.getByUrl()) {
            appendQueryParam("by_url", "true", sb);
        }
        return sb.toString();
    }
}
