/*
 * Fetches a single library item for use as a collection's cover and reports it to the caller's
 * listener together with the collection and item IDs. The request manager's item request carries
 * only the item ID, so the collection ID and the listener are packed into an android.util.Pair as
 * user data and unpacked in the response handler. Pending item IDs are kept in the inherited
 * mRequestSet, so concurrent requests for the same item lead to one network call.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.util.Pair;

import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsGetCoverItem extends SsCommand implements LibraryItemListener {

    private static final String TAG = "SsGetCoverItem";

    public void requestSsCoverItemInfo(PmoSsConnect connect, String ssCollectionId, String itemId,
            PmoSsConnect.SsCoverItemListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifyItemId(itemId);
        PmoSsVerifier.verifySsListener(userDataIn);

        // post, unless a request for this item is already pending
        if (!mRequestSet.contains(itemId)) {
            mRequestSet.add(itemId);

            int[] fields = null;
            // The first element holds the collection ID and the second the listener; the handler
            // relies on this order when unpacking.
            Object userData = new Pair<String, PmoSsConnect.SsCoverItemListener>(ssCollectionId, userDataIn);
            mgr.postLibraryItemRequest(itemId, fields, userData, this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLibraryItemResponse(LibraryItemContext context,
            WebRequestManager.ResponseStatus status, LibraryItemResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsCoverItemListener userData = null;
        String ssCollectionId = null;
        String itemId = null;
        LibraryItem ssCoverItem = null;

        try {

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            itemId = context.getId();
            // The item leaves the pending set once the context is verified, whatever the outcome
            // of the remaining checks.
            mRequestSet.remove(itemId);

            Object obj = context.getUserData();
            if (obj != null && obj instanceof Pair<?, ?>) {
                // The cast is unchecked, so each half is type-tested separately below; a Pair with
                // the wrong contents throws IllegalStateException and is reported through the
                // status.
                Pair<?, ?> pair = (Pair<String, PmoSsConnect.SsCoverItemListener>) obj;
                if (pair.second != null && pair.second instanceof PmoSsConnect.SsCoverItemListener) {
                    userData = (PmoSsConnect.SsCoverItemListener) pair.second;
                } else {
                    throw new IllegalStateException("illegal userData");
                }
                // The listener is taken before the collection ID is checked, so a bad first
                // element still produces a callback, with a null collection ID and a non-success
                // status.
                if (pair.first != null && pair.first instanceof String) {
                    ssCollectionId = (String) pair.first;
                } else {
                    throw new IllegalStateException("illegal userData");
                }
            } else {
                throw new IllegalStateException("illegal userData");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);
            ssCoverItem = result.mItem;
            // A missing item counts as a failure, so a SUCCEEDED status is reported as UNKNOWN
            // with a null item.
            if (ssCoverItem == null) {
                throw new IllegalStateException("item == null");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        // The item ID is passed even on failure, since it was read from the context before the
        // other checks.
        if (userData != null) {
            userData.onSsCoverItemFetched(status, ssCollectionId, itemId, ssCoverItem);
        }
    }
}
