/*
 * Updates the signed-in user's first and last name with a PUT to the "user/me" endpoint, taking
 * both names from the context as query parameters. result() always returns a new, empty result
 * object and never reads the response body. onResponse forwards the context, status and that
 * result to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateUserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateUserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateUserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * PMOA/WEBAPI ユーザ名更新処理 リクエストクラス
 */
public class UpdateUserInfoRequest extends WebRequestTask<UpdateUserInfoContext, UpdateUserInfoListener, UpdateUserInfoResult> {
    private static final String TAG = "UpdateUserInfoRequest";

    public UpdateUserInfoRequest(String baseUrl, String userAgent, String accessToken, String accessTokenSecret,
                                   UpdateUserInfoContext context, UpdateUserInfoListener listener) {
        super(baseUrl, userAgent, accessToken, accessTokenSecret, context, listener);

    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/user/me";
        HttpWebRequest.HttpResponseStatus responseStatus = mHttpWebRequest.sendRequest("PUT", requestUrl, getQueryString());
        // The raw status is returned without extracting any error detail, so the listener learns
        // of a failure only through the status.
        return responseStatus;
    }

    @Override
    public UpdateUserInfoResult result() {
        return new UpdateUserInfoResult();
    }

    @Override
    protected void onResponse(UpdateUserInfoContext context, WebRequestManager.ResponseStatus status, UpdateUserInfoResult result) {
        if (mListener != null) {
            mListener.onUpdateUserInfoResponse(context, status, result);
        }
    }

    private String getQueryString() {
        StringBuffer sb = new StringBuffer();
        String firstName = mContext.getFirstName();
        String lastName = mContext.getLastName();
        // Both names must be non-null and non-empty, or neither is sent: for example, first name
        // "Ann" with an empty last name yields an empty query string for the PUT.
        boolean hasQuery = ((firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()));
        if(hasQuery) {
            appendQueryParam("first_name", firstName, sb);
            appendQueryParam("last_name", lastName, sb);
        }
        return sb.toString();
    }
}
