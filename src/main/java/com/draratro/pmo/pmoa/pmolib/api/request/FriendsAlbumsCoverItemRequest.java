/*
 * Fetches the picture item used as the cover for friends' albums with a GET to a fixed endpoint,
 * optionally narrowed by a partial-response parameter. request() sends the call and turns two
 * specific 404 error details into a SUCCEEDED status, recording which one occurred in a flag.
 * result() reads those flags and returns either a placeholder result with a not-found status or a
 * LibraryItem parsed from the JSON body. The flags are instance state shared by the two methods,
 * so result() gives the right answer only after request() has run on the same object. onResponse
 * hands context, status and result to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsCoverItemResult;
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

// 共有元フォロー中 共有アルバム > マイアルバムのカバーに使用された画像データの取得
public class FriendsAlbumsCoverItemRequest extends WebRequestTask<FriendsAlbumsCoverItemContext, FriendsAlbumsCoverItemListener, FriendsAlbumsCoverItemResult> {

    private static final String TAG = "FriendsAlbumsCoverItemRequest";

    /**
     * Set by request() when a 404 carries first error detail 404102; result() checks it before
     * mCoverNotFound.
     */
    private boolean mAlbumNotFound = false;
    /**
     * Set by request() for detail 404111; the else-if there means at most one of the two flags is
     * ever true.
     */
    private boolean mCoverNotFound = false;

    public FriendsAlbumsCoverItemRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                         FriendsAlbumsCoverItemContext context, FriendsAlbumsCoverItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/api/3.0/albums/friends_cover/items/picture_item";
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("GET", uri, getQueryString());
        // Only NOT_FOUND is examined; every other status, success or failure, is returned as it
        // came, and a 404 with any other first detail stays NOT_FOUND.
        if (httpResponseStatus == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
            WebRequestErrorDetail webRequestErrorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404102")) {
                // アルバムが見つからない
                mAlbumNotFound = true;
                // Rewriting to SUCCEEDED makes a missing album a normal outcome, and result() then
                // skips body parsing because of the flag.
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            } else if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404111")) {
                // アルバムカバーが見つからない
                mCoverNotFound = true;
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }
        return httpResponseStatus;
    }

    @Override
    public FriendsAlbumsCoverItemResult result() {
        FriendsAlbumsCoverItemResult rtnVal = new FriendsAlbumsCoverItemResult();
        if (mAlbumNotFound) {
            rtnVal.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.ALBUM_NOT_FOUND;
            // An empty LibraryItem rather than null, so mItem is set on every non-null result.
            rtnVal.mItem = new LibraryItem();
        } else if (mCoverNotFound) {
            rtnVal.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.COVER_ITEM_NOT_FOUND;
            rtnVal.mItem = new LibraryItem();
        } else {
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                if (json == null) {
                    // A missing body joins the malformed-JSON path, so both end as a null result.
                    throw new JSONException("json == null");
                }
                rtnVal.mItem = JsonHelper.toLibraryItem(json, new LibraryItem());
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                rtnVal = null;
            }
        }
        return rtnVal;
    }

    @Override
    protected void onResponse(FriendsAlbumsCoverItemContext context, WebRequestManager.ResponseStatus responseStatus, FriendsAlbumsCoverItemResult result) {
        if (mListener != null) {
            mListener.onFriendsAlbumsCoverItemResponse(context, responseStatus, result);
        }
    }

    /**
     * Returns an empty string unless the context gives a non-empty id array and the helper turns
     * it into at least one value; those values then go under the helper's key name.
     */
    private String getQueryString() {
        StringBuffer buffer = new StringBuffer();
        int[] ids = mContext.getPartialIdList();
        if (ids != null && ids.length > 0) {
            List<String> v = WebRequestPartialResponseHelper.getParamValueForPartialResponse(ids);
            if (v != null && (!v.isEmpty())) {
                String key = WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse();
                appendQueryParamList(key, v, buffer);
            }
        }
        return buffer.toString();
    }

}
