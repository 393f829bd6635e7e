/*
 * Gathers LibraryItem lists from successive responses together with the caller's data. The first
 * list passed in becomes the stored list and later ones are appended to it, so that first list
 * object is changed in place.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

import java.util.List;

class PmoSsItemListResult {

	public Object				mUserData;

	public List<LibraryItem>	mSsItemList;

	//	--------------------------------------------------------------------------
	//	public: methods
	//	--------------------------------------------------------------------------

	public PmoSsItemListResult() {
		mUserData		= null;
		mSsItemList	= null;
	}

	public PmoSsItemListResult( Object userData ) {
		mUserData		= userData;
		mSsItemList	= null;
	}


	public void addItemList( List<LibraryItem> ssItemList ) {
		if ( mSsItemList == null ) {
			mSsItemList	= ssItemList;
		} else {
			mSsItemList.addAll( ssItemList );
		}
	}

}
