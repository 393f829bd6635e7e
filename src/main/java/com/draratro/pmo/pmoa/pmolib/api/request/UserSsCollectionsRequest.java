/*
 * Lists the user's shared albums, found under "openalbums" in the JSON, one page at a time.
 * request() sends the query from getQueryString as a GET and checks the first error detail on any
 * non-success status. Code 404113 is treated as an empty listing by setting mIsNotFound and
 * reporting success, while 404200 is only logged and stays a failure. result() returns an empty
 * list when mIsNotFound is set and otherwise parses the body, and onResponse forwards everything
 * to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSsCollectionsRequest extends
        WebRequestTask<UserSsCollectionsContext, UserSsCollectionsListener, UserSsCollectionsResult> {

    private static final String TAG = "UserSsCollectionsRequest";

    /**
     * Set only by request(); when true, result() returns an empty list and a zero total without
     * reading the body.
     */
    private boolean mIsNotFound = false;

    public UserSsCollectionsRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            UserSsCollectionsContext context,
            UserSsCollectionsListener listener) {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    private String getQueryString() {
        StringBuffer query = new StringBuffer();
        appendQueryParam("index", mContext.getIndex(), query);
        appendQueryParam("limit", mContext.getLimit(), query);
        // TextUtils.isEmpty covers both null and "", so an unset or empty order leaves the
        // parameter out of the query entirely.
        if (!TextUtils.isEmpty(mContext.getOrderBy())) {
            appendQueryParam("order_by", mContext.getOrderBy(), query);
        }
        return query.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/ext/api/1.0/share/albums/personal";
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", url, getQueryString());
        
        // The error detail is examined for every failure status, not only not-found, so a 404113
        // code under any status is turned into success.
        if (HttpWebRequest.HttpResponseStatus.SUCCEEDED != status) {
            WebRequestErrorDetail detail = getErrorDetail();
            // openのAlbumが見つからない場合
            if (isEqualsFirstErrorDetailFromDetail(detail, "404113"))
            {
                PmoLog.e(TAG,
                        "404 [404112] : OpenAlbum not found - or token might be invalid.");
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
                mIsNotFound = true;
            } else if (isEqualsFirstErrorDetailFromDetail(detail, "404200")) {
                // This branch only logs; the status is left as a failure.
                PmoLog.e(TAG, "404 [404200] : Index out of range.");
            }
        }
        return status;
    }

    @Override
    public UserSsCollectionsResult result() {
        UserSsCollectionsResult result = new UserSsCollectionsResult();

        if (mIsNotFound) {
            result.mSsCollections = new ArrayList<>();
            result.mTotalSsCollectionCount = 0;
        } else {
            try {
                JSONObject json;
                JSONArray array;

                json = mHttpWebRequest.getBodyJson();
                // A null body becomes a JSONException so it ends in the same null result as
                // malformed JSON.
                if (json == null) {
                    throw new JSONException("json is null.");
                }
                // Without the count key the total keeps the result's starting value, while a
                // missing openalbums array makes getJSONArray throw and the result becomes null.
                if (json.has("total_openalbum_count")) {
                    result.mTotalSsCollectionCount = json.getInt("total_openalbum_count");
                }
                array = json.getJSONArray("openalbums");
                result.mSsCollections = JsonHelper.toSsCollectionItems(array);
            }
            catch (JSONException e) {
                PmoLog.e(TAG, e);
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(
            UserSsCollectionsContext context,
            WebRequestManager.ResponseStatus status,
            UserSsCollectionsResult result) {
        if (mListener != null) {
            mListener.onUserSsCollectionsResponse(context, status, result);
        }
    }
}
