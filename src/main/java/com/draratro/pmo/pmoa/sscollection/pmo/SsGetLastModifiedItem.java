/*
 * Fetches one item from a collection, the first in the order given by PmoSsSortOrder.toString(6),
 * and passes it to the listener. The collection ID in mRequestSet blocks a repeat request while
 * one is pending. The response handler frees the ID and validates the status and result. It
 * returns item zero, or null with a non-success status when any check fails. It makes no retry.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsLastModifiedItemListener;

/**
 * コレクション内の最新アイテムを取得するタスク(Web APIラッパー)クラス.<br>
 * <p>失敗した場合はリトライ等は行わない。
 * 
 *
 */
class SsGetLastModifiedItem extends SsCommand implements SsCollectionItemsListener {

	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetLastModifiedItem";
	
	/**
	 * コレクション内のアイテム一覧を取得する.<br>
	 * <p>Web API、「SsCollectionItemsRequest」のラッパー</p>
	 * 
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param ssCollectionId
	 * @param listener
	 * @see SsCollectionItemsRequest
	 * @throws IllegalArgumentException, IllegalStateException
	 */
	public void requestSsLastModifiedItem(PmoSsConnect pmoSsConnect, 
			String ssCollectionId, SsLastModifiedItemListener listener)
	throws IllegalArgumentException, IllegalStateException {
		PmoLog.d(TAG);
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);
		
		// REST post
		if(!mRequestSet.contains(ssCollectionId)) {
			mRequestSet.add(ssCollectionId);
			
			int index = 0;
			// Index 0 with limit 1 means the response holds at most the first item in the
			// requested order.
			int limit = 1;
			String orderBy = PmoSsSortOrder.toString(6);
			
			// The listener is passed as user data and recovered from the context in the response
			// handler.
			requestManager.postSsCollectionItemsRequest(
					ssCollectionId, index, limit, orderBy, listener, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSsCollectionItemsResponse(
			SsCollectionItemsContext context, ResponseStatus responseStatus, SsCollectionItemsResult result) {
		PmoLog.d(TAG, "ResponseStatus:" + responseStatus);
		
		// Finish table.
		String ssCollectionId = null;
		
		// Callback.
		SsLastModifiedItemListener listener = null;
		LibraryItem lastModifiedItem = null;
		
		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);
			
			ssCollectionId = context.getSsCollectionId();
			// Freed before validation so that a failed response still allows a later request.
			mRequestSet.remove(ssCollectionId);
			
			Object o = context.getUserData();
			if(o == null || !(o instanceof SsLastModifiedItemListener)) {
				throw new IllegalStateException("invalid userData");
			}
			listener = (SsLastModifiedItemListener)o;
				
			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);
			
			// Assertion.
			if(result.mTotalItems == null) {
				throw new IllegalStateException("result.mTotalItems == null");
			}
			// An empty item list is treated as an error, so the listener receives a null item and
			// UNKNOWN instead of SUCCEEDED.
			if(result.mItemList == null ||
					result.mItemList.isEmpty()) {
				throw new IllegalStateException("result.mItemList == empty");
			} 
			
			lastModifiedItem = result.mItemList.get(0);
			
		} catch(Exception e) {
			PmoLog.e(TAG, e);
			
			// Any exception under a SUCCEEDED status is reported as UNKNOWN, so a null item never
			// comes with success.
			if(responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}
		
		// The listener is null only when the user data was missing or of the wrong type, and then
		// no callback happens.
		if(listener != null) {
			listener.onSsLastModifiedItemFetched(
					responseStatus, ssCollectionId, lastModifiedItem);
		}
	}
	
}
