/*
 * Posts a list of e-mail addresses to the recipients endpoint of one Ss collection. It uses the
 * same endpoint as the invitation URL request, but sends an emails parameter instead of
 * openalbum_id. request() fills the collection id into the path, sends the POST and turns a
 * failure whose first error detail is 400201 into LIMIT_REACHED. result() parses the JSON body
 * into the invited recipient list with JsonHelper.toSsRecipientItemList, returning null if a
 * JSONException is thrown. onResponse forwards context, status and result to the listener when
 * present.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.InviteSsCollectionByMailContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.InviteSsCollectionByMailListener;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionByMailResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;

public class InviteSsCollectionByMailRequest
        extends WebRequestTask<InviteSsCollectionByMailContext, InviteSsCollectionByMailListener, InviteSsCollectionByMailResult> {

    private static final String TAG = "InviteSsCollectionByMailRequest";

    public InviteSsCollectionByMailRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                                   InviteSsCollectionByMailContext context, InviteSsCollectionByMailListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/recipients";
        // String.replace needs a non-null id; a null would throw NullPointerException before any
        // request is sent.
        String target = uri.replace("{openalbum_id}", mContext.getSsCollectionId());
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("POST", target, getQueryString());

        // Every non-success status is checked, not only 404; statuses other than the 400201 case
        // are returned unchanged.
        if (HttpWebRequest.HttpResponseStatus.SUCCEEDED != httpResponseStatus) {
            WebRequestErrorDetail webRequestErrorDetail = getErrorDetail();
            if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "400201")) {
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.LIMIT_REACHED;
            }
        }
        return httpResponseStatus;
    }

    @Override
    public InviteSsCollectionByMailResult result() {
        InviteSsCollectionByMailResult result = new InviteSsCollectionByMailResult();
        try {
            // Same parsing as the invitation URL request, but stored in mInvitedRecipients; the
            // list passed in is new on every call.
            result.mInvitedRecipients = JsonHelper.toSsRecipientItemList(
                    mHttpWebRequest.getBodyJson(),
                    new ArrayList<>());
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(InviteSsCollectionByMailContext context, WebRequestManager.ResponseStatus responseStatus, InviteSsCollectionByMailResult result) {
        if (mListener != null) {
            mListener.onInviteSsCollectionByMailResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer buffer = new StringBuffer();
        // All addresses go under the single key emails through appendQueryParamList; the list is
        // passed as the context returns it, with no null or empty check here.
        appendQueryParamList("emails", mContext.getEmailList(), buffer);
        return buffer.toString();
    }
}
