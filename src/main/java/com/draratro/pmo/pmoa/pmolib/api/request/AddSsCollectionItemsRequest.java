/*
 * Adds item ids to a public collection in POST batches of at most 100, putting the collection id
 * into both the URL path and the query. request() loops over the batches and gathers the added ids
 * from every batch but the last into mEarlierAddedIds. On failure it maps the item-limit error
 * detail to LIMIT_REACHED. result() merges those ids with the last response's added_item_ids, and
 * onResponse() forwards the outcome to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AddSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSsCollectionItemsRequest extends WebRequestTask<AddSsCollectionItemsContext, AddSsCollectionItemsListener, AddSsCollectionItemsResult> {

	private static final String TAG = "AddSsCollectionItemsRequest";
	private static final int ADD_ITEM_COUNT_PER_REQUEST = 100;
	/**
	 * Holds the ids reported as added by the batches before the final one; it is reset at the
	 * start of each request().
	 */
	private final List<String> mEarlierAddedIds = new ArrayList<String>();

	public AddSsCollectionItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, 
			AddSsCollectionItemsContext context, AddSsCollectionItemsListener listener) {
		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}
	
	private String getQueryString(List<String> addingItemIds) {
		StringBuffer sb = new StringBuffer();
		appendQueryParam("openalbum_id", mContext.getSsCollectionId(), sb);
		appendQueryParamList("item_ids", addingItemIds, sb);
		return sb.toString();
	}
	
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String requestUrl = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/items";
		int allItemCount = mContext.getItemIdList().size();
		int addedItemCount = 0;
		mEarlierAddedIds.clear();
		HttpWebRequest.HttpResponseStatus resStatus;
		do {
			// Example: 150 ids give the batches [0,100) and [100,150). Only the first batch's
			// added ids are stored below, and result() reads the second batch's response itself.
			List<String> addingItems = mContext.getItemIdList().subList(addedItemCount, Math.min(addedItemCount + ADD_ITEM_COUNT_PER_REQUEST, allItemCount));
			resStatus = mHttpWebRequest.sendRequest("POST", requestUrl.replace("{openalbum_id}", mContext.getSsCollectionId()), getQueryString(addingItems));
			// A failing batch breaks out of the loop instead of returning, so the error-detail
			// check after the loop still runs.
			if (resStatus != HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
				break;
			}
			addedItemCount += addingItems.size();
			// The last batch is skipped because its response stays in mHttpWebRequest for result()
			// to read, and collecting it here would count its ids twice.
			if (allItemCount > addedItemCount) {
				try {
					JSONObject json = mHttpWebRequest.getBodyJson();
					if (json != null && json.has("added_item_ids")) {
						JSONArray jsonArray = json.getJSONArray("added_item_ids");
						for (int i = 0; i < jsonArray.length(); i++) {
							mEarlierAddedIds.add(jsonArray.getString(i));
						}
					}
				} catch (JSONException e) {
					// A parse failure here is only logged, and the loop goes on with the next
					// batch.
					PmoLog.e(TAG, e);
				}
			}
		} while (allItemCount > addedItemCount);
		
		// Error detail "400200" means the public collection's item limit was reached
		if (resStatus != HttpWebRequest.HttpResponseStatus.SUCCEEDED && isEqualsFirstErrorDetailFromDetail(getErrorDetail(), "400200")) {
			resStatus = HttpWebRequest.HttpResponseStatus.LIMIT_REACHED;
		}
		
		return resStatus;
	}
	
	@Override
	public AddSsCollectionItemsResult result() {
		AddSsCollectionItemsResult result = new AddSsCollectionItemsResult();
		result.mSucceededIds = new ArrayList<String>(mEarlierAddedIds);
		try {
			JSONObject json = mHttpWebRequest.getBodyJson();
			// A missing body jumps to the catch below, so the result is null even when earlier
			// batches added ids.
			if (json == null) {
				throw new JSONException("json is null.");
			}
			
			if (json.has("added_item_ids")) {
				JSONArray jsonArray = json.getJSONArray("added_item_ids");
				if (jsonArray == null) {
					throw new JSONException("jsonArray is null.");
				}
				
				int len = jsonArray.length();
				if (jsonArray != null && len > 0) {
					for (int i = 0; i<len; i++) {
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
	protected void onResponse(AddSsCollectionItemsContext context, WebRequestManager.ResponseStatus status, AddSsCollectionItemsResult result) {
		if (mListener != null) {
			mListener.onAddSsCollectionItemsResponse(context, status, result);
		}
	}
	
}
