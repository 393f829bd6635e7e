/*
 * Files an abuse report by POSTing an indexed list of categories to
 * /api/3.0/application/pmo/abuse, one category per reason the context sets. It also sends the
 * album or shared-album ID being reported. The response body is not read: result() returns an
 * empty ReportAbuseResult, and the listener learns the outcome only from the status.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.ReportAbuseContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ReportAbuseListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ReportAbuseResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;

/**
 * 不正申告
 */
public class ReportAbuseRequest extends WebRequestTask<ReportAbuseContext, ReportAbuseListener, ReportAbuseResult> {

    private static final String TAG = ReportAbuseRequest.class.getSimpleName();

    public ReportAbuseRequest(String serverUrl, String userAgent,
                              String accessToken, String accessTokenSecret,
                              ReportAbuseContext context, ReportAbuseListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * This writes the id and details keys for one category under the same index, using
     * appendQueryParamAcceptEmptyString for both.
     */
    private void appendAbuseQueryParam(int index, String id, String information, StringBuffer buf) {
        appendQueryParamAcceptEmptyString("categories[" + index + "].id", id, buf);
        appendQueryParamAcceptEmptyString("categories[" + index + "].details", information, buf);
    }

    private String getQueryString() {
        StringBuffer buf = new StringBuffer();

        // paramIndex grows only for non-null reasons, so the indices have no gaps. For example, if
        // only Hate and Other are set, they are sent as categories[0] (Hate) and categories[1]
        // (Other).
        int paramIndex = 0;

        if (mContext.getReasonNudity() != null) {
            appendAbuseQueryParam(paramIndex++, "Nudity", mContext.getReasonNudity(), buf);
        }
        if (mContext.getReasonHate() != null) {
            appendAbuseQueryParam(paramIndex++, "Hate", mContext.getReasonHate(), buf);
        }
        if (mContext.getReasonViolent() != null) {
            appendAbuseQueryParam(paramIndex++, "Violent", mContext.getReasonViolent(), buf);
        }
        if (mContext.getReasonCopyright() != null) {
            appendAbuseQueryParam(paramIndex++, "Copyright", mContext.getReasonCopyright(), buf);
        }
        if (mContext.getReasonOther() != null) {
            appendAbuseQueryParam(paramIndex++, "Other", mContext.getReasonOther(), buf);
        }
        // TextUtils.isEmpty skips both null and "". If both target IDs are set, albumId and
        // openalbumId are both sent.
        if (!TextUtils.isEmpty(mContext.getTargetAlbumId())) {
            appendQueryParamAcceptEmptyString("albumId", mContext.getTargetAlbumId(), buf);
        }
        if (!TextUtils.isEmpty(mContext.getTargetSsCollectionId())) {
            appendQueryParamAcceptEmptyString("openalbumId", mContext.getTargetSsCollectionId(), buf);
        }

        return buf.toString();
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/application/pmo/abuse";
        return mHttpWebRequest.sendRequest("POST", url, getQueryString());
    }

    @Override
    public ReportAbuseResult result() {
        // No fields are set, because nothing from the reply is parsed.
        return new ReportAbuseResult();
    }

    @Override
    protected void onResponse(ReportAbuseContext context, WebRequestManager.ResponseStatus status,
            ReportAbuseResult result) {
        // With no listener, the response is dropped.
        if(mListener != null) {
            mListener.onReportAbuseResponse(mContext, status, result);
        }
    }
}
