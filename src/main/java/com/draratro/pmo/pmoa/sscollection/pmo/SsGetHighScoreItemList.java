/*
 * Requests one page of up to 30 items from a collection, in the order given by
 * PmoSsSortOrder.toString(14). The returned items are converted to ContentDto objects, re-sorted
 * with ContentComparatorRecordedDate and handed to the listener. The request method blocks a
 * second request for the same collection through mRequestSet. The response handler clears that
 * entry, checks the status and result, and calls the listener whenever it could recover the
 * listener from the context. Unlike the paged fetchers, it makes no follow-up request.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentComparatorRecordedDate;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsHighScoreItemListListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 高得点の上位30件を取得するタスク(Web APIラッパー)クラス.<br>
 * <p>全て取得完了せず途中で失敗した場合はリトライ等を行わず、成功したレスポンスデータのみ返却する。<br>
 * 
 * 
 */
class SsGetHighScoreItemList extends SsCommand implements SsCollectionItemsListener {

	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetRecentlyAddedItemList";
	
	/**
	 * コレクション内のアイテム一覧を取得する.<br>
	 * <p>Web API、「SsCollectionItemsRequest」のラッパー</p>
	 * 
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param ssCollectionId
	 * @param listener
	 * @see SsCollectionItemsRequest
	 */
	public void requestSsHighScoreItemList(PmoSsConnect pmoSsConnect, 
			String ssCollectionId, SsHighScoreItemListListener listener)
	throws IllegalArgumentException, IllegalStateException {
		PmoLog.d(TAG);
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);
		
		// REST post
		if(!mRequestSet.contains(ssCollectionId)) {
			mRequestSet.add(ssCollectionId);
			
			//高得点の上位30件を取得する
			int index = 0;
			int limit = 30;
			String orderBy = PmoSsSortOrder.toString(14);
			
			// The listener itself is passed as user data, so the response handler can recover it
			// from the context without any stored state.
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
		SsHighScoreItemListListener listener = null;
		ArrayList<ContentDto> contentList = null;
		
		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);
			
			//SsCollectionItemsContextからssCollectionIdを取得
			ssCollectionId = context.getSsCollectionId();
			// Cleared before any validation so the collection can be requested again even when
			// this response fails.
			mRequestSet.remove(ssCollectionId);
			
			Object o = context.getUserData();
			if(o == null || !(o instanceof SsHighScoreItemListListener)) {
				throw new IllegalStateException("invalid userData");
			}
			listener = (SsHighScoreItemListListener)o;
			
			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);
			
			// Assertion.
			if(result.mTotalItems == null) {
				throw new IllegalStateException("result.mTotalItems == null");
			}
			if(result.mItemList == null) {
				throw new IllegalStateException("result.mItemList == null");
			}
			
			// Items that are null or have an empty ID are skipped, so the list can be shorter than
			// mItemList.
			contentList = new ArrayList<ContentDto>(result.mItemList.size());
			for(LibraryItem item : result.mItemList) {
				if(item == null) {
					PmoLog.e(TAG, "item == null");
					continue;
				}
				if(TextUtils.isEmpty(item.mId)) {
					PmoLog.e(TAG, "item == null");
					continue;
				}
				
				//LibraryItemからContentDtoに変換
				ContentDto contentDto = new ContentDto(item);
				contentList.add(contentDto);
			}
			//取得したリストを撮影日時で並び換え
			Collections.sort(contentList, new ContentComparatorRecordedDate());
			
		} catch(Exception e) {
			PmoLog.e(TAG, e);
			
			// If the exception came before the list was built, the listener receives a null
			// contentList together with the non-success status.
			if(responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}
		
		// The listener is null only when the user data was missing or of the wrong type.
		if(listener != null) {
			listener.onSsHighScoreItemListFetched(
					responseStatus, ssCollectionId, contentList);
					
		}
	}
	
}
