/*
 * Removes the user's participation in a shared album by sending DELETE to its participants path,
 * with the album id taken from the context. No body is parsed: result() returns a fresh empty
 * WithdrawSsCollectionResult, so the outcome reaches the listener only through the status passed
 * to onResponse.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.WithdrawSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.WithdrawSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.WithdrawSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * OpenAlbumの参加をキャンセルします。
 */
public class WithdrawSsCollectionRequest extends
        WebRequestTask<WithdrawSsCollectionContext, WithdrawSsCollectionListener, WithdrawSsCollectionResult> {

    private static final String TAG = "WithdrawSsCollectionRequest";

    public WithdrawSsCollectionRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            WithdrawSsCollectionContext context,
            WithdrawSsCollectionListener listener) {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/participants";
        String ssCollectionId = mContext.getSsCollectionId();
        // The id is inserted verbatim with no encoding, and a null id makes replace throw
        // NullPointerException.
        url = url.replace("{openalbum_id}", ssCollectionId);
        return mHttpWebRequest.sendRequest("DELETE", url, null);
    }

    @Override
    public WithdrawSsCollectionResult result() {
        // Built without reading the response, so it is non-null even when the DELETE failed.
        return new WithdrawSsCollectionResult();
    }

    @Override
    protected void onResponse(
            WithdrawSsCollectionContext context,
            WebRequestManager.ResponseStatus status,
            WithdrawSsCollectionResult result) {
        if (mListener != null) {
            mListener.onWithdrawSsCollectionResponse(context, status, result);
        }
    }
}
