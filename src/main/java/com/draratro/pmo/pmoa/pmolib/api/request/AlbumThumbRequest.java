/*
 * Downloads an album's picture at a requested size. request() fills both path placeholders from
 * the context and sends a GET with no query string. result() wraps the raw response bytes in an
 * AlbumThumbResult, or returns null when there are none. onResponse forwards to the listener if
 * one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class AlbumThumbRequest extends WebRequestTask<AlbumThumbContext, AlbumThumbListener, AlbumThumbResult> {

    private static final String TAG = "AlbumThumbRequest";

    public AlbumThumbRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AlbumThumbContext context, AlbumThumbListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        // The id and size are substituted as plain strings exactly as the context returns them,
        // with no encoding here.
        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/picture/{size}";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET",
                requestUrl.replace("{album_id}", mContext.getId()).replace("{size}", mContext.getSize()), null);

        return status;
    }

    @Override
    public AlbumThumbResult result() {

        AlbumThumbResult result = new AlbumThumbResult();

        // The body is taken as raw bytes, not JSON, so no parse error can occur here.
        result.mBinary = mHttpWebRequest.getBodyBytes();

        // A missing body is logged and becomes a null result rather than an empty array.
        if (result.mBinary == null) {
            PmoLog.e(TAG, "result.mBinary == null");
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(AlbumThumbContext context, WebRequestManager.ResponseStatus status, AlbumThumbResult result) {
        if (mListener != null) {
            mListener.onAlbumThumbResponse(context, status, result);
        }
    }
}
