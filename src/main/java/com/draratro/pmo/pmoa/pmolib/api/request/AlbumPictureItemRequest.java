/*
 * Fetches one picture item for an album. request() sends a GET to the album's picture_item
 * endpoint and may ask for a partial response. result() then parses the whole JSON body as a
 * single LibraryItem. The two methods share no fields of their own; result() only reads the body
 * that mHttpWebRequest holds after request(). A missing body or a JSONException gives a null
 * result, and onResponse passes it to the listener with the status.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumPictureItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestPartialResponseHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPictureItemRequest extends WebRequestTask<AlbumPictureItemContext, AlbumPictureItemListener, AlbumPictureItemResult> {

    private static final String TAG = "AlbumPictureItemRequest";

    public AlbumPictureItemRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AlbumPictureItemContext context, AlbumPictureItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/items/picture_item";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl.replace("{album_id}", mContext.getId()), getQueryString());

        return status;
    }

    @Override
    public AlbumPictureItemResult result() {

        // Filled only on a successful parse; both failure paths below replace it with null.
        AlbumPictureItemResult result = new AlbumPictureItemResult();

        try {
            // Get and analyze JSON
            JSONObject json = mHttpWebRequest.getBodyJson();

            // getBodyJson can yield null here, which is checked before parsing. A null body is
            // logged and returns null, just as a parse error does.
            if (json == null) {
                PmoLog.e(TAG, "result() : json is null.");
                result = null;

            } else {
                // Analyze JSON
                result.mItem = JsonHelper.toLibraryItem(json, new LibraryItem());
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(AlbumPictureItemContext context, WebRequestManager.ResponseStatus status, AlbumPictureItemResult result) {
        if (mListener != null) {
            mListener.onAlbumPictureItemResponse(context, status, result);
        }
    }

    /**
     * Adds the partial-response parameter only when the context has at least one partial id and
     * the helper maps the ids to a non-empty value list. For example, a null or empty id array
     * gives an empty query string.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        int[] partialIds = mContext.getPartialIdList();
        if (partialIds != null && partialIds.length > 0) {
            List<String> values = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIds);
            if (values != null && !values.isEmpty()) {
                // The parameter name comes from the helper, and the values are appended as a list
                // under that name.
                appendQueryParamList(WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse(), values, buf);
            }
        }

        return buf.toString();
    }

}
