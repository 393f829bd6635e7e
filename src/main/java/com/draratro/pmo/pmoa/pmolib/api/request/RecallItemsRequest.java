/*
 * Builds a GET request to /api/3.0/recall from the context's date, country, language and best-item
 * count, and can narrow it with a partial-response key list. It then turns the JSON reply into a
 * RecallItemsResult holding the recall type, its description and the item list. request() sends
 * the query, and result() reads the body that mHttpWebRequest holds from that send. onResponse
 * passes the context, status and result to the listener when there is one. When mNotFound is true,
 * result() builds an empty result without reading the body.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.RecallItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RecallItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestPartialResponseHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  リコールアイテム取得
 */
public class RecallItemsRequest extends WebRequestTask<RecallItemsContext, RecallItemsListener, RecallItemsResult> {

    private static final String TAG = "RecallItemsRequest";
    // trueのときは空のResultを返す
    private boolean mNotFound = false;

    public RecallItemsRequest(String serverUrl, String userAgent,
                       String accessToken, String accessTokenSecret,
                       RecallItemsContext context, RecallItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * The parameters appear in the query in the order they are appended here.
     */
    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        appendQueryParam("key_date", mContext.getDate(), buf);
        appendQueryParam("country", mContext.getCountry(), buf);
        appendQueryParam("language", mContext.getLanguage(), buf);
        appendQueryParam("best_item_count", mContext.getBestItemCount(), buf);

        // Only a non-null, non-empty ID array reaches the helper. If the helper returns null or an
        // empty list, the error is only logged, and the request still goes out without the
        // partial-response parameter.
        int[] partialIdList = mContext.getPartialIdList();
        if (partialIdList != null && partialIdList.length > 0) {
            // partial response用apikeyリストとして値を取得
            List<String> valueList = WebRequestPartialResponseHelper
                    .getParamValueForPartialResponse(partialIdList);
            if (valueList == null || valueList.isEmpty()) {
                PmoLog.e(TAG, "valueList is invalid.");
            } else {
                // partial response用apikeyとしてパラメータを付加
                appendQueryParamList(WebRequestPartialResponseHelper
                        .getApiKeyNameForPartialResponse(), valueList, buf);
            }
        }

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        // mServerUrl is joined straight to the path, so it is expected to have no trailing slash.
        String url = mServerUrl + "/api/3.0/recall";
        return mHttpWebRequest.sendRequest("GET", url, getQueryString());
    }

    @Override
    public RecallItemsResult result() {
        RecallItemsResult result = new RecallItemsResult();

        // An empty result gets type 0, an empty description and an empty list rather than null, so
        // a listener can iterate mItemList without a null check.
        if (mNotFound) {
            // 空のResultを返す
            result.mType = 0;
            result.mDescription = "";
            result.mItemList = new ArrayList<>();
        } else {
            try {
                // getBodyJson reads the body of the last sendRequest, so this is only meaningful
                // after request() has run.
                JSONObject body = mHttpWebRequest.getBodyJson();
                // "recall_type" : リコールタイプ　int
                if (body.has("recall_type")) {
                    // recall_type and recall_type_description are optional. When they are absent,
                    // the fields keep whatever the RecallItemsResult constructor set.
                    result.mType = body.getInt("recall_type");
                }
                // "recall_type_description" : タイプに対するタイトル　string
                if (body.has("recall_type_description")) {
                    result.mDescription = body.getString("recall_type_description");
                }
                // "items" : アイテムリスト　itemInformation
                JSONArray jsonList = body.getJSONArray("items");
                // "items" is required: getJSONArray above throws JSONException if the key is
                // missing or is not an array, and that lands in the catch.
                result.mItemList = JsonHelper.toLibraryItemList(jsonList);

            } catch (JSONException jsonEx) {
                PmoLog.e(TAG, jsonEx);
                // Any parse failure yields null rather than a half-filled result, even if the type
                // and description were already read.
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(RecallItemsContext context, WebRequestManager.ResponseStatus status, RecallItemsResult result) {
        // With no listener, the response is dropped without any call.
        if (mListener != null) {
            mListener.onRecallItemsResponse(context, status, result);
        }
    }
}
