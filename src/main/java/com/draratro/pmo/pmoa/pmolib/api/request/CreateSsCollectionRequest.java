/*
 * Creates a shared collection. request() POSTs the collection title and description to the share
 * albums endpoint. It maps one error detail to LIMIT_REACHED so callers can tell that case from
 * other failures. result() requires openalbum_id in the JSON body, and anything else yields a null
 * result. onResponse passes context, status and result to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.CreateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSsCollectionRequest
        extends WebRequestTask<CreateSsCollectionContext, CreateSsCollectionListener, CreateSsCollectionResult> {

    private static final String TAG = "CreateSsCollectionRequest";

    public CreateSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            CreateSsCollectionContext context, CreateSsCollectionListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        // Uses the same album_name key as CreateAlbumRequest, but the value comes from
        // getCollectionTitle.
        appendQueryParam("album_name", mContext.getCollectionTitle(), buf);
        appendQueryParam("description", mContext.getDescription(), buf);

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", requestUrl, getQueryString());

        // Check limit error
        if (HttpWebRequest.HttpResponseStatus.SUCCEEDED != status && isEqualsFirstErrorDetailFromDetail(getErrorDetail(), "400200")) {
            // Any non-success status whose error detail starts with "400200" becomes
            // LIMIT_REACHED, whatever the HTTP code was. A failure with any other detail is
            // returned as received.
            status = HttpWebRequest.HttpResponseStatus.LIMIT_REACHED;
        }

        return status;
    }

    @Override
    public CreateSsCollectionResult result() {

        CreateSsCollectionResult result = new CreateSsCollectionResult();

        try {
            JSONObject json = mHttpWebRequest.getBodyJson();

            // A missing body and a missing id are both thrown as JSONException, so every failure
            // goes through the one catch below. Unlike CreateAlbumRequest, a non-null result here
            // always carries an id.
            if (json == null) {
                throw (new JSONException("json is null."));

            } else if (json.has("openalbum_id") == false) {
                throw (new JSONException("json not have openalbum_id."));

            } else {
                result.mSsCollectionId = json.getString("openalbum_id");
            }

        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // Logged and reported as null, so the listener sees no result rather than one with an
            // unset id.
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(CreateSsCollectionContext context, WebRequestManager.ResponseStatus status, CreateSsCollectionResult result) {
        if (mListener != null) {
            mListener.onCreateSsCollectionResponse(context, status, result);
        }
    }
}
