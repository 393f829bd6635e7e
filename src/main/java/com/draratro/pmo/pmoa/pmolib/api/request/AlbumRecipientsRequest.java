/*
 * Lists the recipients of one album. request() sends a GET to the album's recipients endpoint with
 * index and limit from the context. result() reads a total and a recipient list from the JSON
 * body. mNotFound links the two calls, so result() must follow request(). If the server reports
 * the album missing with the matching error detail, the status becomes SUCCEEDED and result()
 * returns zero recipients with an empty list. onResponse hands context, status and result to the
 * listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumRecipientsRequest extends WebRequestTask<AlbumRecipientsContext, AlbumRecipientsListener, AlbumRecipientsResult> {

    private static final String TAG = "AlbumRecipientsRequest";

    /**
     * Written by request() and read by result(). When true, the body is never parsed.
     */
    private boolean mNotFound = false;

    public AlbumRecipientsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
            AlbumRecipientsContext context, AlbumRecipientsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * Sends only paging values: index, then limit. No ordering parameter is added here.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        appendQueryParam("index", mContext.getIndex(), buf);
        appendQueryParam("limit", mContext.getLimit(), buf);

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/recipients";

        // Request
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl.replace("{album_id}", mContext.getId()), getQueryString());

        // Treat a missing album as an empty result
        if ((status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) && (isEqualsFirstErrorDetail("404100"))) {
            // Only a NOT_FOUND whose first error detail equals "404100" is turned into success.
            // Every other status is passed back as received.
            mNotFound = true;
            status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
        }

        return status;
    }

    @Override
    public AlbumRecipientsResult result() {

        AlbumRecipientsResult result = new AlbumRecipientsResult();

        if (mNotFound) {
            // Empty result if the album was not found
            result.mTotalRecipients = 0;
            // Both fields are set explicitly, so an empty result has a non-null list.
            result.mRecipients = new ArrayList<>();

        } else {

            try {
                // Get and analyze JSON
                JSONObject json = mHttpWebRequest.getBodyJson();

                // Get JSON values
                if (json.has("total_recipient_count")) {
                    // If the total is absent, the field keeps its default from
                    // AlbumRecipientsResult.
                    result.mTotalRecipients = json.getInt("total_recipient_count");
                }

                if (json.has("recipients")) {
                    // Unlike the item list in AlbumItemsRequest, "recipients" is optional. A
                    // missing key leaves mRecipients at its default, and only a value that is not
                    // an array throws.
                    result.mRecipients = JsonHelper.toRecipientItemList(json.getJSONArray("recipients"));
                }

            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                // Any JSONException discards the whole result, including a total that was already
                // read.
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(AlbumRecipientsContext context, WebRequestManager.ResponseStatus status, AlbumRecipientsResult result) {
        if (mListener != null) {
            mListener.onAlbumRecipientsResponse(context, status, result);
        }
    }
}
