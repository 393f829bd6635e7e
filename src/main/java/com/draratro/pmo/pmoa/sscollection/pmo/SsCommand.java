/*
 * Base class for the shared-collection commands. It remembers the PmoSsConnect last passed to
 * getVerifiedRequestManager and forwards the begin, end and token-expired callbacks of
 * WebRequestListener to it, doing nothing until one is stored. getCachedRequestManager reuses that
 * stored connection, so it only works after at least one getVerifiedRequestManager call.
 * mRequestSet is a per-command set of strings that clear() empties.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.util.HashSet;

class SsCommand implements WebRequestListener {

	//	--------------------------------------------------------------------------
	//	members
	//	--------------------------------------------------------------------------

	protected HashSet<String>	mRequestSet	= new HashSet<String>();

	/**
	 * Each getVerifiedRequestManager call overwrites this field, so notifications always go to the
	 * most recently passed connection.
	 */
	private PmoSsConnect		mPmoSsConnect;

	//	--------------------------------------------------------------------------
	//	protected: methods
	//	--------------------------------------------------------------------------

	protected final WebRequestManager getVerifiedRequestManager( PmoSsConnect pmoSsConnect )
																	throws IllegalStateException {
		//	verify argument
		PmoSsVerifier.verifyPmoSsConnect( pmoSsConnect );

		//	cache argument
		mPmoSsConnect	= pmoSsConnect;

		//	pick up requestManager
		WebRequestManager requestManager	= mPmoSsConnect.getRequestManager();
		PmoSsVerifier.verifyRequestManager( requestManager );

		return requestManager;
	}

	/**
	 * Throws IllegalStateException if no getVerifiedRequestManager call has stored a connection
	 * yet, or if the stored connection has no request manager.
	 */
	protected final WebRequestManager getCachedRequestManager() throws IllegalStateException {
		//	verify cache
		PmoSsVerifier.verifyPmoSsConnect( mPmoSsConnect );

		//	pick up requestManager
		WebRequestManager requestManager	= mPmoSsConnect.getRequestManager();
		PmoSsVerifier.verifyRequestManager( requestManager );

		return requestManager;
	}


	//	----------------------------------------------------
	//	protected: methods(SS)
	//	----------------------------------------------------

	protected void clear() {
		// Only the request set is reset; the cached connection stays, so callbacks keep being
		// forwarded after clear().
		mRequestSet.clear();
	}

	//	--------------------------------------------------------------------------
	//	interface: WebRequestListener implements
	//	--------------------------------------------------------------------------

	@Override
	public void onBeginRequest() {
		if ( mPmoSsConnect != null ) {

			mPmoSsConnect.onBeginRequest();

		}
	}

	@Override
	public void onEndRequest() {
		if ( mPmoSsConnect != null ) {

			mPmoSsConnect.onEndRequest();

		}
	}

	@Override
	public void onTokenExpired() {
		if ( mPmoSsConnect != null ) {

			mPmoSsConnect.onTokenExpired();

		}
	}
}
