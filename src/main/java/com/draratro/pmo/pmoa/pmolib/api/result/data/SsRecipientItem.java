package com.draratro.pmo.pmoa.pmolib.api.result.data;

/**
 * レシピエントデータ
 */
public class SsRecipientItem{

	/** 招待リンク */
	public String mInvitaionUrl = null;

	/** 招待先ユーザーEmail */
	public String mEmail = null;
}
