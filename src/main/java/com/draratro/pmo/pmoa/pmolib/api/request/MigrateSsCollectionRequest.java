/*
 * Posts a request to migrate shared collection data, with no query parameters and no parsing of
 * the response. request() sends a POST to the migrate path with the empty string from
 * getQueryString(). result() returns a fresh, empty MigrateSsCollectionResult whatever the body
 * holds. onResponse() forwards to the listener when one is set. Success or failure therefore
 * reaches the listener only through the response status.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.MigrateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.MigrateSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.MigrateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * 共有コレクションの情報を移行する。
 */
public class MigrateSsCollectionRequest extends WebRequestTask<MigrateSsCollectionContext, MigrateSsCollectionListener, MigrateSsCollectionResult> {
    private static final String TAG = "MigrateSsCollectionRequest";

    public MigrateSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                    MigrateSsCollectionContext context, MigrateSsCollectionListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/ext/api/1.0/share/share/migrate";
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", path, getQueryString());
        return status;
    }

    @Override
    public MigrateSsCollectionResult result() {
        // The body is never read, and this always returns a new non-null result. Listeners learn
        // the outcome from responseStatus alone.
        MigrateSsCollectionResult result = new MigrateSsCollectionResult();
        return result;
    }

    @Override
    protected void onResponse(MigrateSsCollectionContext context, WebRequestManager.ResponseStatus responseStatus, MigrateSsCollectionResult result) {
        if (mListener != null) {
            mListener.onMigrateSsCollectionResponse(context, responseStatus, result);
        }
    }

    /**
     * Nothing is appended, so this always returns "" and the POST carries an empty query.
     */
    private String getQueryString() {
        StringBuffer query = new StringBuffer();

        return query.toString();
    }
}
