/*
 * Lists the items of one album. request() sends a GET to the album's items endpoint, with paging
 * and ordering values from the context as the query. result() turns the JSON body into an
 * AlbumItemsResult holding three totals and an item list. The two methods share mNotFound:
 * request() sets it, and result() reads it, so result() must run after request(). When the album
 * is reported missing, the status is rewritten to SUCCEEDED and result() builds an empty result
 * instead of reading the body.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItemsRequest extends WebRequestTask<AlbumItemsContext, AlbumItemsListener, AlbumItemsResult> {

    private static final String TAG = "AlbumItemsRequest";

    /**
     * Set only by request(). While true, result() ignores the response body and returns zero
     * counts with an empty list.
     */
    private boolean mNotFound = false;

    public AlbumItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AlbumItemsContext context, AlbumItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * Appends index, limit and order_by into one buffer in that order, using the inherited
     * appendQueryParam.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        appendQueryParam("index", mContext.getIndex(), buf);
        appendQueryParam("limit", mContext.getLimit(), buf);
        appendQueryParam("order_by", mContext.getOrderBy(), buf);

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/items";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl.replace("{album_id}", mContext.getId()), getQueryString());

        // Treat a missing album as an empty result
        if ((status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) && (isEqualsFirstErrorDetail("404101"))) {
            // Only a NOT_FOUND whose first error detail equals "404101" is rewritten. Any other
            // NOT_FOUND, or any other status, is returned unchanged.
            mNotFound = true;
            status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
        }

        return status;
    }

    @Override
    public AlbumItemsResult result() {

        AlbumItemsResult result = new AlbumItemsResult();

        if (mNotFound) {
            // Empty result if the album was not found
            result.mTotalItems = 0;
            result.mTotalImages = 0;
            result.mTotalVideos = 0;
            result.mItemList = new ArrayList<>();

        } else {

            try {
                // Get and analyze JSON
                JSONObject json = mHttpWebRequest.getBodyJson();

                // Get JSON values
                if (json.has("total_item_count")) {
                    // A total absent from the JSON keeps whatever default AlbumItemsResult gives
                    // it.
                    result.mTotalItems = json.getInt("total_item_count");
                }

                if (json.has("total_image_count")) {
                    result.mTotalImages = json.getInt("total_image_count");
                }

                if (json.has("total_video_count")) {
                    result.mTotalVideos = json.getInt("total_video_count");
                }

                // "items" is required. Unlike the totals, it is read without a has() check, so a
                // missing key makes getJSONArray throw JSONException.
                result.mItemList = JsonHelper.toLibraryItemList(json.getJSONArray("items"));

            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                // The partly filled result is dropped, so a parse failure yields null rather than
                // counts without a list.
                result = null;

            }
        }
        return result;
    }

    @Override
    protected void onResponse(AlbumItemsContext context, WebRequestManager.ResponseStatus status, AlbumItemsResult result) {
        // The listener is optional; with none set, the response is dropped here.
        if (mListener != null) {
            mListener.onAlbumItemsResponse(context, status, result);
        }
    }
}
