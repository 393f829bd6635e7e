/*
 * Registers a device token by POSTing the token, app name, language, country, time zone, UTC
 * offset and client name and version to /ext/api/1.0/mobile/notification. The response body is
 * never read. result() returns a fresh, empty RegistDeviceTokenResult, so the listener learns the
 * outcome only from the status passed to onResponse.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.RegistDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RegistDeviceTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RegistDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

/**
 * デバイストークン登録
 */
public class RegistDeviceTokenRequest extends WebRequestTask<RegistDeviceTokenContext, RegistDeviceTokenListener, RegistDeviceTokenResult> {
    private static final String TAG = "RegistDeviceTokenRequest";

    public RegistDeviceTokenRequest(String serverUrl, String userAgent,
                             String accessToken, String accessTokenSecret,
                             RegistDeviceTokenContext context, RegistDeviceTokenListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * All eight values come from the context in a fixed order. utc_offset takes whatever
     * getDeviceUtcOffsetMills returns, with no conversion here.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        appendQueryParam("device_token", mContext.getDeviceToken(), buf);
        appendQueryParam("application", mContext.getSnsAppName(), buf);
        appendQueryParam("language", mContext.getDeviceLang(), buf);
        appendQueryParam("country", mContext.getDeviceCountry(), buf);
        appendQueryParam("timezone", mContext.getDeviceTimeZone(), buf);
        appendQueryParam("utc_offset", mContext.getDeviceUtcOffsetMills(), buf);
        appendQueryParam("client_name", mContext.getClientName(), buf);
        appendQueryParam("client_version", mContext.getClientVersion(), buf);

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/ext/api/1.0/mobile/notification";
        // The POST uses the same query-string builder as the GET requests in this package.
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", url, getQueryString());
        // status may be null. It is logged only when non-null, and either way it goes back to the
        // caller unchanged.
        if (status != null) {
            PmoLog.d(TAG, "status : " + status);
        }
        return status;
    }

    @Override
    public RegistDeviceTokenResult result() {
        // No fields are filled, because nothing from the reply is parsed.
        RegistDeviceTokenResult result = new RegistDeviceTokenResult();

        return result;
    }

    @Override
    protected void onResponse(RegistDeviceTokenContext context, WebRequestManager.ResponseStatus status,
                    RegistDeviceTokenResult result) {
        // With no listener, the response is dropped.
        if (mListener != null) {
            mListener.onRegistDeviceTokenResponse(context, status, result);
        }
    }
}
