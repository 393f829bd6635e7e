/*
 * Lists the participants of a shared album together with a total participant count. request()
 * sends a GET for the album's participants with an optional token. On failure it logs one of two
 * known error codes and returns the status unchanged. result() parses the JSON body left by
 * request(), and a missing body or a missing participants array is a failure that yields null.
 * Each array element becomes an SsParticipantItem via JsonHelper. onResponse forwards the context,
 * status and result to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionJoinedListContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionJoinedListListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionJoinedListResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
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
 * 共有アルバム参加者一覧取得リクエスト
 */
public class SsCollectionJoinedListRequest extends WebRequestTask<SsCollectionJoinedListContext, SsCollectionJoinedListListener, SsCollectionJoinedListResult> {

    private static final String TAG = "SsCollectionJoinedListRequest";

    public SsCollectionJoinedListRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                         SsCollectionJoinedListContext context, SsCollectionJoinedListListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        // URL組み立て
        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/participants";
        String queryString = getQueryString();
        requestUrl = requestUrl.replace("{openalbum_id}", mContext.getSsCollectionId());
        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);

        // The error-detail checks only choose a log message; in every case the returned status is
        // the one from sendRequest.
        if (HttpResponseStatus.SUCCEEDED != status) {
            // エラーコードのログを吐く
            WebRequestErrorDetail errorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404100")) {
                // 404 [404100] : Participant not found
                PmoLog.e(TAG, "404 [404100] : Participant not found");
            } else if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404113")) {
                PmoLog.e(TAG, "404 [404112] : OpenAlbum not found - or token might be invalid.");
            }
        }
        return status;
    }

    @Override
    public SsCollectionJoinedListResult result() {
        SsCollectionJoinedListResult result = new SsCollectionJoinedListResult();

        JSONObject json;
        try {
            json = mHttpWebRequest.getBodyJson();
            // Throwing JSONException for a null body sends it to the same catch as malformed JSON,
            // so every structural failure ends in the single return null below.
            if (json == null) {
                throw new JSONException("json is null.");
            }

            // total_participant_count is optional and keeps its default when absent. participants
            // is required: without it the whole result is discarded, even if the count was already
            // read.
            if (json.has("total_participant_count")) {
                result.mTotalParticipantCount = json.getInt("total_participant_count");
            }

            if (!json.has("participants")) {
                throw new JSONException("not have participants.");
            }

            JSONArray jsonParticipants = json.getJSONArray("participants");

            if (jsonParticipants == null) {
                throw new JSONException("jsonParticipants is null.");
            }

            int len = jsonParticipants.length();
            // The list is created before the loop, so an empty participants array gives an empty,
            // non-null list alongside whatever count was sent.
            result.mParticipantItem = new ArrayList<SsParticipantItem>();
            for (int i = 0; i < len; i++) {
                JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);
                // If getJSONObject returns null for an element, the element is logged and skipped,
                // so the list can be shorter than the array. A JSONException from any element
                // still discards the whole result.
                if (jsonParticipant == null) {
                    // ログだけ吐いて処理を継続
                    PmoLog.e(TAG, "jsonParticipant is null. at i = " + i);
                    continue;
                }
                result.mParticipantItem.add(JsonHelper.toSsParticipantItem(jsonParticipant, new SsParticipantItem()));
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            return null;
        }

        return result;
    }

    @Override
    protected void onResponse(SsCollectionJoinedListContext context, WebRequestManager.ResponseStatus status, SsCollectionJoinedListResult result) {
        if (mListener != null) {
            mListener.onSsCollectionJoinedListResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // token
        if (!TextUtils.isEmpty(mContext.getLat())) {
            appendQueryParam("token", mContext.getLat(), sb);
        }

        return sb.toString();
    }
}
