/*
 * Sends the device token together with language, country, user id, timezone, UTC offset and client
 * name and version to the mobile notification endpoint with a PUT. request() posts the form built
 * by getQueryString and logs the returned status. The reply body is not read, so result() returns
 * an empty object, and onResponse forwards it to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateDeviceTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class UpdateDeviceTokenRequest extends WebRequestTask<UpdateDeviceTokenContext,
                                                             UpdateDeviceTokenListener,
                                                             UpdateDeviceTokenResult> {

    private static final String TAG = "UpdateDeviceTokenRequest";

    public UpdateDeviceTokenRequest(String serverUrl, String userAgent, String accessToken,
            String accessTokenSecret, UpdateDeviceTokenContext context,
            UpdateDeviceTokenListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * Nine parameters are appended in a fixed order, each through appendQueryParam, so any
     * skipping of null or empty values is left to that helper. utc_offset is filled from
     * getDeviceUtcOffsetMills as returned.
     */
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();
        appendQueryParam("device_token", mContext.getDeviceToken(), sb);
        appendQueryParam("application", mContext.getSnsAppName(), sb);
        appendQueryParam("language", mContext.getDeviceLang(), sb);
        appendQueryParam("country", mContext.getDeviceCountry(), sb);
        appendQueryParam("user_id", mContext.getUserId(), sb);
        appendQueryParam("timezone", mContext.getDeviceTimeZone(), sb);
        appendQueryParam("utc_offset", mContext.getDeviceUtcOffsetMills(), sb);
        appendQueryParam("client_name", mContext.getClientName(), sb);
        appendQueryParam("client_version", mContext.getClientVersion(), sb);
        return sb.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        // This endpoint has no id placeholder, so the URL depends only on the server base.
        String requestUrl = mServerUrl + "/ext/api/1.0/mobile/notification";
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("PUT",requestUrl, getQueryString());
        // The null check only guards the debug log; a null status is still returned unchanged.
        if (null != status) {
            PmoLog.d(TAG, "status : " + status);
        }
        return status;
    }

    @Override
    public UpdateDeviceTokenResult result() {
        UpdateDeviceTokenResult result = new UpdateDeviceTokenResult();
        return result;
    }

    @Override
    protected void onResponse(UpdateDeviceTokenContext context, WebRequestManager.ResponseStatus status,
            UpdateDeviceTokenResult result) {
        // The listener is optional; without one the response is dropped.
        if (null != mListener) {
            mListener.onUpdateDeviceTokenResponse(context, status, result);
        }
    }
}
