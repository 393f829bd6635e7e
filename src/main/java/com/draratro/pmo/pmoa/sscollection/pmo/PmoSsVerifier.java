/*
 * Null checks for the shared-collection layer. Each static method throws IllegalStateException
 * with a message naming the absent value, and otherwise returns without effect. Other checks the
 * commands call through this class, such as verifyCollectionId, verifyResponseStatus and
 * verifyRequestResult, are not declared here and resolve through PmoVerifier.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.util.ArrayList;

public class PmoSsVerifier extends PmoVerifier {

	//	--------------------------------------------------------------------------
	//	public static: methods
	//	--------------------------------------------------------------------------

	//	----------------------------------------------------
	//	public static: methods (pmoSsVerifier)
	//	----------------------------------------------------

	public static void verifyPmoSsConnect( PmoSsConnect pmoSsConnect ) throws IllegalStateException {

		if ( pmoSsConnect == null ) {
			throw new IllegalStateException( "pmoSsConnect == null" );
		}
	}

	/**
	 * Even this argument check throws IllegalStateException rather than IllegalArgumentException,
	 * so a PmoSsConnect caller passing a null listener gets IllegalStateException.
	 */
	public static void verifySsListener( PmoSsConnect.SsListener listener ) throws IllegalStateException {

		if ( listener == null ) {
			throw new IllegalStateException( "listener == null" );
		}
	}

	public static void verifySsCollecitonItem( SsCollectionItem ssCollectionItem ) throws IllegalStateException {

		if ( ssCollectionItem == null ) {
			throw new IllegalStateException( "collectionItem == null" );
		}
	}
	

	public static void verifySsColleciton( SsCollection ssColleciton )
								throws IllegalStateException {

		if ( ssColleciton == null ) {
			throw new IllegalStateException( "collection == null" );
		}
	}

	/**
	 * Only null is rejected; an empty list passes.
	 */
	public static void verifySsCollectionList( ArrayList<SsCollection> ssCollectionList )
								throws IllegalStateException {

		if ( ssCollectionList == null ) {
			throw new IllegalStateException( "collectionList == null" );
		}
	}


	public static void verifySsParticipantList( ArrayList<SsParticipant> ssParticipantList )
								throws IllegalStateException {

		if ( ssParticipantList == null ) {
			throw new IllegalStateException( "participantList == null" );
		}
	}

}
