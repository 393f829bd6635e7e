/*
 * Fetches one page of the items in a shared album, plus total item, image and video counts.
 * request() sends a GET with index, limit and an optional order_by. It turns a 404 whose first
 * error detail is 404101 into success and records that in mNotFound. result() reads that flag:
 * when it is set, result() builds an empty result with zero counts instead of parsing the body;
 * otherwise it parses the JSON left by request(). Because mNotFound is instance state set only in
 * request(), result() must follow request() on the same instance.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShareShare共有アルバム個別写真取得リクエスト
 */
public class SsCollectionItemsRequest extends WebRequestTask<SsCollectionItemsContext, SsCollectionItemsListener, SsCollectionItemsResult> {

    private static final String TAG = "SsCollectionItemsRequest";

    /**
     * Set only by request() for the 404101 no-items case; result() checks it to skip body parsing
     * entirely.
     */
    private boolean mNotFound = false;

    public SsCollectionItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                    SsCollectionItemsContext context, SsCollectionItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        // URL組み立て
        String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/items";
        String queryString = getQueryString();
        requestUrl = requestUrl.replace("{openalbum_id}", mContext.getSsCollectionId());
        HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", requestUrl, queryString);

        // Example: a 404 whose first error detail is 404101 becomes SUCCEEDED and yields an empty
        // list. A 404 with any other code is returned as NOT_FOUND, and the else branch never sees
        // it, so it is not logged.
        if (status == HttpResponseStatus.NOT_FOUND) {
            // アイテムが無い場合は空の結果として成功扱い
            if (isEqualsFirstErrorDetail("404101")) {
                mNotFound = true;
                status = HttpResponseStatus.SUCCEEDED;
            }
        } else {
            if (HttpResponseStatus.SUCCEEDED != status) {
                WebRequestErrorDetail errorDetail = getErrorDetail();
                if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404113")) {
                    PmoLog.e(TAG, "404 [404112] : OpenAlbum not found - or token might be invalid.");
                }
            }
        }
        return status;
    }

    @Override
    public SsCollectionItemsResult result() {
        SsCollectionItemsResult result = new SsCollectionItemsResult();

        if (mNotFound) {
            // The empty case sets every field, so callers get zero totals and a non-null empty
            // list rather than unset values.
            result.mTotalItems = 0;
            result.mTotalImages = 0;
            result.mTotalVideos = 0;
            result.mItemList = new ArrayList<>();
        } else {
            JSONObject json;
            try {
                json = mHttpWebRequest.getBodyJson();

                // Each count and the item list is read only if its key is present, and a missing
                // key leaves that field at its SsCollectionItemsResult default. A present key of
                // the wrong type throws, and result() then returns null.
                if (json.has("total_item_count")) {
                    result.mTotalItems = json.getInt("total_item_count");
                }
                if (json.has("total_image_count")) {
                    result.mTotalImages = json.getInt("total_image_count");
                }
                if (json.has("total_video_count")) {
                    result.mTotalVideos = json.getInt("total_video_count");
                }

                if (json.has("items")) {
                    result.mItemList = JsonHelper.toLibraryItemList(json.getJSONArray("items"));
                }
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                return null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(SsCollectionItemsContext context, WebRequestManager.ResponseStatus status, SsCollectionItemsResult result) {
        if (mListener != null) {
            mListener.onSsCollectionItemsResponse(context, status, result);
        }
    }

    // リクエストパラメータ設定
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();

        // index
        appendQueryParam("index", mContext.getIndex(), sb);

        // limit
        appendQueryParam("limit", mContext.getLimit(), sb);

        // order_by
        if (!TextUtils.isEmpty(mContext.getOrderBy())) {
            appendQueryParam("order_by", mContext.getOrderBy(), sb);
        }

        return sb.toString();
    }

}
