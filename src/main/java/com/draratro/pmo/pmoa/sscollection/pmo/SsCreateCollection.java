/*
 * Sends a create-collection request through the verified WebRequestManager and turns the
 * asynchronous reply into one call on the caller's listener. The listener travels with the request
 * as its user data, and this object is registered as the response callback, so the handler
 * recovers the listener from the context rather than from a field. Any check that fails in the
 * handler is logged and folded into the reported status. The new collection ID is passed only when
 * every check passes.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.CreateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsCreateCollection extends SsCommand implements CreateSsCollectionListener {

    private static final String TAG = "SsCreateCollection";

    public void requestToCreateSsCollection(PmoSsConnect connect, String collectionName,
            String description, PmoSsConnect.SsCollecitonCreateListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        // The listener is checked before posting because it is the only route back to the caller;
        // an invalid one throws here and no request is sent.
        PmoSsVerifier.verifySsListener(userDataIn);

        // post
        Object userData = userDataIn;
        mgr.postCreateSsCollectionRequest(collectionName, description, userData, this);
    }

    @Override
    public void onCreateSsCollectionResponse(CreateSsCollectionContext context,
            WebRequestManager.ResponseStatus status, CreateSsCollectionResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsCollecitonCreateListener userData = null;
        String ssCollectionId = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsConnect.SsCollecitonCreateListener) {
                userData = (PmoSsConnect.SsCollecitonCreateListener) obj;
            } else {
                throw new IllegalStateException("userData != SsCollecitonCreateListener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);
            // The ID is read only after status and result pass their checks, so any earlier
            // failure leaves it null in the callback.
            ssCollectionId = result.mSsCollectionId;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A SUCCEEDED status that still failed a check is reported as UNKNOWN, so the caller
            // never sees success with a null ID; any other status is passed through unchanged.
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // If the context or its user data could not be recovered, there is no listener to tell, so
        // the failure is only logged.
        if (userData != null) {
            userData.onSsCollectionCreated(status, ssCollectionId);
        }
    }
}
