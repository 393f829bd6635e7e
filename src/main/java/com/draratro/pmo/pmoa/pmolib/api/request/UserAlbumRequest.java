/*
 * Fetches a single album by its id with a GET request and parses the JSON body into an album item.
 * The base class calls request() to send the request and result() to parse the body, and
 * onResponse passes the status and result to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAlbumRequest extends WebRequestTask<UserAlbumContext, UserAlbumListener, UserAlbumResult> {
	private static final String TAG = "UserAlbumRequest";

	public UserAlbumRequest(String serverUrl, String agent, String accessToken, String accessSecret,
			UserAlbumContext context, UserAlbumListener listener) {
		super(serverUrl, agent, accessToken, accessSecret, context, listener);
	}

	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String uri = mServerUrl + "/api/3.0/albums/{album_id}";
		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET",
				uri.replace("{album_id}", mContext.getId()), null);
		return status;
	}

	@Override
	public UserAlbumResult result() {
		UserAlbumResult result = new UserAlbumResult();
		try {
			// JSON文字列を取得して解析
			JSONObject json = mHttpWebRequest.getBodyJson();
			// The body is converted by JsonHelper into a new, empty AlbumItem.
			result.mAlbum = JsonHelper.toAlbumItem(json, (new AlbumItem()));
		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			// A parse failure gives a null result, which onResponse passes to the listener
			// unchanged.
			result = null;
		}
		return result;
	}

	@Override
	protected void onResponse(UserAlbumContext context, WebRequestManager.ResponseStatus status,
			UserAlbumResult result) {
		if (mListener != null) {
			mListener.onUserAlbumResponse(context, status, result);
		}
	}

}
