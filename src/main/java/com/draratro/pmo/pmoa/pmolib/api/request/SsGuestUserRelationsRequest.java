/*
 * Looks up relation records for a set of user ids within a shared album. request() sends a GET to
 * a fixed path, with the ids as a list parameter and the album id as a query parameter, and logs
 * the status at debug level. result() parses the JSON body from that request into
 * SsUserRelationItem objects, one per element of the user_ids array. Unlike the participant list,
 * a body without user_ids still succeeds with an empty list; only a missing body or a parse error
 * yields null.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.SsGuestUserRelationsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsGuestUserRelationsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsGuestUserRelationsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲストユーザ関係情報取得API
 */
public class SsGuestUserRelationsRequest extends WebRequestTask<SsGuestUserRelationsContext, SsGuestUserRelationsListener, SsGuestUserRelationsResult> {

    private static final String TAG = "SsGuestUserRelationsRequest";

    public SsGuestUserRelationsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                       SsGuestUserRelationsContext context, SsGuestUserRelationsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/ext/api/1.0/share/user/guestuser_relations";
        String queryString = getQueryString();

        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);
        // The null check only guards the debug log; a null status is still returned to the caller.
        if (status != null) {
            PmoLog.d(TAG, "status : " + status);
        }
        return status;
    }

    @Override
    public SsGuestUserRelationsResult result() {
        SsGuestUserRelationsResult result = new SsGuestUserRelationsResult();
        // The list is created up front, so every non-null result carries a list, which is empty
        // when user_ids is absent or empty.
        result.mSsUserRelationsItems = new ArrayList<SsUserRelationItem>();

        JSONObject json;
        try {
            json = mHttpWebRequest.getBodyJson();
            // A null body is turned into a JSONException so that it reaches the catch below and
            // result() returns null.
            if (json == null) {
                throw new JSONException("json is null.");
            }

            // The response key has the same name as the request parameter, but each element is
            // read as an object, not as a plain id.
            if (json.has("user_ids")) {
                JSONArray jsonUserIds = json.getJSONArray("user_ids");

                if (jsonUserIds == null) {
                    throw new JSONException("jsonUserIds is null.");
                }

                int len = jsonUserIds.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonUser = jsonUserIds.getJSONObject(i);
                    // Elements for which getJSONObject yields null are logged and skipped. A
                    // JSONException on any element discards the whole result, including items
                    // already added.
                    if (jsonUser == null) {
                        // ログだけ吐いて処理を継続
                        PmoLog.e(TAG, "jsonUser is null. at i = " + i);
                        continue;
                    }
                    result.mSsUserRelationsItems.add(JsonHelper.toSsUserRelationItem(jsonUser, new SsUserRelationItem()));
                }
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            return null;
        }

        return result;
    }

    @Override
    protected void onResponse(SsGuestUserRelationsContext context, WebRequestManager.ResponseStatus status, SsGuestUserRelationsResult result) {
        if (mListener != null) {
            mListener.onSsGuestUserRelationsResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // user_ids
        appendQueryParamList("user_ids", mContext.getUserIds(), sb);

        // openalbum_id
        appendQueryParam("openalbum_id", mContext.getSsCollectionId(), sb);

        return sb.toString();
    }
}
