/*
 * Fetches the application list with a GET that has no query parameters. The "apps" array of the
 * response body is read into the result through JsonHelper.toAppItemList. request() sends the GET,
 * and result() parses the body that mHttpWebRequest kept from that send, so the two run in that
 * order. onResponse() forwards the context, status and result to the listener when one is set. A
 * body without an "apps" array makes result() return null.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.PmoApplicationContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmoApplicationListener;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoApplicationResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PMOアプリケーション Web API。 アプリケーション情報を取得する。
 */
public class PmoApplicationRequest extends WebRequestTask<PmoApplicationContext, PmoApplicationListener, PmoApplicationResult> {
    private static final String TAG = "PmoApplicationRequest";

    /**
     * @param serverUrl サーバーURL文字列。
     * @param context コンテキスト
     * @param listener リスナー
     */
    public PmoApplicationRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                 PmoApplicationContext context, PmoApplicationListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/api/3.0/application";
        return mHttpWebRequest.sendRequest("GET", path, null);
    }

    @Override
    public PmoApplicationResult result() {
        PmoApplicationResult result = new PmoApplicationResult();
        // json解析
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            // getJSONArray throws if "apps" is missing or is not an array. The catch then turns
            // the result into null, so listeners must handle a null result.
            result.mAppList = JsonHelper.toAppItemList(json.getJSONArray("apps"));
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(PmoApplicationContext context, WebRequestManager.ResponseStatus responseStatus, PmoApplicationResult result) {
        if (mListener != null) {
            mListener.onPmoApplicationResponse(context, responseStatus, result);
        }
    }
}
