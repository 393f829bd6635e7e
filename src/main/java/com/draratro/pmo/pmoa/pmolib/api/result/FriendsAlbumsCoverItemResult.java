/*
 * Adds one library item to the cover status from CoverItemResultBase.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

public class FriendsAlbumsCoverItemResult extends CoverItemResultBase {
	public LibraryItem mItem = null;
}
