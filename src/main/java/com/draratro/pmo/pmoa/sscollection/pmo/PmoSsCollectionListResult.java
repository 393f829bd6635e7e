/*
 * Gathers the collection items delivered over one or more responses, together with the caller's
 * data. The first list handed in is kept as the stored list, and each later list is appended to
 * it.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;

import java.util.List;

class PmoSsCollectionListResult {

	public Object					mUserData;

	public List<SsCollectionItem>	mSsCollectionList;

	//	--------------------------------------------------------------------------
	//	public: methods
	//	--------------------------------------------------------------------------

	public PmoSsCollectionListResult() {
		mUserData		= null;
		mSsCollectionList	= null;
	}

	public PmoSsCollectionListResult( Object userData ) {
		mUserData		= userData;
		mSsCollectionList	= null;
	}


	/**
	 * The first list is adopted by reference and not copied, so later addAll calls grow that same
	 * object.
	 */
	public void addCollectionList( List<SsCollectionItem> ssCollectionList ) {
		if ( mSsCollectionList == null ) {
			mSsCollectionList	= ssCollectionList;
		} else {
			mSsCollectionList.addAll( ssCollectionList );
		}
	}

}
