package com.draratro.pmo.pmoa.pmolib.api.result.data;

/**
 * エラーデータ
 */
public class ErrorItem{

	/** コード */
	public String mCode = null;

	/** キー */
	public String mKey = null;

	/** メッセージ */
	public String mMessage = null;

	/** アイテムID */
	public String mItemId = null;

	/** ウェイト時間 */
	public Long mWaitTime = null;
}
