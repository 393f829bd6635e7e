/*
 * Expels one guest from a collection and tells the caller's listener the outcome together with the
 * collection ID. The single user ID is wrapped into a one-element list because the request
 * manager's expel call takes a list. The caller's listener rides along as the request's user data.
 * The response handler recovers it from the context, checks status and result, and calls back
 * once.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.ExpelGuestFromSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ExpelGuestFromSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ExpelGuestFromSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

class SsDeleteParticipant extends SsCommand implements ExpelGuestFromSsCollectionListener {

    private static final String TAG = "SsDeleteParticipant";

    public void requestToExpelSsGuest(PmoSsConnect connect, String ssCollectionId,
            String userIdIn, PmoSsConnect.SsExpelGuestListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(userDataIn);
        // All three arguments are checked before the list is built or anything is posted, so a bad
        // ID or listener throws without a request being sent.
        PmoSsVerifier.verifyUserId(userIdIn);

        ArrayList<String> userIdList = new ArrayList<String>(1);
        userIdList.add(userIdIn);

        // post
        Object userData = userDataIn;
        mgr.postExpelGuestFromSsCollectionRequest(ssCollectionId, userIdList, userData, this);
    }

    @Override
    public void onExpelGuestFromSsCollectionResponse(ExpelGuestFromSsCollectionContext context,
            WebRequestManager.ResponseStatus status, ExpelGuestFromSsCollectionResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsExpelGuestListener userData = null;
        String ssCollectionId = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            // The collection ID is taken from the context before the listener and status checks,
            // so a failed response still names its collection.
            ssCollectionId = context.getSsCollectionId();

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsConnect.SsExpelGuestListener) {
                userData = (PmoSsConnect.SsExpelGuestListener) obj;
            } else {
                throw new IllegalStateException("userData != SsExpelGuestListener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A failure status is kept as it is; only a SUCCEEDED status whose later checks threw
            // is rewritten to UNKNOWN.
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // The callback is skipped only when the user data was missing or of the wrong type.
        if (userData != null) {
            userData.onSsGuestExpelled(status, ssCollectionId);
        }
    }
}
