/*
 * Fetches the picture item that serves as cover of the user's personal shared album, and reports
 * why none exists when the server says so. request() sends a GET without query and, on a not-found
 * status, inspects the error detail. Code 404113 sets mAlbumNotFound, 404101 sets mCoverNotFound,
 * and either one turns the status into success. result() reads those flags first and parses the
 * body only when neither is set; onResponse passes the outcome to the listener.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSsCollectionCoverItemRequest extends
WebRequestTask<UserSsCollectionCoverItemContext, UserSsCollectionCoverItemListener, UserSsCollectionCoverItemResult>
{
    private static final String TAG = "UserSsCollectionCoverItemRequest";

    /**
     * The two flags exclude each other: request() sets at most one, and result() checks
     * mAlbumNotFound before mCoverNotFound.
     */
    private boolean mAlbumNotFound = false;
    private boolean mCoverNotFound = false;

    public UserSsCollectionCoverItemRequest(
            String serverUrl,
            String userAgent,
            String oauthToken,
            String oauthTokenSecret,
            UserSsCollectionCoverItemContext context,
            UserSsCollectionCoverItemListener listener)
    {
        super(serverUrl, userAgent, oauthToken, oauthTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/ext/api/1.0/share/albums/personal_cover/items/picture_item";
        HttpWebRequest.HttpResponseStatus status = mHttpWebRequest.sendRequest("GET", url, null);
        if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
            // The detail is fetched once here and reused for both code comparisons.
            WebRequestErrorDetail detail = getErrorDetail();
            
            // openのAlbumが存在していない場合
            if (isEqualsFirstErrorDetailFromDetail(detail, "404113"))
            {
                mAlbumNotFound = true;
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
            // openのAlbumに追加されたメディアがない場合
            else if (isEqualsFirstErrorDetailFromDetail(detail, "404101"))
            {
                mCoverNotFound = true;
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }
        // A not-found with any other code, or any other failure status, comes back unchanged.
        return status;
    }

    @Override
    public UserSsCollectionCoverItemResult result() {
        UserSsCollectionCoverItemResult result = new UserSsCollectionCoverItemResult();

        // Both not-found cases still produce a non-null result with an empty item, so a listener
        // can tell them apart from a parse failure, which yields null.
        if (mAlbumNotFound) {
            result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.ALBUM_NOT_FOUND;
            // 空のitemをセット
            result.mItem = new LibraryItem();
        } else if (mCoverNotFound) {
            result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.COVER_ITEM_NOT_FOUND;
            // 空のitemをセット
            result.mItem = new LibraryItem();
        } else {
            try {
                JSONObject json;
                json = mHttpWebRequest.getBodyJson();
                // A null body is turned into a JSONException so it takes the same path as
                // malformed JSON and yields a null result.
                if (json == null) {
                    throw new JSONException("json == null");
                }
                result.mItem = JsonHelper.toLibraryItem(json, new LibraryItem());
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
            UserSsCollectionCoverItemContext context,
            WebRequestManager.ResponseStatus status,
            UserSsCollectionCoverItemResult result) {
        if (mListener != null) {
            mListener.onUserSsCollectionCoverItemResponse(context, status, result);
        }
    }
}
