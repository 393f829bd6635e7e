/*
 * Deletes cloud items from a shared album in batches of at most 50 IDs, each sent as a DELETE to
 * /ext/api/1.0/share/albums/{openalbum_id}/items. request() takes the next batch through
 * getNextDeleteids, sends it, and merges the deleted IDs from the reply into mResult via
 * parseResponse. It then calls itself until the batch is empty. mRequestedItemCount and mResult
 * persist on the instance and are never reset. result() returns mResult directly. onResponse falls
 * back to mResult when it is handed a null result.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共有アルバムからのcloudアイテム削除
 */

public class RemoveSsCollectionItemsRequest extends WebRequestTask<RemoveSsCollectionItemsContext, RemoveSsCollectionItemsListener, RemoveSsCollectionItemsResult> {

    private static final String TAG = "RemoveSsCollectionItemsRequest";

    /**
     * This counts the IDs already batched and serves as the start index of the next batch.
     */
    private int mRequestedItemCount = 0; // アクセスするたびに50件づつ
    private static final int REQUEST_DELETING_ITEM_COUNT = 50;
    /**
     * This stays null until the first batch is parsed, and becomes null again if a parse fails.
     */
    private RemoveSsCollectionItemsResult mResult = null; // アクセスするたびに結果を保存

    public RemoveSsCollectionItemsRequest(String serverUrl, String userAgent,
                                 String accessToken, String accessTokenSecret,
                                 RemoveSsCollectionItemsContext context, RemoveSsCollectionItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    private String getQueryString(List<String> ids) {
        StringBuffer buf = new StringBuffer();
        appendQueryParamList("item_ids", ids, buf);
        return buf.toString();
    }

    // 最初から数えて次のItemIds群を取り出す
    private List<String> getNextDeleteids(List<String> ids){
        // For example, with exactly 50 IDs and the counter at 0: bgnIdx is 0, endIdx is 49, and
        // all 50 are added, so the counter becomes 50. On the next call 50 is not greater than 50,
        // so an empty list is returned, which request() treats as done.
        List<String> nextIds = null;
        if (ids == null || ids.isEmpty()){
            nextIds = null;
        } else {
            nextIds = new ArrayList<String>();
            int allCount = ids.size();
            if (allCount > mRequestedItemCount){
                int bgnIdx = mRequestedItemCount;
                int endIdx = bgnIdx + REQUEST_DELETING_ITEM_COUNT - 1;
                if (allCount - 1 < endIdx){ endIdx = allCount - 1; }
                for (int cndx = bgnIdx ; cndx <= endIdx ; cndx++){
                    mRequestedItemCount++;
                    nextIds.add(ids.get(cndx));
                }
            }
        }
        return nextIds;
    }

    // 応答取得
    private boolean parseResponse(){
        // 手持ちの結果が無ければ新たに作成
        if (mResult == null){
            // mResult is created only once, and each later batch appends to the same mSucceededIds
            // list.
            mResult = new RemoveSsCollectionItemsResult();
            mResult.mSucceededIds = new ArrayList<String>();
        }
        // "deleted_item_ids" : 削除に成功したcloudアイテムのID　文字列配列
        try {
            JSONObject body = mHttpWebRequest.getBodyJson();
            // A missing "deleted_item_ids" key, or an empty array, is still a successful parse
            // that adds no IDs.
            if (body.has("deleted_item_ids")) {
                JSONArray deletedItemIds = body.getJSONArray("deleted_item_ids");
                if (deletedItemIds != null){
                    if (deletedItemIds.length() > 0) {
                        for (int ixl = 0; ixl < deletedItemIds.length(); ixl++) {
                            mResult.mSucceededIds.add(deletedItemIds.getString(ixl));
                        }
                    }
                }
            }
        } catch (JSONException jsonEx){
            PmoLog.e(TAG, jsonEx);
            // A JSONException discards the IDs from all earlier batches along with this one.
            mResult = null; // エラーのときはResult破棄
        }
        return (mResult != null);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        HttpWebRequest.HttpResponseStatus retStatus;

        // A null batch comes from a null or empty context list and yields UNKNOWN. An empty batch
        // means all IDs have been sent and yields SUCCEEDED.
        List<String> deleteIds = getNextDeleteids(mContext.getItemIds());
        if (deleteIds == null){
            retStatus = HttpWebRequest.HttpResponseStatus.UNKNOWN;
        } else if (deleteIds.size() == 0){
            retStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED; // 全deleteIdを処理済み
        } else {
            // The URL is built only when there is a batch to send. String.replace swaps the
            // literal {openalbum_id} placeholder for the context ID.
            String url = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/items";

            retStatus = mHttpWebRequest.sendRequest("DELETE",
                            url.replace("{openalbum_id}", mContext.getId()),
                            getQueryString(deleteIds));

            // Only SUCCEEDED moves on to parsing and recursion. Any other status stops the pass
            // and is returned, and mResult keeps the earlier batches' IDs.
            if (retStatus == HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
                if (!parseResponse()) {
                    // The parse failure has already set mResult to null, so a successful exchange
                    // is reported as SERVER_ERROR.
                    retStatus = HttpWebRequest.HttpResponseStatus.SERVER_ERROR;
                } else {
                    retStatus = request();
                }
            }
        }
        return retStatus;
    }

    @Override
    public RemoveSsCollectionItemsResult result() {
        return mResult;
    }

    @Override
    protected void onResponse(RemoveSsCollectionItemsContext context, WebRequestManager.ResponseStatus status,
                        RemoveSsCollectionItemsResult result) {
        if (mListener != null) {
            // resultがnullでも手持ちの結果があればそれを渡す
            if (result == null && mResult != null){
                result = mResult;
            }
            mListener.onRemoveSsCollectionItemsResponse(context, status, result);
        }
    }
}
