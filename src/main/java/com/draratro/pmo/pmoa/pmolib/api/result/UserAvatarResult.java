package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

/**
 * APIレスポンス「GET /api/3.0/user/me/picture」
 * APIレスポンス「GET /api/3.0/user/[user_id]/picture/size」
 */
public class UserAvatarResult extends WebRequestResult{

	/** アバター情報のバイナリ */
	public byte[] mBinary = null;
}
