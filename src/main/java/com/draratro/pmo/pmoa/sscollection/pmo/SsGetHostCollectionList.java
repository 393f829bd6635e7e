/*
 * Collects the user's collections in pages of 100, newest created first, and reports the combined
 * list once. The request method uses TAG as a single in-flight key, so it only starts a listing
 * when none is pending. The response handler clears that key at once and appends each page to a
 * PmoSsCollectionListResult carried as user data. It posts the next page while index plus limit is
 * below the reported total. Errors end the paging and report the pages received so far.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsHostCollectionListListener;

/**
 * ホストコレクション一覧を取得するタスク(Web APIラッパー)クラス.<br>
 * <p>全て取得完了せず途中で失敗した場合はリトライ等を行わず、成功したレスポンスデータのみ返却する。<br>
 * 
 *
 */
class SsGetHostCollectionList extends SsCommand implements UserSsCollectionsListener {

	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetHostCollectionList";

	/**
	 * ホストコレクション一覧を取得する.<br>
	 * <p>Web API、「UserSsCollectionsRequest」のラッパー</p>
	 * 
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param listener
	 * @throws IllegalArgumentException, IllegalStateException
	 */
	public void requestSsHostCollectionList(PmoSsConnect pmoSsConnect, SsHostCollectionListListener listener)
	throws IllegalArgumentException, IllegalStateException {
		PmoLog.d(TAG);
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);
		
		// REST post
		if(!mRequestSet.contains(TAG)) {
			mRequestSet.add(TAG);
			
			int index = 0;
			int limit = 100;
			String orderBy = "created_date_desc";
			
			PmoSsCollectionListResult collectionListResult = new PmoSsCollectionListResult(listener);
			requestManager.postUserSsCollectionsRequest(index, limit, orderBy, collectionListResult, this);
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUserSsCollectionsResponse(UserSsCollectionsContext context, 
			ResponseStatus responseStatus, UserSsCollectionsResult result) {
		// The key is removed at the first response, before any validation, so a new listing is not
		// blocked while later pages are still being fetched.
		PmoLog.d(TAG, "ResponseStatus:" + responseStatus);
		
		// Finish table.
		mRequestSet.remove(TAG);
		
		// Callback.
		PmoSsCollectionListResult collectionListResult = null;
		SsHostCollectionListListener listener = null;
		
		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);
			
			Object o = context.getUserData();
			if(o == null || !(o instanceof PmoSsCollectionListResult)) {
				throw new IllegalStateException("invalid userData");
			}
			collectionListResult = (PmoSsCollectionListResult)o;
			
			if((collectionListResult.mUserData == null) ||
					!(collectionListResult.mUserData instanceof SsHostCollectionListListener)) {
				throw new IllegalStateException("invalid listener");
			}
			listener = (SsHostCollectionListListener)collectionListResult.mUserData;
			
			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);
			
			// Assertion.
			if(result.mTotalSsCollectionCount == null) {
				throw new IllegalStateException("result.mTotalSsCollectionCount == null");
			}
			
			// A null page list ends the paging, and the collections gathered so far are reported.
			if(result.mSsCollections != null) {
				collectionListResult.addCollectionList(result.mSsCollections);
				
				// Get next list if not.
				if((context.getIndex() + context.getLimit()) < result.mTotalSsCollectionCount) {
					WebRequestManager requestManager = getCachedRequestManager();
					requestManager.postUserSsCollectionsRequest(
							context.getIndex() + context.getLimit(), context.getLimit(), context.getOrderBy(), 
							collectionListResult, this);
					
					return;
				}
			}
			
		} catch(Exception e) {
			PmoLog.e(TAG, e);
			
			// An exception under SUCCEEDED becomes UNKNOWN, so partial lists never arrive marked
			// as successful.
			if(responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}
		
		
		// collectionListResult is set whenever listener is set, because the listener is read from
		// it.
		if(listener != null) {
			listener.onSsHostCollectionListFetched(
					responseStatus, collectionListResult.mSsCollectionList);
		}
	}
	
}
