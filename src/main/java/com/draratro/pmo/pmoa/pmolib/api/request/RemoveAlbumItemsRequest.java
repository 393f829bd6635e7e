/*
 * Deletes a list of items from an album in batches of at most 50 IDs, each sent as a DELETE to
 * /api/3.0/albums/{album_id}/items. request() takes the next batch from getNextDeleteids, which
 * advances mRequestedItemcount. It sends the batch, merges the reply's deleted IDs into the shared
 * mResult through parseResponse, and then calls itself again until a batch comes back empty.
 * result() returns mResult, which is either the IDs gathered over all successful batches or null.
 * The counter and mResult are never reset, so a second request() on the same instance resumes
 * where the first one stopped.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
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
 * アルバムからアイテム削除（複数）
 */
public class RemoveAlbumItemsRequest extends WebRequestTask<RemoveAlbumItemsContext, RemoveAlbumItemsListener, RemoveAlbumItemsResult> {

    private static final String TAG = "RemoveAlbumItemsRequest";

    /**
     * This counts the IDs already placed in a batch, which is also the start index of the next
     * batch.
     */
    private int mRequestedItemcount = 0; // アクセスするたびに50件づつ
    private static final int REQUEST_DELETING_ITEM_COUNT = 50;
    /**
     * This stays null until the first successful batch is parsed, and becomes null again if any
     * parse fails.
     */
    private RemoveAlbumItemsResult mResult = null; // アクセスするたびに結果を保存

    public RemoveAlbumItemsRequest(String serverUrl, String userAgent,
                            String accessToken, String accessTokenSecret,
                            RemoveAlbumItemsContext context, RemoveAlbumItemsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    private String getQueryString(ArrayList<String> itemIds) {
        StringBuffer buf = new StringBuffer();
        appendQueryParamList("item_ids", itemIds, buf);
        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        HttpWebRequest.HttpResponseStatus retStatus;

        String url = mServerUrl + "/api/3.0/albums/{album_id}/items";

        // A null batch means the context list is null or empty, and yields UNKNOWN. An empty batch
        // means every ID has already been sent, and yields SUCCEEDED, which ends the recursion.
        ArrayList<String> deleteIds = getNextDeleteids(mContext.getItemIds()); // 最初から数えて次の削除アイテムID群を取得
        if (deleteIds == null){
            retStatus = HttpWebRequest.HttpResponseStatus.UNKNOWN;
        } else if (deleteIds.size() == 0){
            retStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED; // 全deleteIdを処理済み
        } else {
            // String.replace swaps the literal {album_id} placeholder for the context's album ID.
            retStatus = mHttpWebRequest.sendRequest("DELETE",
                            url.replace("{album_id}", mContext.getId()),
                            getQueryString(deleteIds));
            // Only SUCCEEDED leads to parsing and the next batch. Any other status is returned at
            // once, and mResult keeps the IDs from earlier batches. For example, 120 IDs give
            // batches 0–49, 50–99 and 100–119, then a fourth call gets an empty batch and returns
            // SUCCEEDED, so the recursion is four calls deep.
            if (retStatus == HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
                // When parsing fails, mResult has already been set to null, and a successful HTTP
                // exchange is reported as SERVER_ERROR.
                if (!parseResponse()){
                    retStatus = HttpWebRequest.HttpResponseStatus.SERVER_ERROR;
                } else {
                    retStatus = request();
                }
            }
        }
        return retStatus;
    }

    // 最初から数えて次のItemIds群を取り出す
    private ArrayList<String> getNextDeleteids(List<String> ids){
        // For example, with 120 IDs and the counter at 100: bgnIdx is 100, endIdx 149 is clamped
        // to 119, 20 IDs are added, and the counter becomes 120. On the next call 120 is not
        // greater than 120, so an empty list is returned.
        ArrayList<String> nextIds = null;
        if (ids == null || ids.isEmpty()) {
            nextIds = null;
        } else {
            nextIds = new ArrayList<String>();
            int allCount = ids.size();
            if (allCount > mRequestedItemcount) {
                int bgnIdx = mRequestedItemcount;
                int endIdx = bgnIdx + REQUEST_DELETING_ITEM_COUNT - 1;
                if (allCount - 1 < endIdx) {
                    endIdx = allCount - 1;
                }
                for (int cndx = bgnIdx ; cndx <= endIdx ; cndx++){
                    mRequestedItemcount++;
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
            // mResult is created lazily on the first parsed batch, and later batches append to the
            // same list.
            mResult = new RemoveAlbumItemsResult();
            mResult.mSucceededIds = new ArrayList<String>();
        }
        // "deleted_item_ids" : 削除成功したアイテム ID　string配列
        try {
            JSONObject body = mHttpWebRequest.getBodyJson();
            // A body without "deleted_item_ids", or with an empty array, counts as success and
            // adds nothing.
            if (body.has("deleted_item_ids")) {
                JSONArray deletedItemIds = body.getJSONArray("deleted_item_ids");
                if (deletedItemIds != null && deletedItemIds.length() > 0) {
                    for (int ixl = 0; ixl < deletedItemIds.length(); ixl++) {
                        mResult.mSucceededIds.add(deletedItemIds.getString(ixl));
                    }
                }
            }
        } catch (JSONException jsonEx){
            PmoLog.e(TAG, jsonEx);
            // A JSONException throws away every ID gathered so far, including IDs from earlier
            // batches.
            mResult = null; // エラーのときはResult破棄
        }
        return (mResult != null);
    }

    @Override
    public RemoveAlbumItemsResult result() {
        return mResult;
    }

    @Override
    protected void onResponse(RemoveAlbumItemsContext context, WebRequestManager.ResponseStatus status,
                    RemoveAlbumItemsResult result) {
        // With no listener, the response is dropped.
        if (mListener != null) {
            mListener.onRemoveItemsResponse(context, status, result);
        }
    }
}
