package com.draratro.pmo.pmoa.pmolib.api.result.data;

/**
 * レシピエントデータ
 */
public class RecipientItem{

	/** ユーザID */
	public String mId = null;

	/** メールアドレス */
	public String mEmail = null;

	/** ファーストネーム */
	public String mFirstName = null;

	/** ラストネーム */
	public String mLastName = null;
}
