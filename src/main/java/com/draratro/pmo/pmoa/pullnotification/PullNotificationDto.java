/*
 * Serializable record of one scheduled alarm, holding its absolute time in epoch milliseconds and
 * a retry count, stored in the pull-notification cache files. validate throws
 * IllegalStateException for a null record, a time of 0 or less, or a negative count.
 */
package com.draratro.pmo.pmoa.pullnotification;

import java.io.Serializable;

public class PullNotificationDto implements Serializable {

	private static final long serialVersionUID = 4919020839199467135L;
	
	/** 通知設定日時(UnixTime) */
	public long mAlermSetTime = 0;

	/** リトライ回数（必要な場合にのみセット） */
	public int mRetriedCount = 0;

	public PullNotificationDto(long setTime, int retried) {
		mAlermSetTime = setTime;
		mRetriedCount = retried;
	}

	public static void validate(PullNotificationDto dto) throws IllegalStateException {

		if (dto == null) {
			throw new IllegalStateException("dto is null.");
		}
		if (dto.mAlermSetTime <= 0) {
			throw new IllegalStateException("dto.mAlermSetTime <= 0");
		}
		if (dto.mRetriedCount < 0) {
			throw new IllegalStateException("dto.mRetriedCount < 0");
		}
	}
	
}
