package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

/**
 * APIレスポンス「POST /ext/api/1.0/share/albums」
 */
public class UserAlbumResult extends WebRequestResult{

    /** アルバム情報 */
    public AlbumItem mAlbum = null;
}
