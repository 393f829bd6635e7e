/*
 * Stamps each request with a process-wide sequence number and carries caller-supplied data
 * alongside it unchanged.
 */
package com.draratro.pmo.pmoa.pmolib.core;

/**
 * リクエスト情報
 */
public class WebRequestContext {

	/** リクエストカウンター */
	private static long sCounter = 0;

	/** リクエストID */
	private long mRequestId;

	/** ユーザデータ */
	private Object mUserData;

	public WebRequestContext(Object UserData) {
		// Locking the class object makes reading and bumping the shared counter atomic, so
		// concurrent constructors never share an ID; the first context gets 0.
		synchronized (WebRequestContext.class) {
			mRequestId = sCounter++;
		}
		mUserData = UserData;
	}

	public long getRequestId() {
		return mRequestId;
	}

	public Object getUserData() {
		return mUserData;
	}
}
