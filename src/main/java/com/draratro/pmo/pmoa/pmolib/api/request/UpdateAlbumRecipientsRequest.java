/*
 * Replaces the recipient list of one album with a PUT to that album's recipients endpoint, then
 * turns the JSON reply into lists of added and deleted recipients. request() and result() share
 * mHttpWebRequest: result() reads the body that request() fetched, so it only makes sense after
 * request() has run. onResponse then passes the context, status and parsed result on to the
 * listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAlbumRecipientsRequest extends WebRequestTask<UpdateAlbumRecipientsContext,
                                                                 UpdateAlbumRecipientsListener,
                                                                 UpdateAlbumRecipientsResult> {

    private static final String TAG = "UpdateAlbumRecipientsRequest";

    public UpdateAlbumRecipientsRequest(
            String serverUrl, String userAgent,
            String accessToken, String accessTokenSecret,
            UpdateAlbumRecipientsContext context,
            UpdateAlbumRecipientsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * When the list is empty, the key is still sent with no value as "recipients=", so the body
     * never goes out empty. Otherwise appendQueryParamList writes every entry under the recipients
     * key, using whatever format that helper uses for lists.
     */
    private String getQueryString() {
        String queryString;
        if (mContext.getRecipients().isEmpty()) {
            queryString = "recipients=";
        } else {
            StringBuffer sb = new StringBuffer();
            appendQueryParamList("recipients", mContext.getRecipients(), sb);
            queryString = sb.toString();
        }
        return queryString;
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/recipients";
        // String.replace is a literal text swap, so the context id is put into the path exactly as
        // given, with no escaping.
        requestUrl = requestUrl.replace("{album_id}", mContext.getId());
        return mHttpWebRequest.sendRequest("PUT", requestUrl, getQueryString());
    }

    @Override
    public UpdateAlbumRecipientsResult result() {
        // Both lists start empty, so a reply that lacks either key still gives an empty list
        // rather than null.
        UpdateAlbumRecipientsResult result = new UpdateAlbumRecipientsResult();
        result.mDeletedRecipients = new ArrayList<String>();
        result.mAddedRecipients = new ArrayList<String>();
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            // Each key is optional and read on its own, so a reply holding only added_recipients
            // leaves the deleted list empty.
            if (json.has("added_recipients")) {
                JSONArray addedRecipients = json.getJSONArray("added_recipients");
                if (addedRecipients != null) {
                    if (addedRecipients.length() > 0) {
                        for (int i = 0; i < addedRecipients.length(); i ++) {
                            // Entries are copied in array order, so each list keeps the server's
                            // order.
                            result.mAddedRecipients.add(addedRecipients.getString(i));
                        }
                    }
                }
            }
            if (json.has("deleted_recipients")) {
                JSONArray deletedRecipients = json.getJSONArray("deleted_recipients");
                if (deletedRecipients != null) {
                    if (deletedRecipients.length() > 0) {
                        for (int i = 0; i < deletedRecipients.length(); i++) {
                            result.mDeletedRecipients.add(deletedRecipients.getString(i));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // Any JSONException throws the whole result away, including entries already copied,
            // and null is what tells the caller that parsing failed.
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(UpdateAlbumRecipientsContext context,
            WebRequestManager.ResponseStatus status,
            UpdateAlbumRecipientsResult result) {
        // The listener is optional; without one the response is dropped quietly.
        if (mListener != null) {
            mListener.onUpdateAlbumRecipientsResponse(context, status, result);
        }
    }

}
