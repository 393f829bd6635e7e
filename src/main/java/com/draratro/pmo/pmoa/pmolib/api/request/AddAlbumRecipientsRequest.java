/*
 * Adds recipients to an album with a single POST that carries the context's full recipient list,
 * then reports which recipients the server says were added. result() parses the response body left
 * by request(). onResponse() forwards context, status and result to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAlbumRecipientsRequest extends WebRequestTask<AddAlbumRecipientsContext, AddAlbumRecipientsListener, AddAlbumRecipientsResult> {
	
	private static final String TAG = "AddAlbumRecipientsRequest";
	
	public AddAlbumRecipientsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, 
			AddAlbumRecipientsContext context, AddAlbumRecipientsListener listener) {
		super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
	}
	
	/**
	 * All recipients go in one recipients list parameter; unlike the item requests, nothing is
	 * split into batches.
	 */
	private String getQueryString() {
		StringBuffer sb = new StringBuffer();
		appendQueryParamList("recipients", mContext.getRecipients(), sb);
		return sb.toString();
	}
	
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String requestUrl = mServerUrl + "/api/3.0/albums/{album_id}/recipients";
		return mHttpWebRequest.sendRequest("POST", requestUrl.replace("{album_id}", mContext.getId()), getQueryString());
	}
	
	@Override
	public AddAlbumRecipientsResult result() {
		AddAlbumRecipientsResult result = new AddAlbumRecipientsResult();
		// The list starts empty, so a body without added_recipients gives a result with no
		// recipients rather than null.
		result.mSucceededRecipients = new ArrayList<String>();
		try {
			JSONObject json = mHttpWebRequest.getBodyJson();
			if (json.has("added_recipients")) {
				JSONArray jsonArray = json.getJSONArray("added_recipients");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i=0; i<jsonArray.length(); i++) {
						result.mSucceededRecipients.add(jsonArray.getString(i));
					}
				}
			}
		} catch (JSONException e) {
			// One malformed array entry throws away the whole result, so null is returned instead
			// of the recipients parsed so far.
			PmoLog.e(TAG, e);
			result = null;
		}
		return result;
	}
	
	@Override
	protected void onResponse(AddAlbumRecipientsContext context, WebRequestManager.ResponseStatus status, AddAlbumRecipientsResult result) {
		if (mListener != null) {
			mListener.onAddAlbumRecipientsResponse(context, status, result);
		}
	}
	
}
