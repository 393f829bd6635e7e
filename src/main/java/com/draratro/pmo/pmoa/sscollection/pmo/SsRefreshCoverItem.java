/*
 * Asks the server for a cover thumbnail of one shared collection and tells the caller when the
 * response arrives. requestToRefreshSsCoverItem validates its inputs, adds the collection id to
 * the inherited mRequestSet and posts the request; while the id is present, further calls post
 * nothing. onSsCollectionCoverThumbResponse clears the id, checks the status and result, and calls
 * onSsCoverItemRefreshed with the status and id. The content of the result is not passed on.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionCoverThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionCoverThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionCoverThumbResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsRefreshCoverItem extends SsCommand implements SsCollectionCoverThumbListener {

    private static final String TAG = "SsRefreshCoverItem";

    public void requestToRefreshSsCoverItem(
                                final PmoSsConnect pmoSsConnect,
                                final String ssCollectionId,
                                final PmoSsConnect.SsRefreshCoverItemListener ssRefreshCoverItemListener)
                                throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        WebRequestManager wrm = super.getVerifiedRequestManager(pmoSsConnect);

        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(ssRefreshCoverItemListener);

        // Calls made while a request for the same id is pending are dropped, and their listeners
        // are never called.
        if (!mRequestSet.contains(ssCollectionId)) {
            mRequestSet.add(ssCollectionId);

            // The size string and the flag are constants, so every refresh sends the same request
            // apart from the id.
            wrm.postSsCollectionCoverThumbRequest(ssCollectionId, "1024x1024", true, ssRefreshCoverItemListener, this);
        }

    }

    /***********************************
     * Callback
     ***********************************/

    @Override
    public void onSsCollectionCoverThumbResponse(final SsCollectionCoverThumbContext requestContext,
                                        final WebRequestManager.ResponseStatus responseStatus,
                                        final SsCollectionCoverThumbResult requestResult) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        PmoSsConnect.SsRefreshCoverItemListener userListener = null;
        String ssCollectionId = null;
        WebRequestManager.ResponseStatus ssResStt = responseStatus;

        try {

            PmoSsVerifier.verifyRequestContext(requestContext);

            // The removal below frees the collection for another refresh only if getId returns the
            // same string that was added at request time.
            ssCollectionId = requestContext.getId();

            mRequestSet.remove(ssCollectionId);

            Object userData = requestContext.getUserData();
            if (userData == null || !(userData instanceof PmoSsConnect.SsRefreshCoverItemListener)) {
                throw new IllegalStateException("illegal userData");
            }
            userListener = (PmoSsConnect.SsRefreshCoverItemListener)userData;

            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(requestResult);

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            // A SUCCEEDED response that failed a check becomes UNKNOWN; other statuses pass
            // through unchanged.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                ssResStt = responseStatus;
            } else {
                ssResStt = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (userListener != null) {
            userListener.onSsCoverItemRefreshed(ssResStt, ssCollectionId);
        }

    }

}
