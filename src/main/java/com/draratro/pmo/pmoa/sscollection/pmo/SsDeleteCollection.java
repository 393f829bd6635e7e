/*
 * Posts a request to delete one collection by ID and relays the asynchronous outcome to the
 * caller's listener as a status only. The listener is attached as the request's user data and
 * recovered from the response context, with this object acting as the response callback. The
 * context, the user data type, the status and the result are checked in that order inside one try
 * block, so the first failing step skips the rest.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.DeleteSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsDeleteCollection extends SsCommand implements DeleteSsCollectionListener {

    private static final String TAG = "SsDeleteCollection";

    public void requestToDeleteSsCollection(PmoSsConnect connect, String ssCollectionId,
            PmoSsConnect.SsCollecitonDeleteListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        // The ID and the listener are both checked before anything is posted, so a bad argument
        // throws to the caller and no request goes out.
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(userDataIn);

        // post
        Object userData = userDataIn;
        mgr.postDeleteSsCollectionRequest(ssCollectionId, userData, this);
    }

    @Override
    public void onDeleteSsCollectionResponse(DeleteSsCollectionContext context,
            WebRequestManager.ResponseStatus status, DeleteSsCollectionResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsCollecitonDeleteListener userData = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsConnect.SsCollecitonDeleteListener) {
                userData = (PmoSsConnect.SsCollecitonDeleteListener) obj;
            } else {
                throw new IllegalStateException("userData != SsCollecitonDeleteListener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A SUCCEEDED status whose later checks threw becomes UNKNOWN, so the listener never
            // sees success for a response that was not fully verified.
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // No callback is made when the listener itself could not be recovered from the context.
        if (userData != null) {
            userData.onSsCollectionDeleted(status);
        }
    }
}
