/*
 * Fetches one library item by id with a GET and can narrow the returned fields through a
 * partial-response parameter built from the context's partial id list. request() puts the id into
 * the path and sends it with the query from getQueryString(). result() converts the body that
 * mHttpWebRequest stored into a LibraryItem through JsonHelper. onResponse() forwards the context,
 * status and result to the listener when one is set. A JSON conversion failure gives a null result
 * rather than a partly filled one.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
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
 * 総合ライブラリから Item を単一に取得する。
 */
public class LibraryItemRequest extends WebRequestTask<LibraryItemContext, LibraryItemListener, LibraryItemResult> {
    private static final String TAG = LibraryItemRequest.class.getSimpleName();

    /**
     * @param serverUrl サーバーのURL
     * @param context コンテキスト
     * @param listener リスナー
     */
    public LibraryItemRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                             LibraryItemContext context, LibraryItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String path = mServerUrl + "/api/3.0/items/{item_id}";
        // The id replaces the placeholder literally, with no encoding. A null id would make
        // replace throw.
        String replacePath = path.replace("{item_id}", mContext.getId());
        return mHttpWebRequest.sendRequest("GET", replacePath, getQueryString());
    }

    @Override
    public LibraryItemResult result() {
        LibraryItemResult result = new LibraryItemResult();
        try {
            JSONObject jsonBody = mHttpWebRequest.getBodyJson();
            // A fresh LibraryItem is handed to JsonHelper to fill. The result stays non-null only
            // if the conversion raises no JSONException.
            result.mItem = JsonHelper.toLibraryItem(jsonBody, new LibraryItem());

        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }

        return result;
    }

    @Override
    protected void onResponse(LibraryItemContext context, WebRequestManager.ResponseStatus responseStatus, LibraryItemResult result) {
        if (mListener != null) {
            mListener.onLibraryItemResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        // Here the query starts as null, not as an empty buffer. So when the partial id array is
        // null or empty, or the helper gives no values, the GET is sent with a null query.
        String query = null;

        int[] partialIdList = mContext.getPartialIdList();
        if (partialIdList != null && partialIdList.length > 0) {
            StringBuffer qs = new StringBuffer();
            List<String> valueList = WebRequestPartialResponseHelper.getParamValueForPartialResponse(partialIdList);
            if (valueList == null || valueList.isEmpty()) {
                // This only logs. The request still goes out, with a null query and no
                // partial-response parameter.
                PmoLog.e(TAG, "valueList is invalid.");

            } else {
                String name = WebRequestPartialResponseHelper.getApiKeyNameForPartialResponse();
                // The helper supplies both the parameter name and the values mapped from the ids.
                // The whole value list is appended under that one name.
                appendQueryParamList(name, valueList, qs);
                query = qs.toString();
            }
        }
        return query;
    }
}
