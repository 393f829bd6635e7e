/*
 * Sends a POST that adds the current user as a participant of the shared album whose id comes from
 * the context, with the context's getLat() value sent as the "token" query parameter. request()
 * builds the path and sends it, and it keeps the returned status. result() then reads the body
 * that mHttpWebRequest stored from that send, so it depends on request() having run first on the
 * same instance. onResponse() passes the context, status and result to the listener when one is
 * set. On a non-success status, request() only logs for one error-detail code and returns the
 * status unchanged.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.JoinSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.JoinSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.JoinSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共有アルバムに参加者として参加する。
 */
public class JoinSsCollectionRequest extends WebRequestTask<JoinSsCollectionContext, JoinSsCollectionListener, JoinSsCollectionResult> {
    private static final String TAG = "JoinSsCollectionRequest";

    public JoinSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                   JoinSsCollectionContext context, JoinSsCollectionListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/participants";
        // String.replace swaps the placeholder literally and inserts the album id as given, with
        // no encoding. A null id from the context would make replace throw.
        String replaceWith = path.replace("{openalbum_id}", mContext.getSsCollectionId());

        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", replaceWith, getQueryString());
        // 成功以外のときエラー詳細を確認する
        if (!HttpWebRequest.HttpResponseStatus.SUCCEEDED.equals(status)) {
            // OpenAlbumが見つからないか、トークンが無効な場合
            if (isEqualsFirstErrorDetailFromDetail(getErrorDetail(), "404113")) {
                // This is logging only. The non-success status still reaches the caller unchanged,
                // so the failure is reported through the status and not through any flag.
                PmoLog.e(TAG, "404 [404112] : OpenAlbum not found - or token might be invalid.");
            }
        }
        return status;
    }

    @Override
    public JoinSsCollectionResult result() {
        JoinSsCollectionResult result = new JoinSsCollectionResult();
        // The list is created before parsing, so a successful result always carries a non-null
        // list. Any failure replaces the whole result with null instead of leaving an empty list.
        result.mAddedParticipants = new ArrayList<String>();
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            if (json == null) {
                throw new JSONException("json is null.");
            }

            if (!json.has("added_participants")) {
                throw new JSONException("json not have added_participants.");
            }
            // The field is read as a single string, not as an array, so the list gets at most one
            // entry. An empty string counts as a parse failure.
            String addedId = json.getString("added_participants");
            if (TextUtils.isEmpty(addedId)) {
                throw new JSONException("addedId is invalid.");
            }
            result.mAddedParticipants.add(addedId);

        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // A missing body, a missing key and an empty value all end here. In each case the
            // listener gets a null result.
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(JoinSsCollectionContext context, WebRequestManager.ResponseStatus responseStatus, JoinSsCollectionResult result) {
        if (mListener != null) {
            mListener.onJoinSsCollectionResponse(context, responseStatus, result);
        }
    }

    /**
     * Only the token parameter is added. If appendQueryParam adds nothing, the query comes back as
     * an empty string, not null.
     */
    private String getQueryString() {
        StringBuffer query = new StringBuffer();

        appendQueryParam("token", mContext.getLat(), query);

        return query.toString();
    }
}
