/*
 * Handles a logout without any network call. request() only logs and returns a null status, and
 * result() returns a new, empty AuthLogoutResult. onResponse passes context, status and result to
 * the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AuthLogoutContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AuthLogoutListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthLogoutResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class AuthLogoutRequest extends WebRequestTask<AuthLogoutContext, AuthLogoutListener, AuthLogoutResult> {

    private static final String TAG = "AuthLogoutRequest";

    public AuthLogoutRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AuthLogoutContext context,
            AuthLogoutListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        // Logout is not supported; nothing is sent.
        PmoLog.e(TAG);
        // The caller receives null instead of any HttpResponseStatus value.
        return null;
    }

    @Override
    public AuthLogoutResult result() {
        // Nothing is read from the response, because request() sent none.
        AuthLogoutResult result = new AuthLogoutResult();
        return result;
    }

    @Override
    protected void onResponse(AuthLogoutContext context, WebRequestManager.ResponseStatus status, AuthLogoutResult result) {
        // The listener is optional; with none set, nothing is reported.
        if (mListener != null) {
            mListener.onAuthLogoutResponse(context, status, result);
        }
    }
}
