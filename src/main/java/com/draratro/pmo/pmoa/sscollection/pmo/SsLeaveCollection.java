/*
 * Sends a withdraw request for one shared collection through WebRequestManager and reports only
 * the resulting status to the caller. requestToLeaveSsCollection validates the connection, id and
 * listener, then posts the request with the listener as user data. onWithdrawSsCollectionResponse
 * recovers that listener and calls onSsCollectionLeft. It keeps no mRequestSet entry, so repeated
 * calls each post a request and each get a callback.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.WithdrawSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.WithdrawSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.WithdrawSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsLeaveCollection extends SsCommand implements WithdrawSsCollectionListener {

    private static final String TAG = "SsLeaveCollection";

    public void requestToLeaveSsCollection(final PmoSsConnect pmoSsConnect, final String ssCollectionId,
            final PmoSsConnect.SsCollecitonLeaveListener ssCollecitonLeaveListener) throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        WebRequestManager wrm = super.getVerifiedRequestManager(pmoSsConnect);

        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(ssCollecitonLeaveListener);

        wrm.postWithdrawSsCollectionRequest(ssCollectionId, ssCollecitonLeaveListener, this);
    }

    /***********************************
     * Callback
     ***********************************/

    @Override
    public void onWithdrawSsCollectionResponse(final WithdrawSsCollectionContext requestContext,
                                    final WebRequestManager.ResponseStatus responseStatus,
                                    final WithdrawSsCollectionResult requestResult) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        PmoSsConnect.SsCollecitonLeaveListener userListener = null;
        WebRequestManager.ResponseStatus ssResStt = responseStatus;

        try {

            PmoSsVerifier.verifyRequestContext(requestContext);

            Object userData = requestContext.getUserData();
            // instanceof is false for null, so this one test rejects user data that is missing as
            // well as user data of the wrong type.
            if (!(userData instanceof PmoSsConnect.SsCollecitonLeaveListener)) {
                throw new IllegalStateException("userData != SsCollecitonLeaveListener");
            }
            userListener = (PmoSsConnect.SsCollecitonLeaveListener) userData;

            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(requestResult);

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            // A SUCCEEDED response that fails the context or result check is reported as UNKNOWN;
            // any other status passes through unchanged.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                ssResStt = responseStatus;
            } else {
                ssResStt = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // Without a recovered listener, the failure is only logged.
        if (userListener != null) {
            userListener.onSsCollectionLeft(ssResStt);
        }

    }

}
