/*
 * Updates an album's name and description with a PUT to the album's URL, built from the context
 * id. The reply body is never read. result() hands back an empty result object, and onResponse
 * forwards it with the status to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

public class UpdateAlbumRequest extends WebRequestTask<UpdateAlbumContext,
                                                       UpdateAlbumListener,
                                                       UpdateAlbumResult> {

    private static final String TAG = "UpdateAlbumRequest";

    public UpdateAlbumRequest(String serverUrl, String userAgent,
            String accessToken, String accessTokenSecret,
            UpdateAlbumContext context,
            UpdateAlbumListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * album_name goes through appendQueryParam, while description uses the accept-empty variant.
     * The two fields can therefore differ in whether an empty value is written, and any filtering
     * of empty or null values happens inside those helpers.
     */
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();
        appendQueryParam("album_name", mContext.getTitle(), sb);
        appendQueryParamAcceptEmptyString("description", mContext.getDescription(), sb);
        return sb.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}";
        // The {album_id} placeholder is replaced literally with the context id, with no escaping.
        requestUrl = requestUrl.replace("{album_id}", mContext.getId());
        return mHttpWebRequest.sendRequest("PUT", requestUrl, getQueryString());
    }

    @Override
    public UpdateAlbumResult result() {
        // 特に何もなし
        return new UpdateAlbumResult();
    }

    @Override
    protected void onResponse(UpdateAlbumContext context,
            WebRequestManager.ResponseStatus status,
            UpdateAlbumResult result) {
        // With no listener set, the response and its status are dropped.
        if (mListener != null) {
            mListener.onUpdateAlbumResponse(context, status, result);
        }
    }

}
