/*
 * Checked exception that carries a WebRequestManager.ResponseStatus so a caller can read the
 * status of a failed request.
 */
package com.draratro.pmo.pmoa.pmolib.core;

public class WebRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	/** ステータス */
	private WebRequestManager.ResponseStatus mStatus;

	/**
	 * No message is passed to the superclass, so getMessage returns null; read the status instead.
	 */
	public WebRequestException(WebRequestManager.ResponseStatus status) {
		mStatus = status;
	}

	public WebRequestManager.ResponseStatus getResponseStatus() {
		return mStatus;
	}
}
