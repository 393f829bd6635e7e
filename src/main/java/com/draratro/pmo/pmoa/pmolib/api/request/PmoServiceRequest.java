/*
 * Fetches the user's service access state with a GET whose query carries the context's country and
 * language codes. result() reads the body into flat fields. The service name and description come
 * from the top level. Availability, the guide URL and the premium flag come from the nested
 * "service_availability" object and its "configuration" object. Every key is checked with has()
 * before it is read, so absent keys leave the result's defaults in place. onResponse() forwards to
 * the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.PmoServiceContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmoServiceListener;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoServiceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザのサービスアクセス権を取得する。
 */
public class PmoServiceRequest extends WebRequestTask<PmoServiceContext, PmoServiceListener, PmoServiceResult> {
    private static final String TAG = "PmoServiceRequest";

    /**
     * @param serverUrl サーバーのURL文字列。
     * @param context コンテキスト
     * @param listener リスナー
     */
    public PmoServiceRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                             PmoServiceContext context, PmoServiceListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String replacePath = mServerUrl + "/api/3.0/service";
        return mHttpWebRequest.sendRequest("GET", replacePath, getQueryString());
    }

    @Override
    public PmoServiceResult result() {
        PmoServiceResult result = new PmoServiceResult();
        // json解析
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            // Keys that are present but have a value of the wrong type make the get call throw
            // JSONException. That sends control to the catch and nulls the whole result.
            if (json.has("service_name")) {
                result.mServiceName = json.getString("service_name");
            }
            if (json.has("description")) {
                result.mDescription = json.getString("description");
            }
            if (json.has("service_availability")) {
                // A nested object is read only when its parent key exists. For example, a body
                // with "service_availability" but no "configuration" still fills mIsAvailable and
                // mGuideUrl, while mPremium keeps its default.
                JSONObject jsonSa = json.getJSONObject("service_availability");

                if (jsonSa.has("is_available")) {
                    result.mIsAvailable = jsonSa.getBoolean("is_available");
                }
                if (jsonSa.has("guide_url")) {
                    result.mGuideUrl = jsonSa.getString("guide_url");
                }
                if (jsonSa.has("configuration")) {
                    JSONObject jsonConfig = jsonSa.getJSONObject("configuration");
                    if (jsonConfig.has("premium")) {
                        result.mPremium = jsonConfig.getBoolean("premium");
                    }
                }
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // Null replaces the whole result, so fields read before the failure are dropped too.
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(PmoServiceContext context, WebRequestManager.ResponseStatus responseStatus, PmoServiceResult result) {
        if (mListener != null) {
            mListener.onPmoServiceResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer query = new StringBuffer();

        // 国コード
        appendQueryParam("country", mContext.getCountry(), query);
        // 言語コード
        appendQueryParam("language", mContext.getLangage(), query);
        // The country parameter is always appended before the language parameter. The result is an
        // empty string, not null, if neither adds anything.
        return query.toString();
    }
}
