/*
 * Fetches a page of the user's personal albums over GET and turns the JSON body into a
 * UserAlbumsResult. request() sends index, limit and order_by from the context. When the server
 * answers not-found with first error detail 404102, request() records that in mNotFound and
 * reports success instead. result() then reads mNotFound or the body held by the shared
 * mHttpWebRequest, so it depends on request() having run first, and onResponse hands the outcome
 * to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// albums/personal request
public class UserAlbumsRequest extends WebRequestTask<UserAlbumsContext, UserAlbumsListener, UserAlbumsResult> {

    private static final String TAG = "UserAlbumsRequest";

    /**
     * Set only by request(); when true, result() skips parsing and returns an empty album list
     * with a total of zero.
     */
    private boolean mNotFound = false;

    public UserAlbumsRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            UserAlbumsContext context,
            UserAlbumsListener listener) {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    /**
     * All three parameters are appended on every call, whatever their values, in the order index,
     * limit, order_by.
     */
    private String getQueryString() {
        StringBuffer query = new StringBuffer();
        appendQueryParam("index", mContext.getIndex(), query);
        appendQueryParam("limit", mContext.getLimit(), query);
        appendQueryParam("order_by", mContext.getOrderBy(), query);
        return query.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/albums/personal";
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", url, getQueryString());
        // Any other not-found response, or one whose first error detail differs, is returned
        // unchanged as a failure.
        if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND && isEqualsFirstErrorDetail("404102")) {
            mNotFound = true;
            status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
        }
        return status;
    }

    @Override
    public UserAlbumsResult result() {
        UserAlbumsResult albums = new UserAlbumsResult();

        if (mNotFound) {
            albums.mTotalAlbums = 0;
            albums.mAlbumList = new ArrayList<>();
        } else {
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                // When the count key is absent the total keeps the value UserAlbumsResult starts
                // with, while a missing albums array makes getJSONArray throw and ends in a null
                // result.
                if (json.has("total_user_album_count")) {
                    albums.mTotalAlbums = json.getInt("total_user_album_count");
                }
                JSONArray array = json.getJSONArray("albums");
                albums.mAlbumList = JsonHelper.toAlbumItemList(array);
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                albums = null;
            }
        }

        return albums;
    }

    @Override
    protected void onResponse(
            UserAlbumsContext context,
            WebRequestManager.ResponseStatus status,
            UserAlbumsResult result) {
        // Without a listener the result is simply dropped.
        if (mListener != null) {
            mListener.onUserAlbumsResponse(context, status, result);
        }
    }

}
