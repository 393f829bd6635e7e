/*
 * Fetches the library items for one date with a GET to the albums/date endpoint and turns the JSON
 * body into a DateItemsResult holding item, image and video totals plus the item list. request()
 * sends the call and sets mNotFound when the server answers 404 with first error detail 404101,
 * reporting that case as success. result() reads that flag, so it must run after request(), and
 * returns zero counts and an empty list instead of parsing the body. onResponse() passes the
 * context, status and result to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.DateItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DateItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestPartialResponseHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  指定した日付のアイテム一覧取得の HTTP リクエストクラス
 */
public class DateItemsRequest extends WebRequestTask<DateItemsContext, DateItemsListener, DateItemsResult> {

	private static final String TAG = "DateItemsRequest";

	/**
	 * Set only by request(), when the date's resource is reported absent; result() then skips the
	 * response body entirely.
	 */
	private boolean mNotFound = false;

	//=========================================================================
	// Public Method
	//=========================================================================
	//	<< Custom >>
	//	コンストラクタ
	//-------------------------------------------------------------------------
	public DateItemsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, DateItemsContext context, DateItemsListener listener) {

		super(serverUrl, userAgent, accessToken, accessTokenSecret, context , listener);
	}

	//=========================================================================
	// Protected Method
	//=========================================================================
	//	<< Custom >>
	//	リクエストメソッド
	//-------------------------------------------------------------------------
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {

		// The {date} placeholder is replaced below with the context's date string exactly as
		// given, with no encoding applied here.
		String url = mServerUrl + "/api/3.0/albums/date/{date}/items";

		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest(
				"GET", url.replace("{date}", mContext.getDate()), getQueryString());

		// Only this one not-found detail becomes success; any other 404 or error status goes back
		// to the caller unchanged.
		if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND && isEqualsFirstErrorDetail("404101")) {
			// リソースが無いので 0 件を返す
			mNotFound = true;
			status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
		}

		return status;
	}

	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public DateItemsResult result() {

		DateItemsResult result = new DateItemsResult();

		// The not-found path must not touch the body, which holds an error response rather than
		// item data.
		if (mNotFound) {
			// 404 (404101) の時
			// 0 件を返す
			result.mTotalItems = 0;
			result.mTotalImages = 0;
			result.mTotalVideos = 0;
			result.mItemList = new ArrayList<>();

		} else {
			try {
				// This reads the body of the response that request() just received, so result() is
				// only meaningful after request().
				JSONObject body_json = mHttpWebRequest.getBodyJson();

				// Each total is optional: when a key is missing, the field keeps whatever
				// DateItemsResult initialises it to.
				if (body_json.has("total_item_count")) {
					result.mTotalItems = body_json.getInt("total_item_count");
				}
				if (body_json.has("total_image_count")) {
					result.mTotalImages = body_json.getInt("total_image_count");
				}
				if (body_json.has("total_video_count")) {
					result.mTotalVideos = body_json.getInt("total_video_count");
				}
				// "items" is required, unlike the totals: org.json's getJSONArray throws
				// JSONException when it is missing or not an array, and that makes the whole
				// result null.
				result.mItemList = JsonHelper.toLibraryItemList(body_json.getJSONArray("items"));

			} catch (JSONException e) {
				PmoLog.e(TAG, e);
				// A null result tells the listener the body was malformed, which is distinct from
				// a valid empty list.
				result = null;
			}
		}

		return result;
	}

	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(DateItemsContext context, WebRequestManager.ResponseStatus responseStatus, DateItemsResult result) {

		// No callback is made when no listener was given.
		if (mListener != null) {
			mListener.onDateItemsResponse(context, responseStatus, result);
		}
	}


	//-------------------------------------------------------------------------
	// HTTP リクエストクエリ取得(API 3.0)
	//-------------------------------------------------------------------------
	private String getQueryString() {
		// URL 生成
		StringBuffer queryBuffer = new StringBuffer();

		// index
		appendQueryParam("index", mContext.getIndex(), queryBuffer);

		// limit
		appendQueryParam("limit", mContext.getLimit(),queryBuffer);

		// order_by
		appendQueryParam("order_by", mContext.getOrderBy(), queryBuffer);

		// partial response 対応
		int[] partialIdList = mContext.getPartialIdList();
    	// Partial response is optional; with no IDs the query carries only index, limit and
    	// order_by.
    	if (partialIdList != null && partialIdList.length > 0) {
        	List<String> valueList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
        	// If the helper yields no values, the parameter is left out and the request still goes
        	// ahead with a full response; the problem is only logged.
        	if (valueList != null && !valueList.isEmpty()) {
        		appendQueryParamList(WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse(), valueList, queryBuffer);
        	} else {
				PmoLog.e(TAG, "getQueryString() : valueList is invalid.");
        	}
    	}

		// The query string is built fresh on each call from the current context values.
		return queryBuffer.toString();
	}
}
