/*
 * Retrieves one user's profile. request() puts the context's user id into the path and sends a GET
 * with no query. result() converts the JSON body from the same mHttpWebRequest into a
 * UserInfoResult through JsonHelper.toUserInfo, and the outcome, which may be null, is passed to
 * the listener in onResponse.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

// user request
public class UserInfoRequest extends WebRequestTask<UserInfoContext, UserInfoListener, UserInfoResult> {

    private static final String TAG = "UserInfoRequest";

    public UserInfoRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            UserInfoContext context,
            UserInfoListener listener) {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/user/{user_id}";
        // The id is substituted as given, with no encoding, and a null id makes replace throw
        // NullPointerException.
        url = url.replace("{user_id}", mContext.getUserId());
        return mHttpWebRequest.sendRequest("GET", url, null);
    }

    @Override
    public UserInfoResult result() {
        // Starts as null so that both a missing body and a parse failure return null; only a
        // successful conversion replaces it.
        UserInfoResult userInfo = null;
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();

            if (json != null) {
                // Whatever JsonHelper returns for the fresh UserInfoResult becomes the result.
                userInfo = JsonHelper.toUserInfo(json, new UserInfoResult());
            } else {
                PmoLog.e(TAG, "json is null.");
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            userInfo = null;
        }

        return userInfo;
    }

    @Override
    protected void onResponse(
            UserInfoContext context,
            WebRequestManager.ResponseStatus status,
            UserInfoResult result) {
        if (mListener != null) {
            mListener.onUserInfoResponse(context, status, result);
        }
    }

}
