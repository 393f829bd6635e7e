/*
 * Exchanges an OAuth code for an access token. request() sends one GET to the token endpoint with
 * four query parameters read from the context. result() parses the body that request() left in
 * mHttpWebRequest into an AccessTokenResult, including the embedded user info, so it only has
 * meaning after request() has run. onResponse() passes context, status and result to the listener
 * when one was supplied; with a null listener the response is dropped.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.AccessTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AccessTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequest extends WebRequestTask<AccessTokenContext, AccessTokenListener, AccessTokenResult> {
	
	private static final String TAG = "AccessTokenRequest";
	
	/**
	 * The OAuth code goes in the base constructor's access-token position, and a null secret is
	 * passed.
	 */
	public AccessTokenRequest(String serverUrl, String userAgent, String oauthCode, AccessTokenContext context, AccessTokenListener listener) {
		super(serverUrl, userAgent, oauthCode, null, context, listener);
	}
	
	/**
	 * Appends the parameters in a fixed order (url, redirect_uri, oauth_code, gid), each value
	 * taken from the context.
	 */
	private String getQueryStringOAuth2() {
		StringBuffer sb = new StringBuffer();
		appendQueryParam("url", mContext.getForOAuth2Url(), sb);
		appendQueryParam("redirect_uri", mContext.getForOAuth2RedirectUri(), sb);
		appendQueryParam("oauth_code", mContext.getForOAuth2OAuthCode(), sb);
		appendQueryParam("gid", mContext.getForOAuth2Gid(), sb);
		return sb.toString();
	}
	
	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String requestUrl = mServerUrl + "/api/3.0/oauth2/token";
		return mHttpWebRequest.sendRequest("GET", requestUrl, getQueryStringOAuth2());
	}
	
	@Override
	public AccessTokenResult result() {
		AccessTokenResult result = null;
		try {
			// A missing body raises IllegalStateException, which the JSONException handler below
			// does not catch, so it propagates out of result().
			JSONObject json = mHttpWebRequest.getBodyJson();
			if (json == null) {
				throw new IllegalStateException("json == null");
			}
			
			result = new AccessTokenResult();
			
			// Each absent key is only logged and leaves its field unset, so a partial result is
			// still returned.
			if (json.has("access_token")) {
				result.mAccessToken = json.getString("access_token");
			} else {
				PmoLog.e(TAG, "json : " + "access_token" + " is not found.");
			}
			
			if (json.has("token_type")) {
				result.mTokenType = json.getString("token_type");
			} else {
				PmoLog.e(TAG, "json : " + "token_type" + " is not found.");
			}
			
			if (json.has("my_info")) {
				JSONObject jsonMyInfo = json.getJSONObject("my_info");
				if(jsonMyInfo != null) {
					result.mUserInfo = JsonHelper.toUserInfo(jsonMyInfo, new UserInfoResult());
				} else {
					PmoLog.e(TAG, "jsonMyInfo is not found.");
				}
			} else {
				PmoLog.e(TAG, "json : " + "my_info" + " is not found.");
			}
			
		} catch (JSONException e) {
			// A value of the wrong type stops parsing, and the method returns null instead of a
			// partly filled result.
			PmoLog.e(TAG, e);
			result = null;
		}
		return result;
	}
	
	@Override
	protected void onResponse(AccessTokenContext context, WebRequestManager.ResponseStatus status, AccessTokenResult result) {
		if (mListener != null) {
			mListener.onAccessTokenResponse(context, status, result);
		}
	}
	
}
