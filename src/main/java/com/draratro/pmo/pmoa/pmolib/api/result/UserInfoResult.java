package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.Date;

/**
 * APIレスポンス「GET /api/3.0/user/me」
 */
public class UserInfoResult extends WebRequestResult{

	/** ユーザID */
	public String mUserId = null;

	/** ファーストネーム */
	public String mFirstName = null;

	/** ラストネーム */
	public String mLastName = null;

	/** 国 */
	public String mCountry = null;

	/** 言語 */
	public String mLanguage = null;

	/** 使用済ストレージ容量 */
	public Long mUsedSpace = null;

	/** 最大ストレージ容量 */
	public Long mMaxStorage = null;

	/** アバター更新日付 */
	public Date mAvatarUpdatedDate = null;

	/** Email*/
	public String mEmail = null;

	/** アカウントステータス*/
	public String mAccountStatus = null;

	/** アカウント種別*/
	public String mAccountType = null;

	/** 画像コンテンツしきい値 */
	public Integer mImageContentThreshold = null;

}
