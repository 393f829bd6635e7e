/*
 * Adds a list of item ids to an album by splitting them into POSTs of at most 100 ids each.
 * request() walks the batches and keeps, in mEarlierAddedIds, the ids the server reports as added
 * by every batch except the last. result() joins those with the ids from the last response, which
 * mHttpWebRequest still holds. onResponse() hands the outcome to the listener if one was given.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAlbumItemsRequest extends WebRequestTask<AddAlbumItemsContext, AddAlbumItemsListener, AddAlbumItemsResult> {
	
	private static final String TAG = "AddAlbumItemsRequest";
	private static final int ADD_ITEM_COUNT_PER_REQUEST = 100;
	
	/**
	 * Holds the added ids from every batch but the final one; it is cleared at the start of each
	 * request() so that a rerun does not carry over old ids.
	 */
	private final List<String> mEarlierAddedIds = new ArrayList<String>();
	
	public AddAlbumItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
			AddAlbumItemsContext context, AddAlbumItemsListener listener) {
		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}
	
	/**
	 * Appends the response's added_item_ids to the given list. A missing body or key adds nothing,
	 * and on a parse error the ids already read are kept and the error is logged.
	 */
	private void collectAddedIds(List<String> ids) {
		try {
			JSONObject json = mHttpWebRequest.getBodyJson();
			if (json != null && json.has("added_item_ids")) {
				JSONArray jsonArray = json.getJSONArray("added_item_ids");
				for (int i=0; i<jsonArray.length(); i++) {
					ids.add(jsonArray.getString(i));
				}
			}
		} catch (JSONException e) {
			PmoLog.e(TAG, e);
		}
	}
	
	private String getQueryString(List<String> addingItemIds) {
		StringBuffer sb = new StringBuffer();
		appendQueryParamList("item_ids", addingItemIds, sb);
		return sb.toString();
	}
	
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/items"; 
		int allItemCount = mContext.getItemIds().size();
		int addedItemCount = 0;
		HttpWebRequest.HttpResponseStatus resStatus;
		mEarlierAddedIds.clear();
		do {
			// Example: 250 ids give the batches [0,100), [100,200) and [200,250). With no ids, the
			// do-while still sends one POST with an empty list.
			List<String> addingItems = mContext.getItemIds().subList(addedItemCount, Math.min(addedItemCount + ADD_ITEM_COUNT_PER_REQUEST, allItemCount));
			resStatus = mHttpWebRequest.sendRequest("POST", requestUrl.replace("{album_id}", mContext.getId()), getQueryString(addingItems));
			// The first failing batch returns at once, and mEarlierAddedIds keeps only the ids
			// from the earlier batches that were collected.
			if (resStatus != HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
				return resStatus;
			}
			addedItemCount += addingItems.size();
			// The final batch is skipped here because result() reads that last response itself;
			// collecting it as well would list its ids twice.
			if (allItemCount > addedItemCount) {
				collectAddedIds(mEarlierAddedIds);
			}
		} while (allItemCount > addedItemCount);
		return resStatus;
	}
	
	@Override
	public AddAlbumItemsResult result() {
		AddAlbumItemsResult result = new AddAlbumItemsResult();
		result.mSucceededIds = new ArrayList<String>(mEarlierAddedIds);
		try {
			JSONObject json = mHttpWebRequest.getBodyJson();
			if (json != null && json.has("added_item_ids")) {
				JSONArray jsonArray = json.getJSONArray("added_item_ids");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i=0; i<jsonArray.length(); i++) {
						result.mSucceededIds.add(jsonArray.getString(i));
					}
				}
			}
		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			result = null;
		}
		return result;
	}
	
	@Override
	protected void onResponse(AddAlbumItemsContext context, WebRequestManager.ResponseStatus status, AddAlbumItemsResult result) {
		if (mListener != null) {
			mListener.onAddAlbumItemsResponse(context, status, result);
		}
	}
	
}
