/*
 * Fetches the details of one collection and hands them to the caller's listener, collapsing
 * repeated requests for the same collection while one is in flight. The inherited mRequestSet
 * holds the IDs of collections with a request outstanding. The request side adds an ID before
 * posting, and the response handler removes it once the context passes its check. The handler then
 * recovers the listener from the context's user data, checks status and result, and calls back
 * with the collection info or null.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsGetCollectionInfo extends SsCommand implements SsCollectionInfoListener {

    private static final String TAG = "SsGetCollectionInfo";

    public void requestSsCollectionInfo(PmoSsConnect connect, String ssCollectionId,
            PmoSsConnect.SsCollecitonInfoListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(userDataIn);

        // post, unless a request for this collection is already pending
        if (!mRequestSet.contains(ssCollectionId)) {
            mRequestSet.add(ssCollectionId);

            Object userData = userDataIn;
            mgr.postSsCollectionInfoRequest(ssCollectionId, userData, this);
        }
    }

    @Override
    public void onSsCollectionInfoResponse(SsCollectionInfoContext context,
            WebRequestManager.ResponseStatus status, SsCollectionInfoResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsCollecitonInfoListener userData = null;
        SsCollectionItem collectionInfo = null;
        String ssCollectionId = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            ssCollectionId = context.getSsCollectionId();
            // The ID is removed right after the context check, before the listener, status and
            // result checks, so a failed response still lets the next call post a fresh request.
            mRequestSet.remove(ssCollectionId);

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsConnect.SsCollecitonInfoListener) {
                userData = (PmoSsConnect.SsCollecitonInfoListener) obj;
            } else {
                throw new IllegalStateException("userData != SsCollecitonInfoListener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);
            collectionInfo = result.mSsCollectionInfo;
            // A missing info object counts as a failure; with a SUCCEEDED status the listener
            // receives UNKNOWN and a null item.
            if (collectionInfo == null) {
                throw new IllegalStateException("collectionInfo == null");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // Only a SUCCEEDED status is replaced by UNKNOWN here; a failure status from the
            // server reaches the listener unchanged.
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // No listener means nothing to notify, so an unrecoverable context or user data is only
        // logged.
        if (userData != null) {
            userData.onSsCollectionInfoFetched(status, ssCollectionId, collectionInfo);
        }
    }
}
