/*
 * Removes a list of items from a collection and reports which IDs the server confirmed as removed.
 * The request carries the caller's listener as user data. The response handler reads the
 * collection ID back from the context and the succeeded IDs from the result, then makes a single
 * callback. Any failed check in the handler is logged and reflected in the status rather than
 * thrown.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.RemoveSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

class SsDeleteItems extends SsCommand implements RemoveSsCollectionItemsListener {

    private static final String TAG = "SsDeleteParticipant";

    public void requestToDeleteSsItems(PmoSsConnect connect, String ssCollectionId,
            ArrayList<String> itemIdList, PmoSsConnect.SsRemoveItemListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(userDataIn);
        // A null or empty list is rejected before posting, so every request names at least one
        // item.
        if (itemIdList == null || itemIdList.isEmpty()) {
            throw new IllegalArgumentException("itemIdList == empty");
        }

        // post
        Object userData = userDataIn;
        mgr.postRemoveSsCollectionItemsRequest(ssCollectionId, itemIdList, userData, this);
    }

    @Override
    public void onRemoveSsCollectionItemsResponse(RemoveSsCollectionItemsContext context,
            WebRequestManager.ResponseStatus status, RemoveSsCollectionItemsResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsRemoveItemListener userData = null;
        List<String> succeededIdList = null;
        String ssCollectionId = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            // The collection ID is read before the status and result checks, so a failed response
            // still tells the listener which collection it concerned.
            ssCollectionId = context.getId();

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsConnect.SsRemoveItemListener) {
                userData = (PmoSsConnect.SsRemoveItemListener) obj;
            } else {
                throw new IllegalStateException("userData != SsRemoveItemListener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);
            succeededIdList = result.mSucceededIds;
            // An empty success list counts as a failure: with a SUCCEEDED status the listener gets
            // UNKNOWN, and the empty or null list is still passed along as it was read.
            if (succeededIdList == null || succeededIdList.isEmpty()) {
                throw new IllegalStateException("succeededIdList == null");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A SUCCEEDED status that failed a later check is rewritten to UNKNOWN; any other
            // status is reported unchanged.
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // Without a recovered listener there is no one to call back, so the failure is only
        // logged.
        if (userData != null) {
            userData.onSsItemsRemoved(status, ssCollectionId, succeededIdList);
        }
    }
}
