/*
 * Fetches every item of a collection in pages of 100, in the caller's sort order, reporting
 * progress after each page and the full list at the end. Requests are keyed by collection ID,
 * index, limit and order string, so a request identical to a pending one is dropped, while
 * different orders for the same collection can run side by side. The response handler appends each
 * page to a PmoSsItemListResult carried as user data and calls onSsItemListUpdated. It posts the
 * next page until index plus limit reaches mTotalItems. After the last page, or on any failure,
 * onSsItemListFetched receives the accumulated list.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsItemListListener;

import java.util.List;

/**
 * コレクション内のアイテム一覧を全て取得するタスク(Web APIラッパー)クラス.<br>
 * <p>全て取得完了せず途中で失敗した場合はリトライ等を行わず、成功したレスポンスデータのみ返却する。<br>
 * 
 *
 */
class SsGetItemList extends SsCommand implements SsCollectionItemsListener {

	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetItemList";
	
	/**
	 * コレクション内のアイテム一覧を取得する.<br>
	 * <p>Web API、「SsCollectionItemsRequest」のラッパー</p>
	 * 
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param ssCollectionId
	 * @param sortOrder
	 * @param listener
	 * @see SsCollectionItemsRequest
	 */
	public void requestSsItemList(PmoSsConnect pmoSsConnect, 
			String ssCollectionId, int sortOrder, SsItemListListener listener)
	throws IllegalArgumentException, IllegalStateException {
		PmoLog.d(TAG);
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);
		
		// REST post
		int index = 0;
		int limit = 100;
		// The order string becomes part of the request key, and the context returns it for every
		// later page, so all pages use the same order.
		String orderBy = PmoSsSortOrder.toString(sortOrder);
		
		PmoSsItemListResult itemListResult = new PmoSsItemListResult(listener);

		// 一覧更新要求毎のリクエストを一意に識別するためのキー
		String requestKey = getRequestKey(ssCollectionId, index, limit, orderBy);
		// Only the first-page request is registered. The first response removes this key and later
		// pages are never added, so a new request with the same parameters is accepted while later
		// pages are still loading.
		if (!mRequestSet.contains(requestKey)) {
			mRequestSet.add(requestKey);

			requestManager.postSsCollectionItemsRequest(
					ssCollectionId, index, limit, orderBy, itemListResult, this);
		}
	}

	private static String getRequestKey(String ssCollectionId, int index, int limit, String orderBy) {
		// For example, collection "c1", index 0, limit 100 and order "x" give the key
		// "c1:0:100:x".
		String requestKey = ssCollectionId + ":" + index + ":" + limit + ":" + orderBy;
		return requestKey;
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
		PmoSsItemListResult itemListResult = null;
		SsItemListListener listener = null;
		
		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);
			
			ssCollectionId = context.getSsCollectionId();

			// 一覧更新要求を特定できるキー
			String requestKey = getRequestKey(context.getSsCollectionId(),
					context.getIndex(), context.getLimit(), context.getOrderBy());
			mRequestSet.remove(requestKey);
			
			Object o = context.getUserData();
			if(o == null || !(o instanceof PmoSsItemListResult)) {
				throw new IllegalStateException("invalid userData");
			}
			itemListResult = (PmoSsItemListResult)o;
			
			if((itemListResult.mUserData == null) ||
					!(itemListResult.mUserData instanceof SsItemListListener)) {
				throw new IllegalStateException("invalid listener");
			}
			listener = (SsItemListListener)itemListResult.mUserData;
				
			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);
			
			// Assertion.
			if(result.mTotalItems == null) {
				throw new IllegalStateException("result.mTotalItems == null");
			}
			
			List<LibraryItem> itemList = result.mItemList;
			if(itemList != null) {
				itemListResult.addItemList(itemList);
				
				// ##### アイテム一覧を逐次通知するための処理 ##### //
				if(listener != null) {
					// Called after every page with the items gathered so far, so the UI can show
					// partial results before the final onSsItemListFetched.
					listener.onSsItemListUpdated(responseStatus, ssCollectionId, itemListResult.mSsItemList);
				}
				
				// Get next list if not.
				if((context.getIndex() + context.getLimit()) < result.mTotalItems) {
					WebRequestManager requestManager = getCachedRequestManager();
					requestManager.postSsCollectionItemsRequest(
							ssCollectionId, context.getIndex() + context.getLimit(), context.getLimit(), 
							context.getOrderBy(), itemListResult, this);
					
					// Returning skips the final callback until the last page arrives.
					return;
				}
			}
		} catch(Exception e) {
			PmoLog.e(TAG, e);
			
			// An exception under SUCCEEDED becomes UNKNOWN, so a partial list is never reported as
			// a success.
			if(responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}
		
		// itemListResult is non-null whenever listener is, since the listener is read from it.
		if(listener != null) {
			listener.onSsItemListFetched(
					responseStatus, ssCollectionId, itemListResult.mSsItemList);
		}
	}
	
}
