/*
 * Fetches the picture item used as the personal album cover, optionally limited to
 * partial-response fields. Two specific 404 error details are turned into successful results that
 * carry a status flag: album not found or cover not found. request() sets the flags, and result()
 * reads them to choose between a flagged empty item and parsing the JSON body. result() must
 * therefore run after request() on the same instance.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestPartialResponseHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAlbumsCoverItemRequest extends
		WebRequestTask<UserAlbumsCoverItemContext, UserAlbumsCoverItemListener, UserAlbumsCoverItemResult> {
	private static final String TAG = "UserAlbumsCoverItemRequest";

	/**
	 * Set only by request() and never cleared on this instance.
	 */
	private boolean mAlbumNotFound = false;
	private boolean mCoverNotFound = false;

	public UserAlbumsCoverItemRequest(String serverUrl, String agent, String accessToken, String accessSecret,
			UserAlbumsCoverItemContext context, UserAlbumsCoverItemListener listener) {
		super(serverUrl, agent, accessToken, accessSecret, context, listener);
	}

	@Override
	public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
		String uri = mServerUrl + "/api/3.0/albums/personal_cover/items/picture_item";

		// getQueryString() may return an empty string when no partial ids are given.
		HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", uri, getQueryString());

		// APIの仕様上404をアルバム情報なし、カバー情報なしがエラーコードで判断する
		if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
			// On a 404 the first error detail is checked. 404102 means the album is missing and
			// 404111 means the cover is missing, and any other 404 stays NOT_FOUND.
			WebRequestErrorDetail errDetail = getErrorDetail();
			if (isEqualsFirstErrorDetailFromDetail(errDetail, "404102")) {
				mAlbumNotFound = true;
				// Switching to SUCCEEDED lets the flagged case reach result() as a success instead
				// of an error.
				status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
			} else if (isEqualsFirstErrorDetailFromDetail(errDetail, "404111")) {
				mCoverNotFound = true;
				status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
			}
		}

		return status;
	}

	@Override
	public UserAlbumsCoverItemResult result() {
		UserAlbumsCoverItemResult result = new UserAlbumsCoverItemResult();

		// 何らかの理由でカバー画像が取得出来なかった場合は結果のフラグからエラー情報を通知する
		if (mAlbumNotFound) {
			result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.ALBUM_NOT_FOUND;
			result.mItem = new LibraryItem();
		} else if (mCoverNotFound) {
			result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.COVER_ITEM_NOT_FOUND;
			result.mItem = new LibraryItem();
		} else {
			try {
				// JSON文字列を取得して解析
				JSONObject json = mHttpWebRequest.getBodyJson();
				// A null body or a parse failure yields a null result.
				if (json == null) {
					PmoLog.e(TAG, "result() : json is null.");
					result = null;
				} else {
					result.mItem = JsonHelper.toLibraryItem(json, (new LibraryItem()));
				}
			} catch (JSONException e) {
				PmoLog.e(TAG, e);
				result = null;
			}
		}
		return result;
	}

	@Override
	protected void onResponse(UserAlbumsCoverItemContext context, WebRequestManager.ResponseStatus status,
			UserAlbumsCoverItemResult result) {
		if (mListener != null) {
			mListener.onUserAlbumsCoverItemResponse(context, status, result);
		}
	}

	private String getQueryString() {
		StringBuffer sb = new StringBuffer();

		// パーシャルレスポンス
		// パーシャルID指定がある場合はPartialResponseでの取得とする
		int[] partialIdList = mContext.getPartialIdList();
		// Partial ids are used only when the list is non-empty. The helper turns them into values,
		// which are appended under the helper's key name; if it returns no values, nothing is
		// appended.
		if (partialIdList != null && partialIdList.length > 0) {
			List<String> valueList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
			if (valueList != null && !valueList.isEmpty()) {
				appendQueryParamList(WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse(), valueList, sb);
			}
		}

		return sb.toString();
	}

}
