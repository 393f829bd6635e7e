package com.draratro.csx.ad.mobile.exception;

/**
 * AdSDKで発生する例外<br>
 *
 * AdSDKでエラーが発生した際にスローされます<br>
 *
 */
public class AdException extends Exception {
	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * コンストラクタ
	 * @param message 例外メッセージ
	 */
	public AdException(String message) {
		super(message);
	}
}
