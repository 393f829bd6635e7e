/*
 * Requests the recent items of one shared collection and delivers them to the caller as ContentDto
 * objects. requestSsRecentlyAddedItemList posts a collection-items request and guards against
 * duplicates with the inherited mRequestSet, keyed by collection id. onSsCollectionItemsResponse
 * clears that key and checks the response. It then converts each usable LibraryItem and passes the
 * status, id and list to the SsRecentItemListListener that was stored as the request's user data.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

class SsGetRecentlyAddedItemList extends SsCommand implements SsCollectionItemsListener {

    private static final String TAG = "SsGetRecentlyAddedItemList";

    public void requestSsRecentlyAddedItemList(
            final PmoSsConnect pmoSsConnect,
            final String ssCollectionId,
            final PmoSsConnect.SsRecentItemListListener ssRecentItemListListener)
            throws IllegalArgumentException, IllegalStateException {

        PmoLog.d(TAG);

        WebRequestManager wrm = super.getVerifiedRequestManager(pmoSsConnect);

        /* verify */
        PmoSsVerifier.verifySsListener(ssRecentItemListListener);

        /* request */
        if (!mRequestSet.contains(ssCollectionId)) {
            // While the id stays in the set, a repeated request for the collection is dropped
            // silently, and only the first caller's listener is notified.
            mRequestSet.add(ssCollectionId);
            // Every argument other than the id and the two listeners is a constant, so every
            // caller sends the same request shape.
            wrm.postSsCollectionItemsRequest(ssCollectionId, 0, 10, PmoSsSortOrder.toString(10), ssRecentItemListListener, this);
        }

    }

    /***********************************
     * Callback
     ***********************************/

    @Override
    public void onSsCollectionItemsResponse(final SsCollectionItemsContext requestContext,
                                            final WebRequestManager.ResponseStatus responseStatus,
                                            final SsCollectionItemsResult requestResult) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        WebRequestManager.ResponseStatus ssResStt = responseStatus;
        String ssCollectionId = null;
        PmoSsConnect.SsRecentItemListListener userListener = null;
        ArrayList<ContentDto> contentItemList = null;

        try {

            PmoSsVerifier.verifyRequestContext(requestContext);

            /* Get SsCollectionId. request has own collectionId */
            ssCollectionId = requestContext.getSsCollectionId();

            // The key is cleared right after the id is read and before any other check, so even a
            // rejected response lets the collection be requested again.
            mRequestSet.remove(ssCollectionId);

            Object userData = requestContext.getUserData();
            if (userData == null || !(userData instanceof PmoSsConnect.SsRecentItemListListener)) {
                throw new IllegalStateException("invalid userData");
            }
            userListener = (PmoSsConnect.SsRecentItemListListener)userData;

            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(requestResult);
            // A missing total count rejects the whole response, even though only mItemList is used
            // below.
            if (requestResult.mTotalItems == null) {
                throw new IllegalStateException("result.mTotalItems == null");
            }
            if (requestResult.mItemList == null) {
                throw new IllegalStateException("result.mItemList == null");
            }

            /* Generate ContentItemList */
            contentItemList = new ArrayList<>(requestResult.mItemList.size());
            // Null entries and entries with an empty mId are logged and skipped rather than
            // failing the list. For example, three items where one has an empty id yield a
            // two-element list.
            for (LibraryItem item : requestResult.mItemList) {
                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                } else if (TextUtils.isEmpty(item.mId)) {
                    PmoLog.e(TAG, "item == null");
                } else {
                    ContentDto contentItem = new ContentDto(item);
                    contentItemList.add(contentItem);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            // A SUCCEEDED response that failed a check becomes UNKNOWN with a null list; any other
            // status is passed through as the server gave it.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                ssResStt = responseStatus;
            } else {
                ssResStt = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // A null listener means the user data was missing or invalid, so no one can be told of the
        // result.
        if (userListener != null) {
            userListener.onSsRecentItemListFetched(ssResStt, ssCollectionId, contentItemList);
        }

    }

}
