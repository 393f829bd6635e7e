/*
 * Fetches the cover picture item for friends' Ss collections from the /ext/api/1.0 share endpoint
 * with a GET that carries no query parameters. As in the album cover request, request() converts
 * two 404 error details into SUCCEEDED while setting mAlbumNotFound or mCoverNotFound. result()
 * uses those flags to return a placeholder LibraryItem with ALBUM_NOT_FOUND or
 * COVER_ITEM_NOT_FOUND, or else parses the JSON body. The flags live on the instance, so result()
 * depends on request() having run first. A missing or unparsable body makes the result null.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsSsCollectionCoverItemRequest extends WebRequestTask<FriendsSsCollectionCoverItemContext, FriendsSsCollectionCoverItemListener, FriendsSsCollectionCoverItemResult> {

    private static final String TAG = "FriendsSsCollectionCoverItemRequest";

    /**
     * True only after a 404 with first detail 404113.
     */
    private boolean mAlbumNotFound = false;
    /**
     * True only after a 404 with first detail 404101 that did not match 404113.
     */
    private boolean mCoverNotFound = false;

    public FriendsSsCollectionCoverItemRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                         FriendsSsCollectionCoverItemContext context, FriendsSsCollectionCoverItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/ext/api/1.0/share/albums/friends_cover/items/picture_item";
        // A null query string sends the request without parameters; nothing from the context is
        // used in this call.
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("GET", uri, null);
        if (httpResponseStatus == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
            WebRequestErrorDetail webRequestErrorDetail = getErrorDetail();
            // This endpoint uses 404113 for the missing album and 404101 for the missing cover,
            // not the codes of the /api/3.0 cover request.
            if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404113")) {
                // アルバムが見つからない
                mAlbumNotFound = true;
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            } else if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "404101")) {
                // アルバムカバーが見つからない
                mCoverNotFound = true;
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }
        // Other 404 details and all other statuses are returned unchanged, with both flags left
        // false.
        return httpResponseStatus;
    }

    @Override
    public FriendsSsCollectionCoverItemResult result() {
        FriendsSsCollectionCoverItemResult rtnVal = new FriendsSsCollectionCoverItemResult();
        if (mAlbumNotFound) {
            rtnVal.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.ALBUM_NOT_FOUND;
            rtnVal.mItem = new LibraryItem();
        } else if (mCoverNotFound) {
            rtnVal.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.COVER_ITEM_NOT_FOUND;
            rtnVal.mItem = new LibraryItem();
        } else {
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                if (json == null) {
                    throw new JSONException("json == null");
                }
                // On this parsed path mCoverItemResult is not assigned and keeps the result
                // object's initial value.
                rtnVal.mItem = JsonHelper.toLibraryItem(json, new LibraryItem());
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                rtnVal = null;
            }
        }
        return rtnVal;
    }

    @Override
    protected void onResponse(FriendsSsCollectionCoverItemContext context, WebRequestManager.ResponseStatus responseStatus, FriendsSsCollectionCoverItemResult result) {
        if (mListener != null) {
            mListener.onFriendsSsCollectionCoverItemResponse(context, responseStatus, result);
        }
    }
}
