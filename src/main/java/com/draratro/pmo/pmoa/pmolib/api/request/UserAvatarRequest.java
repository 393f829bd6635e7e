/*
 * Downloads a user's picture as raw bytes. request() fills the user id and size from the context
 * into the path template and sends a GET with no query. result() wraps the body bytes from the
 * same mHttpWebRequest in a UserAvatarResult, and onResponse forwards context, status and result
 * to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

// picture request
public class UserAvatarRequest extends WebRequestTask<UserAvatarContext, UserAvatarListener, UserAvatarResult> {

    private static final String TAG = "UserAvatarRequest";

    public UserAvatarRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            UserAvatarContext context,
            UserAvatarListener listener) {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/user/{user_id}/picture/{size}";
        String userId = mContext.getUserId();
        String size = mContext.getSize();
        // Both values are inserted verbatim, without URL encoding, and a null id or size makes
        // String.replace throw NullPointerException.
        url = url.replace("{user_id}", userId);
        url = url.replace("{size}", size);
        return mHttpWebRequest.sendRequest("GET", url, null);
    }

    @Override
    public UserAvatarResult result() {
        UserAvatarResult image = new UserAvatarResult();
        image.mBinary = mHttpWebRequest.getBodyBytes();

        // A missing body yields a null result rather than an empty image, so a listener can
        // receive success with no result object.
        if (image.mBinary == null) {
            PmoLog.e(TAG, "result.mBinary == null");
            image = null;
        }

        return image;
    }

    @Override
    protected void onResponse(
            UserAvatarContext context,
            WebRequestManager.ResponseStatus status,
            UserAvatarResult result) {
        if (mListener != null) {
            mListener.onUserAvatarResponse(context, status, result);
        }
    }
}
