/*
 * Fetches the digests for one date with a GET to the digest endpoint and turns each entry of the
 * "digests" array into a DigestItem holding its ID, counts and item list. The query is built from
 * the context's detail, until and digest_count values, adds digest_item_count only when detail is
 * true, and can add partial response fields. request() flags a 404 with detail 404101 in mNotFound
 * and reports it as success. result(), which must follow request(), then returns an empty digest
 * list instead of parsing the body.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.DigestItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DigestItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DigestItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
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
 * ダイジェストアイテム一覧取得の HTTP リクエストクラス
 */
public class DigestItemsRequest extends WebRequestTask<DigestItemsContext, DigestItemsListener, DigestItemsResult> {
	
	private static final String TAG = "DigestItemsRequest";

	/**
	 * Set only by request() on a 404101 response; result() reads it to skip the body.
	 */
	private boolean mNotFound = false;

	//=========================================================================
	// Public Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------
	public DigestItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, DigestItemsContext context, DigestItemsListener listener) {
		
		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}
	
	
	//=========================================================================
	// Private Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// HTTP リクエストクエリ取得
	//------------------------------------------------------------------
	// ダイジェスト取得
	//-------------------------------------------------------------------------
	private String getQueryString() {
		
		// URL 生成
		StringBuffer queryBuffer = new StringBuffer();

		// detail
		appendQueryParam("detail", mContext.getDetail(), queryBuffer);

		// until
		appendQueryParam("until", mContext.getUntil(), queryBuffer);

		// digest_count
		appendQueryParam("digest_count", mContext.getDigestCount(), queryBuffer);

		// digest_item_count is sent only in detail mode; with detail false it is left out even if
		// the context holds a value.
		if (mContext.getDetail() == true) {

			// digest_item_count
			appendQueryParam("digest_item_count", mContext.getDigestItemCount(), queryBuffer);
		}

		// partial response 対応
		int[] partialIdList = mContext.getPartialIdList();
    	// Partial response fields are optional; without IDs the query keeps only the values added
    	// above.
    	if (partialIdList != null && partialIdList.length > 0) {
        	List<String> valueList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
        	// If the helper yields no values, the parameter is dropped and the request still goes
        	// ahead; the problem is only logged.
        	if (valueList != null && !valueList.isEmpty()) {
        		appendQueryParamList(WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse(), valueList, queryBuffer);
        	} else {
				PmoLog.e(TAG, "valueList is invalid.");
        	}
    	}

		return queryBuffer.toString();
	}
	
	//=========================================================================
	// Protected Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// リクエストメソッド
	//-------------------------------------------------------------------------
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		
		// The {date} placeholder is replaced below with the context's date string as given.
		String url = mServerUrl + "/api/3.0/digest/date/{date}";

		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest(
				"GET", url.replace("{date}", mContext.getDate()), getQueryString());

		// Only this specific not-found detail becomes success; any other error status is returned
		// unchanged.
		if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND && isEqualsFirstErrorDetail("404101")) {
			// リソースが無いので0件を返す
			mNotFound = true;
			status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
		}

		return status;
	}

	
	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public DigestItemsResult result() {
		
		DigestItemsResult result = new DigestItemsResult();
		
		// The not-found case sets an empty list explicitly, so the listener gets zero digests
		// rather than a missing list.
		if (mNotFound) {

			// 404 (404101) の時
			// 0 件を返す
			result.mDigestList = new ArrayList<DigestItem>();
			
		} else {

			try {
				JSONObject body_json = mHttpWebRequest.getBodyJson();
				// "digests" is required: getJSONArray throws JSONException when it is absent, and
				// that turns the whole result into null.
				JSONArray digestArray = body_json.getJSONArray("digests");
				// For an empty array mDigestList is not assigned here and keeps whatever
				// DigestItemsResult initialises it to, unlike the not-found branch, which always
				// sets an empty list.
				if (digestArray != null && digestArray.length() > 0) {
					result.mDigestList = new ArrayList<DigestItem>();
					for (int diestIndex = 0; diestIndex < digestArray.length(); diestIndex++) {
						// getJSONObject throws for an entry that is not an object, so one bad
						// entry discards every digest.
						JSONObject digestObject = digestArray.getJSONObject(diestIndex);
						DigestItem digestItem = new DigestItem();
						// Every digest field is optional; missing keys leave DigestItem defaults,
						// and a digest without digest_items gets no item list set.
						if (digestObject.has("digest_id")) {
							digestItem.mDigestId = digestObject.getString("digest_id");
						}
						if (digestObject.has("total_item_count")) {
							digestItem.mTotalItems = digestObject.getInt("total_item_count");
						}
						if (digestObject.has("total_image_count")) {
							digestItem.mTotalImages = digestObject.getInt("total_image_count");
						}
						if (digestObject.has("total_video_count")) {
							digestItem.mTotalVideos = digestObject.getInt("total_video_count");
						}
						if (digestObject.has("digest_items")) {
							digestItem.mItemList = JsonHelper.toLibraryItemList(digestObject.getJSONArray("digest_items"));
						}
						result.mDigestList.add(digestItem);
					}
				}
			} catch (JSONException e) {
				PmoLog.e(TAG, e);
				// Null tells the listener the body could not be parsed, which differs from an
				// empty digest list.
				result = null;
			}
		}

		return result;
	}
	
	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(DigestItemsContext context, WebRequestManager.ResponseStatus responseStatus, DigestItemsResult result) {
		
		// The callback is skipped when no listener was given.
		if (mListener != null) {
			mListener.onDigestItemsResponse(context, responseStatus, result);
		}
	}
}
