/*
 * Removes shared users from an album with a single DELETE to
 * /api/3.0/albums/{album_id}/recipients, sending the context's recipients as a "recipients" list
 * parameter. No batching is done, so every recipient goes in one request. result() reads
 * "deleted_recipients" from the response body into a new list, and onResponse passes that result
 * to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アルバムの共有ユーザ削除
 */
public class RemoveAlbumRecipientsRequest extends WebRequestTask<RemoveAlbumRecipientsContext, RemoveAlbumRecipientsListener, RemoveAlbumRecipientsResult> {

    private static final String TAG = "RemoveAlbumRecipientsRequest";

    public RemoveAlbumRecipientsRequest(String serverUrl, String userAgent,
                                 String accessToken, String accessTokenSecret,
                                 RemoveAlbumRecipientsContext context, RemoveAlbumRecipientsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    private String getQueryString() {
        StringBuffer buf = new StringBuffer();
        appendQueryParamList("recipients", mContext.getRecipients(), buf);
        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/albums/{album_id}/recipients";

        // String.replace swaps the literal {album_id} placeholder for the context's album ID
        // before sending.
        return mHttpWebRequest.sendRequest("DELETE",
                        url.replace("{album_id}", mContext.getId()),
                        getQueryString());
    }

    @Override
    public RemoveAlbumRecipientsResult result() {
        RemoveAlbumRecipientsResult result = new RemoveAlbumRecipientsResult();
        // The list is created up front, so a body without "deleted_recipients", or with an empty
        // array, gives a result with an empty list rather than null.
        result.mSucceededRecipients = new ArrayList<String>();

        // "deleted_recipients" : 削除に成功したuser_id　string配列
        try {
            // This reads the body of the DELETE sent by request(), so result() belongs after that
            // call.
            JSONObject body = mHttpWebRequest.getBodyJson();
            if (body.has("deleted_recipients")) {
                JSONArray deletedRecipients = body.getJSONArray("deleted_recipients");
                if (deletedRecipients != null && deletedRecipients.length() > 0) {
                    for (int ixl = 0 ; ixl < deletedRecipients.length() ; ixl++) {
                        result.mSucceededRecipients.add(deletedRecipients.getString(ixl));
                    }
                }
            }
        } catch (JSONException jsonEx){
            PmoLog.e(TAG, jsonEx);
            // On any JSONException, the IDs added so far are dropped and null is returned.
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(RemoveAlbumRecipientsContext context, WebRequestManager.ResponseStatus status,
                    RemoveAlbumRecipientsResult result) {
        // With no listener, the response is dropped.
        if (mListener != null) {
            mListener.onRemoveAlbumRecipientsResponse(context, status, result);
        }
    }
}
