/*
 * Fetches guest user relations for a list of member IDs, in batches of at most MEMBER_ID_MAX IDs.
 * requestSsGuestIdList verifies its inputs and records the collection ID in mRequestSet, so
 * another call for that collection is ignored while one is in flight. It then posts the first
 * batch with a PmoSsGuestIdListResult as the request's user data. onSsGuestUserRelationsResponse
 * appends each batch's items to that result object and posts the next batch until takeOutMembers
 * yields an empty list, then reports the accumulated list to the listener. A failure ends the
 * chain, and whatever was gathered is reported with a non-success status.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.SsGuestUserRelationsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsGuestUserRelationsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.SsGuestUserRelationsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsGuestIdListListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ゲストID一覧を取得するタスク(Web APIラッパー)クラス.<br>
 * <p>取得するゲストIDは、MEMBER_ID_MAX単位でレスポンスする。<br>
 * 全て取得完了せず途中で失敗した場合はリトライ等を行わず、成功したレスポンスデータのみ返却する。<br>
 * 
 *
 */
class SsGetGuestIdList extends SsCommand implements SsGuestUserRelationsListener {

	/**
	 * 1回のリクエストで送信できるGuest IDの上限.<br>
	 * 
	 */
	private static final int MEMBER_ID_MAX = 10;
	
	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetGuestIdTable";
	
	/**
	 * ゲストID一覧を取得する.<br>
	 * <p>Web API、「SsGuestUserRelationsRequest」のラッパー</p>
	 * 
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param ssCollectionId
	 * @param memberIdList
	 * @param listener
	 * @see SsGuestUserRelationsRequest
	 */
	public void requestSsGuestIdList(PmoSsConnect pmoSsConnect, 
			String ssCollectionId, ArrayList<String> memberIdList, SsGuestIdListListener listener) 
	throws IllegalArgumentException, IllegalStateException {
		PmoLog.d(TAG);
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);
		PmoSsVerifier.verifyCollectionId(ssCollectionId);
		PmoSsVerifier.verifySsListener(listener);
		
		// REST post
		if(!mRequestSet.contains(ssCollectionId)) {
			mRequestSet.add(ssCollectionId);
				
			// The result object holds the pending member IDs, the guest IDs gathered so far and
			// the listener, and it travels as user data through every batch request.
			PmoSsGuestIdListResult guestIdListResult = new PmoSsGuestIdListResult(memberIdList, listener);
			// Takes up to MEMBER_ID_MAX IDs off the pending list; for example 23 member IDs become
			// batches of 10, 10 and 3 over three requests.
			ArrayList<String> guestIdList = guestIdListResult.takeOutMembers(MEMBER_ID_MAX);
			
			requestManager.postSsGuestUserRelationsRequest(ssCollectionId, guestIdList, guestIdListResult, this);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSsGuestUserRelationsResponse(SsGuestUserRelationsContext context, 
			ResponseStatus responseStatus, SsGuestUserRelationsResult result) {
		PmoLog.d(TAG, "ResponseStatus:" + responseStatus);
		
		// Finish table.
		String ssCollectionId = null;
		
		// Callback.
		PmoSsGuestIdListResult guestIdListResult = null;
		SsGuestIdListListener listener = null;
		
		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);
				
			// The user data must be the result object posted with the request; anything else
			// throws, and the listener stays null, so no callback is made.
			Object o = context.getUserData();
			if(o == null || !(o instanceof PmoSsGuestIdListResult)) {
				throw new IllegalStateException("invalid userData");
			}
			guestIdListResult = (PmoSsGuestIdListResult)o;
			
			if((guestIdListResult.mUserData == null) ||
					!(guestIdListResult.mUserData instanceof SsGuestIdListListener)) {
				throw new IllegalStateException("invalid listener");
			}
			listener = (SsGuestIdListListener)guestIdListResult.mUserData;

			ssCollectionId = context.getSsCollectionId();
			// Removed before the status check so that a failed response still frees the collection
			// for a later request.
			mRequestSet.remove(ssCollectionId);
			
			// A non-success status or a missing result throws into the catch, which still reports
			// the guest IDs gathered by earlier batches.
			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);
			
			// Assertion.
			List<SsUserRelationItem> ssGuestIds = result.mSsUserRelationsItems;
			if(ssGuestIds != null) {
				guestIdListResult.addGuestIdList(ssGuestIds);
			}
			
			// 残りのmemberIdListがあれば再度リクエスト
			ArrayList<String> guestIdList = guestIdListResult.takeOutMembers(MEMBER_ID_MAX);
			if(!guestIdList.isEmpty()) {
				ArrayList<String> objectList = guestIdList;
				
				WebRequestManager requestManager = getCachedRequestManager();
				// Reusing the same result object lets guest IDs accumulate across batches, and
				// returning here keeps the listener silent until the last batch has arrived.
				requestManager.postSsGuestUserRelationsRequest(ssCollectionId, objectList, guestIdListResult, this);
				
				return;
			}
			
		} catch(Exception e) {
			PmoLog.e(TAG, e);
			
			// An exception raised under a SUCCEEDED status is reported as UNKNOWN, so the listener
			// never sees success for incomplete data.
			if(responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}
		
		mRequestSet.remove(ssCollectionId);
		
		// The listener is null only when the user data could not be read; in that case no callback
		// happens.
		if(listener != null) {
			listener.onSsGuestIdListFetched(
					responseStatus, ssCollectionId, guestIdListResult.mSsGuestIdList);
		}
	}
	
}
