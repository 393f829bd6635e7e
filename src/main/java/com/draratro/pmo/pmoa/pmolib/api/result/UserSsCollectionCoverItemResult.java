/*
 * Holds one library item as a cover result, adding it to whatever CoverItemResultBase carries.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

public class UserSsCollectionCoverItemResult extends CoverItemResultBase {

	/** アイテム情報 */
	public LibraryItem mItem = null;

}
