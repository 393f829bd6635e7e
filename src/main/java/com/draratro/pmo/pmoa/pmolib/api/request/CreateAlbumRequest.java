/*
 * Creates an album. request() POSTs to the albums endpoint with the title, description and item
 * ids from the context as parameters. result() reads album_id from the JSON body into mNewId. A
 * JSONException is logged and gives a null result. onResponse forwards context, status and result
 * to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.CreateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlbumRequest extends WebRequestTask<CreateAlbumContext, CreateAlbumListener, CreateAlbumResult> {

    private static final String TAG = "CreateAlbumRequest";

    public CreateAlbumRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            CreateAlbumContext context, CreateAlbumListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * The context title is sent as album_name. Item ids go through appendQueryParamList because
     * they form a list rather than a single value.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        appendQueryParam("album_name", mContext.getTitle(), buf);
        appendQueryParam("description", mContext.getDescription(), buf);
        appendQueryParamList("item_ids", mContext.getItemIds(), buf);

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        String requestUrl = mServerUrl + "/api/3.0/albums";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", requestUrl, getQueryString());

        // The status is returned unchanged; no error detail is mapped to another status here.
        return status;
    }

    @Override
    public CreateAlbumResult result() {

        CreateAlbumResult result = new CreateAlbumResult();

        try {
            // Get and analyze JSON
            JSONObject json = mHttpWebRequest.getBodyJson();
            // If album_id is absent, the result is still non-null but mNewId stays at its default.
            // So callers cannot treat a non-null result as proof that an id came back.
            if (json.has("album_id")) {
                result.mNewId = json.getString("album_id");
            }

        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(CreateAlbumContext context, WebRequestManager.ResponseStatus status, CreateAlbumResult result) {
        if (mListener != null) {
            mListener.onCreateAlbumResponse(context, status, result);
        }
    }
}
