package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

/**
 * APIレスポンス「GET /ext/api/1.0/share/albums/friends」
 * APIレスポンス「GET /ext/api/1.0/share/albums/personal」
 */
public class UserAlbumsResult extends WebRequestResult{

	/** 総アルバム件数 */
	public Integer mTotalAlbums = null;

    /** アルバム情報リスト */
    public List<AlbumItem> mAlbumList = null;
}
