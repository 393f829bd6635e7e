/*
 * Removes guests from a shared (open) album by sending an HTTP DELETE to its participants
 * endpoint, with the album ID from the context in the path and the context's user IDs as the
 * user_ids list parameter. request() returns the HTTP status unchanged. result() never reads the
 * response body and returns a new, empty result object each time. Callers therefore learn whether
 * the removal worked only from the status that onResponse() forwards to the listener along with
 * the context and result.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.ExpelGuestFromSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ExpelGuestFromSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ExpelGuestFromSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
* ゲストの追放の HTTP リクエストクラス
*/
public class ExpelGuestFromSsCollectionRequest extends WebRequestTask<ExpelGuestFromSsCollectionContext, ExpelGuestFromSsCollectionListener, ExpelGuestFromSsCollectionResult> {

	private static final String TAG = "ExpelGuestFromSsCollectionRequest";

	//=========================================================================
	// Public Method
	//=========================================================================
	//	<< Custom >>
	//	コンストラクタ
	//-------------------------------------------------------------------------
	public ExpelGuestFromSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, ExpelGuestFromSsCollectionContext context, ExpelGuestFromSsCollectionListener listener){

		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}


	//=========================================================================
	// Private Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// HTTP リクエストクエリ取得
	//-------------------------------------------------------------------------
	private String getQueryString(){

		// URL 生成
		StringBuffer queryBuffer = new StringBuffer();

		// コンテキストから取得した user_ids を queryBuffer にセット
		appendQueryParamList("user_ids", mContext.getUserIds(), queryBuffer);

		// The query carries only the user_ids list; how that list is encoded is left to
		// appendQueryParamList.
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
		String url = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/participants";
		// Both the album ID in the path and the user IDs in the query come from the context, so it
		// must hold both before request() runs.
		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest(
				"DELETE", url.replace("{openalbum_id}", mContext.getSsCollectionId()), getQueryString());

		return status;
	}

	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public ExpelGuestFromSsCollectionResult result() {

		// A result object is returned even for failed statuses, since nothing here depends on the
		// response.
		ExpelGuestFromSsCollectionResult result = new ExpelGuestFromSsCollectionResult();
		return result;
	}

	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(ExpelGuestFromSsCollectionContext context, WebRequestManager.ResponseStatus responseStatus, ExpelGuestFromSsCollectionResult result) {

		// The callback is skipped when no listener was given.
		if (mListener != null) {
			mListener.onExpelGuestFromSsCollectionResponse(context, responseStatus, result);
		}
	}

}
