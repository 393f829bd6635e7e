/*
 * Pairs one user ID with a list of guest user IDs; both fields default to null.
 */
package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.List;

public class SsUserRelationItem {

	/** ユーザID */
	public String mUserId;

	/** ゲストユーザリスト */
	public List<String> mGuestUserIds;
}
