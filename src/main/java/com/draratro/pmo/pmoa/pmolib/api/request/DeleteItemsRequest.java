/*
 * Deletes a list of items by ID, sending them to the items endpoint in DELETE requests of at most
 * 50 IDs each. request() takes the next batch through getNextDeleteIds(), which advances
 * mRequestedItemCount, sends it, merges the IDs the server reports as deleted into mResult through
 * parseResponse(), and then calls itself for the following batch until none remain. The first
 * failing status stops the chain and is returned, while result() hands back whatever mResult holds
 * at that point.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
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
 *  アイテム群の削除を行う HTTP リクエストクラス
 *  アイテム群の ID を指定して削除する
 */
public class DeleteItemsRequest extends WebRequestTask<DeleteItemsContext, DeleteItemsListener, DeleteItemsResult> {

	private static final String TAG = "DeleteItemsRequest";

	// 1回のAPIで削除するアイテム数
	private static final int REQUEST_DELETING_ITEM_COUNT = 50;

	/**
	 * Count of IDs already placed in a batch; it only grows, so it is both the start index of the
	 * next batch and the progress carried across recursive calls.
	 */
	private int mRequestedItemCount = 0;
	/**
	 * Collects succeeded IDs over all batches; stays null until the first successful response is
	 * parsed.
	 */
	private DeleteItemsResult mResult = null;

	//=========================================================================
	// Public Method
	//=========================================================================
	//	<< Custom >>
	//	コンストラクタ
	//-------------------------------------------------------------------------
	public DeleteItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, DeleteItemsContext context, DeleteItemsListener listener) {

		super(serverUrl, userAgent, accessToken, accessTokenSecret, context , listener);
	}


	//=========================================================================
	// Private Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// HTTP リクエストクエリ取得
	//-------------------------------------------------------------------------
	private String getQueryString(ArrayList<String> deleteIds) {

		// URL 生成
		StringBuffer queryBuffer = new StringBuffer();

		// item_ids
		appendQueryParamList("item_ids", deleteIds, queryBuffer);

		return queryBuffer.toString();
	}


	//=========================================================================
	// Protected Method
	//=========================================================================
	//	<< Custom >>
	//	リクエストメソッド
	//-------------------------------------------------------------------------
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

		String url = mServerUrl + "/api/3.0/items";

		// Each call takes the next slice of the same context list, so the context's IDs must not
		// change while the chain runs.
		ArrayList<String> deleteIds = getNextDeleteIds(mContext.getItemIds());

		// Null means the context held no IDs at all, reported as UNKNOWN with no network call; an
		// empty list means every ID was already sent, reported as SUCCEEDED.
		if (deleteIds == null){
			// 削除対象のアイテムIdが指定されていない
			return HttpWebRequest.HttpResponseStatus.UNKNOWN;

		} else if (deleteIds.size() == 0) {
			// 指定されたIdが全て送信済み
			return HttpWebRequest.HttpResponseStatus.SUCCEEDED;
		}

		// All IDs of the batch go in the item_ids query list; the URL itself carries no ID.
		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest(
				"DELETE", url, getQueryString(deleteIds));

		// Only a successful, parsable batch moves on to recurse, so recursion depth equals the
		// batch count, e.g. three sending levels plus one final empty call for 120 IDs; any other
		// status leaves the remaining IDs unsent.
		if (status == HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
			// レスポンスパース
			if (!parseResponse()) {
				// パース異常
				status = HttpWebRequest.HttpResponseStatus.SERVER_ERROR;
			} else {
				// 残りのアイテムを再帰的にリクエスト
				status = request();
			}
		}

		return status;
	}

	// 最大50件ずつ削除するアイテムIdを抽出する
	private ArrayList<String> getNextDeleteIds(List<String> allDeleteIds) {

		// Null is returned for a null or empty input and an empty list once every ID is taken;
		// request() relies on telling these two apart.
		ArrayList<String> deleteIds = null;

		if ((allDeleteIds != null) && (!allDeleteIds.isEmpty())) {
			deleteIds = new ArrayList<String>();
	        // The size is read on every call, so progress is always measured against the full
	        // list.
	        int allItemCount = allDeleteIds.size();
	        // リクエスト済みのアイテム数 < 全アイテム数
	        if (allItemCount > mRequestedItemCount) {
		        // リクエストするアイテムのインデックス(の開始位置)
		        int requestItemIndex = mRequestedItemCount;
		        // リクエストするアイテムのインデックス(の終了位置)
	        	int lastRequestItemIndex = mRequestedItemCount + REQUEST_DELETING_ITEM_COUNT;
		        // リクエストするアイテムのインデックスが末尾要素を越えるなら
		        if ((allItemCount - 1) < lastRequestItemIndex) {
		        	// リクエストするアイテムのインデックスは末尾要素に固定
		        	lastRequestItemIndex = allItemCount - 1;
		        } else {
		        	// インデックスは1つ前の要素を指す
		        	lastRequestItemIndex -= 1;
		        }
	        	// Example with 120 IDs: batches cover indices 0–49, 50–99, then 100–119, because
	        	// the end index 150 is clamped to 119; a fourth call finds 120 not above 120 and
	        	// returns an empty list.
	        	for (int index = requestItemIndex; index <= lastRequestItemIndex; index++) {
	        		mRequestedItemCount++;
	        		deleteIds.add(allDeleteIds.get(index));
	        	}
	        }
		}
		return deleteIds;
	}

	//-------------------------------------------------------------------------
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	// 削除に成功した ids を結果に追加する
	private boolean parseResponse() {
		// Created lazily so every batch appends to the same result object.
		if (mResult == null) {
			mResult = new DeleteItemsResult();
			mResult.mSucceededIds = new ArrayList<String>();
		}

		try {
			// Reads the body of the batch response just sent by request().
			JSONObject body_json = mHttpWebRequest.getBodyJson();

			JSONArray id_array;
			// A response without deleted_item_ids still counts as parsed; it simply adds nothing.
			if (body_json.has("deleted_item_ids")) {
				id_array = body_json.getJSONArray("deleted_item_ids");
				if (id_array != null && id_array.length() > 0) {
					for (int index = 0; index < id_array.length(); index++) {
						mResult.mSucceededIds.add(id_array.getString(index));
					}
				}
			}

		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			// Dropping mResult here also discards IDs collected from earlier batches, so result()
			// returns null after any parse failure.
			mResult = null;
		}

		return (mResult != null);
	}

	//=========================================================================
	// Overrided Method
	//=========================================================================
	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public DeleteItemsResult result() {
		// Null when no batch succeeded or a parse failed; otherwise the IDs from all successful
		// batches, even if a later batch then failed.
		return mResult;
	}

	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(DeleteItemsContext context, WebRequestManager.ResponseStatus responseStatus, DeleteItemsResult result) {

		// The callback is skipped when no listener was given.
		if (mListener != null) {
			mListener.onDeleteItemsResponse(context, responseStatus, result);
		}
	}
}
