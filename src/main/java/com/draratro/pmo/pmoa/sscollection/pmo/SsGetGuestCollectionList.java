/*
 * Gathers, page by page, the full list of collections returned by the friends-collections request
 * and delivers it to the listener in one call. A PmoSsCollectionListResult travels as the user
 * data of every page request, holding the listener and accumulating each page's collections. The
 * response handler keeps asking for the next page until index plus limit reaches the server's
 * total count, then reports the gathered list. A TAG entry in the inherited mRequestSet lets only
 * one list fetch start at a time.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

class SsGetGuestCollectionList extends SsCommand implements FriendsSsCollectionsListener {

    private static final String TAG = "SsGetGuestCollectionList";

    public void requestSsGuestCollectionList(PmoSsConnect connect,
            PmoSsConnect.SsGuestCollectionListListener userDataIn)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.d(TAG);

        // verify
        WebRequestManager mgr = getVerifiedRequestManager(connect);
        PmoSsVerifier.verifySsListener(userDataIn);

        // post, unless a list request is already pending
        if (!mRequestSet.contains(TAG)) {
            mRequestSet.add(TAG);

            Object userData = new PmoSsCollectionListResult(userDataIn);
            // The first page starts at index 0 with a page size of 100, sorted by
            // joined_date_desc; later pages reuse the limit and order read from the context.
            mgr.postFriendsSsCollectionsRequest(0, 100, "joined_date_desc", userData, this);
        }
    }

    @Override
    public void onFriendsSsCollectionsResponse(FriendsSsCollectionsContext context,
            WebRequestManager.ResponseStatus status, FriendsSsCollectionsResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + status);
        PmoSsConnect.SsGuestCollectionListListener userData = null;
        PmoSsCollectionListResult listResult = null;

        try {

            // The marker is cleared on every page response, before verification, including the
            // responses to follow-up pages.
            mRequestSet.remove(TAG);

            // verify
            PmoSsVerifier.verifyRequestContext(context);

            Object obj = context.getUserData();
            if (obj != null && obj instanceof PmoSsCollectionListResult) {
                listResult = (PmoSsCollectionListResult) obj;
            } else {
                throw new IllegalStateException("invalid userData");
            }

            if (listResult.mUserData != null && listResult.mUserData instanceof PmoSsConnect.SsGuestCollectionListListener) {
                userData = (PmoSsConnect.SsGuestCollectionListListener) listResult.mUserData;
            } else {
                throw new IllegalStateException("invalid listener");
            }

            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyRequestResult(result);

            // A null total counts as a failure because the paging decision below needs it.
            if (result.mTotalSsCollectionCount == null) {
                throw new IllegalStateException("result.mTotalSsCollectionCount == null");
            }
            // A page with no collection list ends paging and reports what has been gathered so
            // far.
            if (result.mSsCollections != null) {
                listResult.addCollectionList(result.mSsCollections);
                // more collections remain: request the next page and report once all are collected
                if ((context.getIndex() + context.getLimit()) < result.mTotalSsCollectionCount) {
                    // The cached manager is used because no connection object is at hand in a
                    // callback; passing the same listResult keeps pages accumulating in one place.
                    WebRequestManager mgr = getCachedRequestManager();
                    mgr.postFriendsSsCollectionsRequest(context.getIndex() + context.getLimit(), context.getLimit(), context.getOrderBy(), listResult, this);
                    // Returning here skips the callback, so the listener hears nothing until the
                    // last page arrives or a check fails.
                    return;
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            status = (status != WebRequestManager.ResponseStatus.SUCCEEDED ? status : WebRequestManager.ResponseStatus.UNKNOWN);
        }

        if (userData != null) {
            // After a failure on a later page, the listener still receives the collections
            // gathered so far, with the adjusted status.
            userData.onSsGuestCollectionListFetched(status, listResult.mSsCollectionList);
        }
    }
}
