/*
 * Tracks a guest-id lookup that is sent in batches: a queue of member ids not yet taken, the
 * caller's data, and the SsUserRelationItem results appended batch by batch.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class PmoSsGuestIdListResult {

	public Queue<String>			mRemainedMemberIdQueue;
	public Object					mUserData;

	public List<SsUserRelationItem>	mSsGuestIdList;

	//	--------------------------------------------------------------------------
	//	public: methods
	//	--------------------------------------------------------------------------

	public PmoSsGuestIdListResult( ArrayList<String> idList, Object userData ) {
		// Copies the caller's list into a new LinkedList, so polling never shortens the caller's
		// list.
		mRemainedMemberIdQueue	= new LinkedList<String>( idList );
		mUserData				= userData;
	}

	//	removes up to count member ids from the head of the queue
	public ArrayList<String> takeOutMembers( int count ) {

		if ( count <= 0 ) throw new IllegalArgumentException( "count: " + count );

		ArrayList<String> idList = new ArrayList<String>( count );

		// The bound is fixed before polling starts. With 5 ids left and count 3 it returns 3 and
		// leaves 2; with 2 left it returns 2 and empties the queue.
		for ( int iii = Math.min( count, mRemainedMemberIdQueue.size() ); iii > 0; iii-- ) {
			idList.add( mRemainedMemberIdQueue.poll() );
		}

		return idList;
	}


	public void addGuestIdList( List<SsUserRelationItem> ssGuestIdList ) {
		if ( mSsGuestIdList == null ) {
			mSsGuestIdList	= ssGuestIdList;
		} else {
			mSsGuestIdList.addAll( ssGuestIdList );
		}
	}

}
