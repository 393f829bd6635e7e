/*
 * Posts to the recipients endpoint of one Ss collection, whose id is placed in the URL path and
 * also sent as the openalbum_id parameter. request() maps a failed call whose first error detail
 * is 400201 to LIMIT_REACHED and returns every other status unchanged. result() has no flags to
 * consult: it always hands the JSON body and a new list to JsonHelper.toSsRecipientItemList and
 * returns null on JSONException. onResponse passes the outcome to the listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.InvitationUrlSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.InvitationUrlSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.InvitationUrlSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import org.json.JSONException;

public class InvitationUrlSsCollectionRequest
        extends WebRequestTask<InvitationUrlSsCollectionContext, InvitationUrlSsCollectionListener, InvitationUrlSsCollectionResult> {

    private static final String TAG = "InvitationUrlSsCollectionRequest";

    public InvitationUrlSsCollectionRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                           InvitationUrlSsCollectionContext context, InvitationUrlSsCollectionListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String uri = mServerUrl + "/ext/api/1.0/share/albums/{openalbum_id}/recipients";
        // The id from the context replaces the {openalbum_id} placeholder; String.replace throws
        // NullPointerException for a null id, so the context must supply one.
        String target = uri.replace("{openalbum_id}", mContext.getSsCollectionId());
        HttpWebRequest.HttpResponseStatus httpResponseStatus = mHttpWebRequest.sendRequest("POST", target, getQueryString());

        if (HttpWebRequest.HttpResponseStatus.SUCCEEDED != httpResponseStatus) {
            WebRequestErrorDetail webRequestErrorDetail = getErrorDetail();
            // Only 400201 is translated; LIMIT_REACHED gives that case its own status, separate
            // from other failures.
            if (isEqualsFirstErrorDetailFromDetail(webRequestErrorDetail, "400201")) {
                httpResponseStatus = HttpWebRequest.HttpResponseStatus.LIMIT_REACHED;
            }
        }

        return httpResponseStatus;
    }

    @Override
    public InvitationUrlSsCollectionResult result() {
        InvitationUrlSsCollectionResult result = new InvitationUrlSsCollectionResult();
        try {
            // The body goes to the helper as returned, with a fresh list to fill; any
            // JSONException the helper raises makes the whole result null.
            result.mSsInvitedRecipients = JsonHelper.toSsRecipientItemList(
                    mHttpWebRequest.getBodyJson(),
                    new ArrayList<>());
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onResponse(InvitationUrlSsCollectionContext context,WebRequestManager.ResponseStatus responseStatus, InvitationUrlSsCollectionResult result) {
        if (mListener != null) {
            mListener.onInvitationUrlSsCollectionResponse(context, responseStatus, result);
        }
    }

    private String getQueryString() {
        StringBuffer buffer = new StringBuffer();
        // The same id used in the path is repeated here as a parameter.
        appendQueryParam("openalbum_id", mContext.getSsCollectionId(), buffer);
        return buffer.toString();
    }

}
