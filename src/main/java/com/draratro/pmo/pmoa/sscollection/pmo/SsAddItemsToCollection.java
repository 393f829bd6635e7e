/*
 * Sends an add-items request for a shared collection and relays the reply. The request method
 * validates its inputs, reduces the CommonItemDto list to path strings, and posts them with the
 * app listener as user data and this object as the response listener. When the reply arrives,
 * onAddSsCollectionItemsResponse recovers that listener from the request context, checks the
 * status and result, and calls onSsItemsAdded at most once. Because the listener rides in the
 * request context, one command object can serve overlapping requests without per-request fields.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.pmolib.api.context.AddSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsAddItemsListener;

import java.util.ArrayList;
import java.util.List;

class SsAddItemsToCollection extends SsCommand implements AddSsCollectionItemsListener {

	private static final String	TAG							= "SsPutItemsToCollection";

	//	--------------------------------------------------------------------------
	//	protected: methods
	//	--------------------------------------------------------------------------

	//	----------------------------------------------------
	//	actual request (SS multi)
	//	----------------------------------------------------

	//	------------------------------------------------------------
	//	追加 (SS 内部メソッド multi)
	//	------------------------------------------------------------

	public void requestToAddItemsToSsCollection( PmoSsConnect pmoSsConnect,
												 String targetSsCollectionId,
												 ArrayList<CommonItemDto> commonItemList,
												 SsAddItemsListener listener )
													throws IllegalArgumentException, IllegalStateException {
		PmoLog.v( TAG );

		//	check argument
		WebRequestManager requestManager = getVerifiedRequestManager( pmoSsConnect );
		// The connection and request manager are checked first, then the id, then the listener.
		// Any failure throws before anything is posted, and the verified connection is already
		// cached for begin and end forwarding.
		PmoSsVerifier.verifyCollectionId( targetSsCollectionId );
		PmoSsVerifier.verifySsListener( listener );

		//	collect item-id contained in item list
		ArrayList<String> ssItemIdList	= new ArrayList<String>( commonItemList.size() );
		// commonItemList must be non-null. Null entries and entries with a null or empty mPath are
		// logged and skipped, so a, null and an empty path yield just a. A list with no usable
		// entries is still posted, as an empty id list.
		for ( CommonItemDto commonItemDto : commonItemList ) {

			if ( commonItemDto == null ) {
				PmoLog.e( TAG, "item == null" );
				continue;
			} else {
				String itemId = commonItemDto.mPath;

				if ( TextUtils.isEmpty( itemId ) ) {
					PmoLog.e( TAG, "itemId == empty" );
					continue;
				} else {
					//	pick up path for further material for putting items to collection
					ssItemIdList.add( itemId );
				}
			}
        }

		Object userData				= listener;	// later cast on callback on app
		// Passing this instead of the app listener routes the reply through
		// onAddSsCollectionItemsResponse, which checks it before the app sees it.
		requestManager.postAddSsCollectionItemsRequest( targetSsCollectionId, ssItemIdList, userData, this );
	}

	//	------------------------------------------------------------
	//	追加 (SS response 内部メソッド multi)
	//	------------------------------------------------------------

	@Override
	public void onAddSsCollectionItemsResponse( AddSsCollectionItemsContext context, ResponseStatus responseStatus, AddSsCollectionItemsResult result ) {
		PmoLog.d( TAG, "ResponseStatus:" + responseStatus );

		// These stay null unless the step that sets them succeeds. For example, a bad status after
		// the listener is found still reaches the listener, with the collection id but a null item
		// list.
		String ssCollectionId				= null;
		SsAddItemsListener listener			= null;
		List<String> ssSucceededItemIdList	= null;

		try {
			//	check data
			PmoSsVerifier.verifyRequestContext( context );
			ssCollectionId	= context.getSsCollectionId();
			Object userData	= context.getUserData();

			// If userData is not the expected listener, the throw leaves listener null, so the
			// catch only logs and no callback is made.
			if ( userData != null && userData instanceof SsAddItemsListener ) {
				listener	= (SsAddItemsListener) userData;
			} else {
				throw new IllegalStateException( "userData != SsCollecitonAddItemListener" );
			}

			PmoSsVerifier.verifyResponseStatus( responseStatus );
			PmoSsVerifier.verifyRequestResult( result );
			ssSucceededItemIdList	= result.mSucceededIds;

		} catch ( Exception e ) {
			PmoLog.e( TAG, e );
			// A failed status is kept as reported. Only a SUCCEEDED status that then failed a
			// later check, such as a bad result, is turned into UNKNOWN, so success is not
			// reported after a failed check.
			responseStatus	= (responseStatus != ResponseStatus.SUCCEEDED) ? responseStatus : ResponseStatus.UNKNOWN;
		}

		//	notify to caller (callback (SS))
		if ( listener != null ) {
			listener.onSsItemsAdded( responseStatus, ssCollectionId, ssSucceededItemIdList );
		}
	}

}
