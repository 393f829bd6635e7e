/*
 * Updates one item's title, description and orientation with a PUT to that item's metadata
 * endpoint. Only fields the context actually sets are sent. The reply body is ignored, result()
 * returns an empty object, and onResponse forwards it with the status to the listener when one is
 * set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

public class UpdateItemRequest extends WebRequestTask<UpdateItemContext,
                                                      UpdateItemListener,
                                                      UpdateItemResult> {

    private static final String TAG = "UpdateItemRequest";

    public UpdateItemRequest(String serverUrl, String userAgent,
            String accessToken, String accessTokenSecret,
            UpdateItemContext context,
            UpdateItemListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * A null title or description is left out here. An empty string passes the null check and goes
     * to the accept-empty helper, so it is not dropped at this level. Orientation uses -1 to mean
     * not set: 90 is appended, and -1 adds nothing. If all three are unset, the method returns an
     * empty string.
     */
    private String getQueryString() {
        StringBuffer sb = new StringBuffer();
        String title = mContext.getTitle();
        if (null != title) {
            appendQueryParamAcceptEmptyString("title", title, sb);
        }
        String desc = mContext.getDescription();
        if (null != desc) {
            appendQueryParamAcceptEmptyString("description", desc, sb);
        }
        int orientation = mContext.getOrientation();
        if (-1 != orientation) {
            appendQueryParam("orientation", orientation, sb);
        }
        return sb.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/items/{item_id}/metadata";
        // The {item_id} placeholder is replaced literally with the context id, with no escaping.
        requestUrl = requestUrl.replace("{item_id}", mContext.getId());
        return mHttpWebRequest.sendRequest("PUT", requestUrl, getQueryString());
    }

    @Override
    public UpdateItemResult result() {
        // 特に何もなし
        return new UpdateItemResult();
    }

    @Override
    protected void onResponse(UpdateItemContext context,
            WebRequestManager.ResponseStatus status,
            UpdateItemResult result) {
        // With no listener set, the response is dropped.
        if (mListener != null) {
            mListener.onUpdateItemResponse(context, status, result);
        }
    }

}
