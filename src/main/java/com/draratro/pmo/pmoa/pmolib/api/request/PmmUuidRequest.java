/*
 * Looks up relation information for a PMM GUID with a GET that carries no query string. request()
 * puts the context's GUID into the path. result() returns an empty PmmUuidResult without reading
 * the body. onResponse() notifies the listener when one is set, so the outcome reaches it only
 * through the response status.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.PmmUuidContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmmUuidListener;
import com.draratro.pmo.pmoa.pmolib.api.result.PmmUuidResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * PMM UUID の関連情報を取得する。
 */
public class PmmUuidRequest extends WebRequestTask<PmmUuidContext, PmmUuidListener, PmmUuidResult> {
    private static final String TAG = PmmUuidRequest.class.getSimpleName();

    /**
     * @param serverUrl サーバーのURL
     * @param context コンテキスト
     * @param listener リスナー
     */
    public PmmUuidRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                          PmmUuidContext context, PmmUuidListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/ext/api/1.0/pmm/relation/{uuid}";
        // The GUID replaces the placeholder literally, with no encoding. A null GUID would make
        // replace throw.
        String replacePath = path.replace("{uuid}", mContext.getPmmGuid());
        return mHttpWebRequest.sendRequest("GET", replacePath, null);
    }

    @Override
    public PmmUuidResult result() {
        // The body is not parsed, so this result is always non-null and empty.
        PmmUuidResult result = new PmmUuidResult();
        return result;
    }

    @Override
    protected void onResponse(PmmUuidContext context, WebRequestManager.ResponseStatus responseStatus, PmmUuidResult result) {
        if (mListener != null) {
            mListener.onResponsePmmUuid(mContext, responseStatus, result);
        }
    }
}
