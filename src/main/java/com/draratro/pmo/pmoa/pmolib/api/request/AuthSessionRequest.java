/*
 * Fetches the current session. request() sends a GET to the auth session endpoint with no query.
 * result() copies session_id and session_key from the JSON body into an AuthSessionResult. Each
 * key is optional, but any JSONException turns the whole result into null. onResponse forwards the
 * outcome to the listener if one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AuthSessionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AuthSessionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthSessionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSessionRequest extends WebRequestTask<AuthSessionContext, AuthSessionListener, AuthSessionResult> {

    private static final String TAG = "AuthSessionRequest";

    public AuthSessionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AuthSessionContext context, AuthSessionListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        // No query or context values are added; the request depends only on the server URL and the
        // credentials given to the constructor.
        String requestUrl = mServerUrl + "/api/3.0/auth/session";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, null);

        return status;
    }

    @Override
    public AuthSessionResult result() {

        AuthSessionResult result = new AuthSessionResult();

        try {
            // Get and analyze JSON
            JSONObject json = mHttpWebRequest.getBodyJson();
            // A missing key leaves its field at the default. So a non-null result does not prove
            // that both values were present.
            if (json.has("session_id")) {
                result.mSessionId = json.getString("session_id");
            }

            if (json.has("session_key")) {
                result.mSessionKey = json.getString("session_key");
            }

        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // A failure while reading either key discards the whole result, including a session id
            // that was already copied.
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(AuthSessionContext context, WebRequestManager.ResponseStatus status, AuthSessionResult result) {
        if (mListener != null) {
            mListener.onAuthSessionResponse(context, status, result);
        }
    }
}
