/*
 * Deletes one album with an HTTP DELETE on the albums endpoint, putting the context's album ID
 * into the path and sending delete_permanently, taken from the context's deleteFromLibraryFlag(),
 * as the only query parameter. request() sends the call and returns its HTTP status unchanged.
 * result() then reads the deleted album's ID from the body of that same response, so it must
 * follow request(). onResponse() passes context, status and result to the listener if there is
 * one.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アルバム削除の HTTP リクエストクラス
 */
public class DeleteAlbumRequest extends WebRequestTask<DeleteAlbumContext, DeleteAlbumListener, DeleteAlbumResult> {

	private static final String TAG = "DeleteAlbumRequest";

	//=========================================================================
	// Public Method
	//=========================================================================
	//	<< Custom >>
	//	コンストラクタ
	//-------------------------------------------------------------------------
	public DeleteAlbumRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, DeleteAlbumContext context, DeleteAlbumListener listener) {

		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}


	//=========================================================================
	// Private Method
	//=========================================================================
	//-------------------------------------------------------------------------
	// HTTP リクエストクエリ取得
	//-------------------------------------------------------------------------
	private String getQueryString() {

		// URL 生成
		StringBuffer queryBuffer = new StringBuffer();

		// delete_permanently
		appendQueryParam("delete_permanently", mContext.deleteFromLibraryFlag(), queryBuffer);

		// The query holds only delete_permanently, so the album ID travels in the path rather than
		// the query.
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
		String url = mServerUrl + "/api/3.0/albums/{album_id}";

		// Error statuses get no special treatment here; a 404 or server error is returned to the
		// caller as is.
		return mHttpWebRequest.sendRequest(
				"DELETE", url.replace("{album_id}", mContext.getId()), getQueryString());
	}

	//	<< Custom >>
	//	リクエストの結果をパース
	//-------------------------------------------------------------------------
	@Override
	public DeleteAlbumResult result() {

		DeleteAlbumResult result = new DeleteAlbumResult();

		try {
			JSONObject body_json = mHttpWebRequest.getBodyJson();

			// The ID is optional: when the key is absent, mDeletedId keeps its default and a
			// result is still returned.
			if (body_json.has("deleted_album_id")) {
				result.mDeletedId = body_json.getString("deleted_album_id");
			}

		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			// A body that cannot be read as JSON, or a deleted_album_id that is not a string,
			// yields null instead of a partial result.
			result = null;
		}

		return result;
	}

	//  リクエスト終了コールバック
	//-------------------------------------------------------------------------
	@Override
	protected void onResponse(DeleteAlbumContext context, WebRequestManager.ResponseStatus responseStatus, DeleteAlbumResult result) {

		// The callback is skipped when no listener was given.
		if (mListener != null) {
			mListener.onDeleteAlbumResponse(context, responseStatus, result);
		}
	}
}
