/*
 * Data record for one collection participant: user ID, name, two dates and a ParticipantType, all
 * starting null; unlike SsShareStatus, ParticipantType has no NONE value.
 */
package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.Date;

public class SsParticipantItem {

	/** ユーザID */
	public String mUserId = null;

	/** 参加種別*/
	public ParticipantType mParticipantType = null;

	/** ファーストネーム */
	public String mFirstName = null;

	/** ラストネーム */
	public String mLastName = null;

	/** 変更日付 */
	public Date mModifiedDate = null;

	/** 参加日付 */
	public Date mJoinedDate = null;

	/**
	* 参加種別
	*/
	public static enum ParticipantType {
		UNKNOWN,
		HOST,
		MEMBER,
		GUEST
	};
}
