/*
 * Fetches the library's cover item with a GET and reports whether it was found. request() sends
 * the query, and on a 404 it checks the first error detail. Two specific codes are rewritten to
 * SUCCEEDED and recorded in mItemNotFound or mCoverNotFound. result() checks those flags before
 * anything else. Either flag gives a result with the matching CoverItemResultStatus and an empty
 * LibraryItem, and the body is not read. Otherwise the body is parsed into a LibraryItem. Because
 * the flags carry state from request() to result(), both must run in that order on the same
 * instance.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsCoverItemResult;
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

/**
 * Library > 総合ライブラリ
 * 総合ライブラリのカバーアイテムを取得する。
 */
public class LibraryItemsCoverItemRequest extends WebRequestTask<LibraryItemsCoverItemContext, LibraryItemsCoverItemListener,LibraryItemsCoverItemResult> {

    private static final String TAG = LibraryItemsCoverItemRequest.class.getSimpleName();

    /**
     * request() sets this when the 404 detail is "404101". result() checks it before the cover
     * flag and maps it to ALBUM_NOT_FOUND.
     */
    private boolean mItemNotFound = false;
    /**
     * request() sets this only when the detail is "404110" and the first code did not match, so at
     * most one of the two flags is ever true.
     */
    private boolean mCoverNotFound = false;

    /**
     * @param serverUrl サーバーのURL
     * @param context コンテキスト
     * @param listener リスナー
     */
    public LibraryItemsCoverItemRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                        LibraryItemsCoverItemContext context, LibraryItemsCoverItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/api/3.0/items/cover";

        HttpWebRequest.HttpResponseStatus status;
        status = mHttpWebRequest.sendRequest("GET", path, getQueryString());
        // アルバムが見つからないとき
        if (status == HttpWebRequest.HttpResponseStatus.NOT_FOUND) {
            // The error detail is fetched once and tested against both codes, and "404101" is
            // checked first. Any other 404 detail leaves the status as NOT_FOUND with both flags
            // false.
            WebRequestErrorDetail errorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404101")) {
                mItemNotFound = true;
                // The status is rewritten to SUCCEEDED so the missing album reaches the listener
                // as a normal result carrying ALBUM_NOT_FOUND, not as an error status.
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
            // カバーアイテム未指定のとき
            else if (isEqualsFirstErrorDetailFromDetail(errorDetail, "404110")) {
                mCoverNotFound = true;
                // The same rewrite applies here: "no cover set" becomes a successful response
                // whose result status is COVER_ITEM_NOT_FOUND.
                status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            }
        }
        return status;
    }

    @Override
    public LibraryItemsCoverItemResult result() {
        LibraryItemsCoverItemResult result = new LibraryItemsCoverItemResult();

        if (mItemNotFound) {
            // アルバムが消えている
            result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.ALBUM_NOT_FOUND;
            // An empty LibraryItem is set so the listener gets a non-null item even when nothing
            // was found. The body is not read on this branch.
            result.mItem = new LibraryItem();
        } else if (mCoverNotFound) {
            // カバーアイテム未指定のとき
            result.mCoverItemResult = CoverItemResultBase.CoverItemResultStatus.COVER_ITEM_NOT_FOUND;
            result.mItem = new LibraryItem();
        } else {
            // json解析
            try {
                JSONObject jsonBody = mHttpWebRequest.getBodyJson();

                if (null == jsonBody) {
                    // A missing body is treated the same as a parse failure, and the listener
                    // receives a null result.
                    PmoLog.e(TAG, "jsonBody == null");
                    result = null;
                } else {
                    result.mItem = JsonHelper.toLibraryItem(jsonBody, new LibraryItem());
                }
            } catch (JSONException e) {
                PmoLog.e(TAG, e);
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onResponse(LibraryItemsCoverItemContext context, WebRequestManager.ResponseStatus responseStatus, LibraryItemsCoverItemResult result) {
        if (mListener != null) {
            mListener.onLibraryItemsCoverItemResponse(context, responseStatus, result);
        }
    }

    /**
     * This returns an empty string, not null, when there are no partial ids or the helper gives no
     * values. An unusable value list is skipped without logging.
     */
    private String getQueryString() {
        StringBuffer query = new StringBuffer();

        int[] partialIdList = mContext.getPartialIdList();
        if (partialIdList != null && partialIdList.length > 0) {
            List<String> valuesList;
            valuesList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
            if (valuesList != null && !valuesList.isEmpty()) {
                String name = WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse();
                appendQueryParamList(name, valuesList, query);
            }
        }
        return query.toString();
    }
}
