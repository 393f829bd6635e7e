package com.draratro.pmo.pmoa.pmolib.core;

/**
 * API要求のリスナー
 */
public interface WebRequestListener {

	/**
	 * API通信開始
	 */
	public abstract void onBeginRequest();

	/**
	 * API通信終了
	 */
	public abstract void onEndRequest();

	/**
	 * トークン期限切れ通知
	 */
	public abstract void onTokenExpired();

}
