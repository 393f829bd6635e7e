/*
 * Requests one page of the friends' album list with a GET carrying index, limit and order_by.
 * request() treats a 404 whose first error detail is 404102 as success and records it in
 * mNotFound. When that flag is set, result() returns an empty page (count 0, empty list) instead
 * of reading a body. Otherwise result() reads total_user_album_count and the albums array from the
 * JSON body, returning null if the body is missing or the array cannot be read. onResponse passes
 * the outcome to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAlbumsRequest extends WebRequestTask<FriendsAlbumsContext, FriendsAlbumsListener, FriendsAlbumsResult> {

    private static final String TAG = "FriendsAlbumsRequest";

    /**
     * Written only by request() and read by result(); stays false for every status except the
     * 404102 case.
     */
    private boolean mNotFound = false;

    public FriendsAlbumsRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, FriendsAlbumsContext context, FriendsAlbumsListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/api/3.0/albums/friends";
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("GET", uri, getQueryString());
        // 404102の場合は成功
        if (httpResponseStatus == HttpWebRequest.HttpResponseStatus.NOT_FOUND
                && isEqualsFirstErrorDetail("404102")) {
            mNotFound = true;
            httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
        }

        return httpResponseStatus;
    }

    @Override
    public FriendsAlbumsResult result() {
        FriendsAlbumsResult result = new FriendsAlbumsResult();
        if (mNotFound) {
            result.mTotalAlbums = 0;
            result.mAlbumList = new ArrayList<>();

        } else {
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                if (json == null) {
                    throw new JSONException("json == null");
                }
                // The total is optional; if the key is absent, mTotalAlbums keeps the value
                // FriendsAlbumsResult starts with.
                if (json.has("total_user_album_count")) {
                    result.mTotalAlbums = json.getInt("total_user_album_count");
                }
                // The albums key is required: getJSONArray throws JSONException when it is
                // missing, which yields a null result.
                result.mAlbumList = JsonHelper.toSharedAlbumItemList(json.getJSONArray("albums"));
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                result = null;
            }
        }
        return result;
    }

    @Override
    protected void onResponse(FriendsAlbumsContext context, WebRequestManager.ResponseStatus responseStatus, FriendsAlbumsResult result) {
        if (mListener != null) {
            mListener.onFriendsAlbumsResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer buffer = new StringBuffer();
        appendQueryParam("index", mContext.getIndex(), buffer);
        appendQueryParam("limit", mContext.getLimit(), buffer);
        // order_by is appended without an emptiness check, unlike the Ss collection list request,
        // which skips it when empty.
        appendQueryParam("order_by", mContext.getOrderBy(), buffer);
        return buffer.toString();
    }
}
