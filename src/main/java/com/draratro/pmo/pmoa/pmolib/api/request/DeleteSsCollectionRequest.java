/*
 * Deletes one shared (open) album with an HTTP DELETE on the /ext/api/1.0 share endpoint, putting
 * the context's collection ID into the path and sending no query string. request() returns the
 * HTTP status unchanged. result() reads deleted_openalbum_id from the same response body, so it
 * must follow request(). onResponse() forwards context, status and result to the listener when one
 * is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * オープンアルバム削除の HTTP リクエストクラス
 */
public class DeleteSsCollectionRequest extends WebRequestTask<DeleteSsCollectionContext, DeleteSsCollectionListener, DeleteSsCollectionResult> {

	private static final String TAG = "DeleteSsCollectionRequest";
	
	//=========================================================================
	// Public Method
	//=========================================================================
	//	<< Custom >>
	//	コンストラクタ
	//-------------------------------------------------------------------------
	public DeleteSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, DeleteSsCollectionContext context, DeleteSsCollectionListener listener) {
		
		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}

	
	//=========================================================================
	// Protected Method
	//=========================================================================
	//	<< Custom >>
	//	リクエストメソッド
	//-------------------------------------------------------------------------
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String url = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}";
		// The query argument is null because this endpoint takes only the ID in the path.
		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("DELETE", url.replace("{openalbum_id}", mContext.getSsCollectionId()), null);

		return status;
	}

	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public DeleteSsCollectionResult result() {
		
		DeleteSsCollectionResult result = new DeleteSsCollectionResult();

		try {
			JSONObject body_json = mHttpWebRequest.getBodyJson();

			// The key is optional; when it is missing, mDeletedId keeps the default set by
			// DeleteSsCollectionResult.
			if(body_json.has("deleted_openalbum_id")) {
				result.mDeletedId = body_json.getString("deleted_openalbum_id");
			}

		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			// Null marks a body that is not readable JSON or an ID that is not a string.
			result = null;
		}
        return result;
	}

	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(DeleteSsCollectionContext context, WebRequestManager.ResponseStatus responseStatus, DeleteSsCollectionResult result) {
		
		// The callback is skipped when no listener was given.
		if (mListener != null) {
			mListener.onDeleteSsCollectionResponse(context, responseStatus, result);
		}
	}
}
