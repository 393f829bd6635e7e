package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

/**
 * APIレスポンス「GET /ext/api/1.0/share/albums/friends_cover/items/picture_item」
 * APIレスポンス「GET /ext/api/1.0/share/albums/personal_cover/items/picture_item」
 */
public class UserAlbumsCoverItemResult extends CoverItemResultBase {

	/** アイテム情報 */
	public LibraryItem mItem = null;

}
