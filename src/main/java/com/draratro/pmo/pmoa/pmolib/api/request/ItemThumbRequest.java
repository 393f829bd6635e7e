/*
 * Fetches an item's picture at a given size into memory. request() fills the item id and size into
 * the picture URL, adds an exif query parameter taken from the context, and returns the HTTP
 * status as it is. result() later reads the body bytes held by the HTTP request object, and
 * onResponse hands that result to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class ItemThumbRequest extends WebRequestTask<ItemThumbContext, ItemThumbListener, ItemThumbResult> {

    private static final String TAG = "ItemThumbRequest";

    public ItemThumbRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, ItemThumbContext context, ItemThumbListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    private String getQueryString() {
        // exif is the only query parameter this request builds.
        StringBuffer sb = new StringBuffer();
        appendQueryParam("exif", mContext.getExif(), sb);
        return sb.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        StringBuffer sb = new StringBuffer();
        sb.append(mServerUrl).append("/api/3.0/items/{item_id}/picture/{size}");
        String url = sb.toString();
        url = url.replace("{item_id}", mContext.getId());
        // For id "42" the path becomes .../items/42/picture/ followed by the context's size. Both
        // values must be non-null, or String.replace throws NullPointerException.
        url = url.replace("{size}", mContext.getSize());

        String queryString = getQueryString();
        return mHttpWebRequest.sendRequest("GET", url, queryString);
    }

    @Override
    public ItemThumbResult result() {
        ItemThumbResult result = new ItemThumbResult();

        byte[] body = mHttpWebRequest.getBodyBytes();
        result.mBinary = body;

        // Returns null rather than an empty result when no body bytes are available, so the
        // listener can receive a null result.
        if(result.mBinary == null){
            PmoLog.e(TAG, "result.mBinary == null");
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(ItemThumbContext context, WebRequestManager.ResponseStatus responseStatus, ItemThumbResult result) {
        if (mListener != null) {
            mListener.onItemThumbResponse(context, responseStatus, result);
        }
    }
}
