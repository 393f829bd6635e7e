/*
 * Fetches the participant list of one shared collection through WebRequestManager and hands it
 * back to the caller's listener. requestSsParticipantList validates the connection, listener and
 * collection id, records the id in the inherited mRequestSet, and posts the request. The caller's
 * listener goes along as user data, and this object is the response listener.
 * onSsCollectionJoinedListResponse later recovers that listener from the request context, clears
 * the id from mRequestSet, and reports the status, id and participant list.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionJoinedListContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionJoinedListListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionJoinedListResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.List;

class SsGetParticipantList extends SsCommand implements SsCollectionJoinedListListener {

    private static final String TAG = "SsGetParticipantList";

    public void requestSsParticipantList(final PmoSsConnect pmoSsConnect, final String ssCollectionId, final PmoSsConnect.SsParticipantListListener ssParticipantListListener)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.d(TAG);

        WebRequestManager wrm = super.getVerifiedRequestManager(pmoSsConnect);

        PmoSsVerifier.verifySsListener(ssParticipantListListener);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);

        /* request */
        PmoSsVerifier.verifySsListener(ssParticipantListListener);
        // A second call for the same collection before the response arrives posts nothing, and its
        // listener is never called; only the first caller's listener receives the result.
        if (!mRequestSet.contains(ssCollectionId)) {
            mRequestSet.add(ssCollectionId);
            wrm.postSsCollectionJoinedListRequest(ssCollectionId, ssParticipantListListener, this);
        }

    }

    /***********************************
     * Callback
     ***********************************/

    @Override
    public void onSsCollectionJoinedListResponse(
                                    final SsCollectionJoinedListContext requestContext,
                                    final WebRequestManager.ResponseStatus responseStatus,
                                    final SsCollectionJoinedListResult requestResult) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        PmoSsConnect.SsParticipantListListener userListener = null;
        String ssCollectionId = null;
        List<SsParticipantItem> plist = null;
        WebRequestManager.ResponseStatus ssResStt = responseStatus;

        try {

            PmoSsVerifier.verifyRequestContext(requestContext);

            Object userData = requestContext.getUserData();
            if (userData == null || !(userData instanceof PmoSsConnect.SsParticipantListListener)) {
                throw new IllegalStateException("invalid userData");
            }
            userListener = (PmoSsConnect.SsParticipantListListener)userData;
            ssCollectionId = requestContext.getSsCollectionId();
            // Removing the id before the status and result checks frees the collection for a new
            // request even when this response turns out to be a failure.
            mRequestSet.remove(ssCollectionId);

            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(requestResult);

            plist = requestResult.mParticipantItem;
            if (plist == null) {
                throw new IllegalStateException("participantList == null");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            // A non-success server status is passed through; if the server said SUCCEEDED but a
            // check failed, UNKNOWN is reported instead. For example, SUCCEEDED with a null
            // mParticipantItem reaches the listener as UNKNOWN with plist null.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                ssResStt = responseStatus;
            } else {
                ssResStt = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // If the context or user data could not be read, there is no listener to call and the
        // failure is only logged.
        if (userListener != null) {
            userListener.onSsParticipantListFetched(ssResStt, ssCollectionId, plist);
        }

    }

}
