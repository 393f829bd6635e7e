/*
 * Shared constants for the recall and app-appeal pull notifications. They cover the alarm action
 * strings and request codes that must match between setting and cancelling an alarm, the cache
 * file names, and retry and day-based timing limits. They also include a table of recommended
 * notification hours. ENABLE_ALERM_DEBUG_MODE is read from the application's test-mode flag once,
 * when the class is initialised.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.support.v4.util.SparseArrayCompat;

import com.draratro.pmo.pmoa.application.PmoApplication;

import java.util.Arrays;
import java.util.List;

public class PullNotificationConst {
	/**
	 * Notification発行のActionを示すID定数
	 */
	public static final String NOTIFICATION_TYPE_RECALL = 
			"com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_RECALL";
	
	/**
	 * Used together with PENDINGINTENT_REQUEST_CODE_APP_APEAL both when the alarm is registered
	 * and when it is cancelled.
	 */
	public static final String NOTIFICATION_TYPE_APP_APPEAL = 
			"com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_APP_APPEAL";
	
	/** Intent内で使用するPendingIntentのrequestCode（Recall） */
	public static final int PENDINGINTENT_REQUEST_CODE_RECALL = 2;
	
	/** Intent内で使用するPendingIntentのrequestCode（AppAppeal） */
	public static final int PENDINGINTENT_REQUEST_CODE_APP_APEAL = 1;
	
	/**
	 * Cache files that hold a serialized PullNotificationDto, one per notification kind.
	 */
	public static final String FILE_NAME_PULLNOTIFICATION_RECALL = "pull_notification_recall.ser";
	public static final String FILE_NAME_PULLNOTIFICATION_APP_APPEAL = "pull_notification_app_appeal.ser";
	
	/** 通知処理を複数回リトライするかの上限回数 */
	public static final int RETRY_NOTIFICATION_MAXCOUNT = 7;
	
	/** デバッグ用Alerm定義 */
	public static final boolean ENABLE_ALERM_DEBUG_MODE = PmoApplication.isTestMode();
	
	/** 分散で使用する分定数 */
	public static final int[] DISPERSE_MINUTES = new int[]{0, 10, 20, 30, 40, 50};
	
	/** 指定された期間の中からアサインする場合に使用する定数 */
	public static final int DISPERSE_SPAN_DAY = 7;
	
	/** RecallItemのPartialIDリスト */
	public static final int[] WEBREQUEST_RECALL_ITEM_PARTIALID_LIST = new int[]{
		146, 147, 85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 103, 106, 113, 121, 111, 110
	};

	/**
	 * Counted in days; the app-appeal check multiplies it by 86,400,000 ms.
	 */
	public static final int APP_APPEAL_NOTIFY_FROM_LAST_LAUNCH = 30;	//30日
	/**
	 * Added to nextInt(DISPERSE_SPAN_DAY), giving a first-alarm offset of 3 to 9 days.
	 */
	public static final int APP_APPEAL_NOTIFY_DISPERSE_OFFSET_DAY = 3;
	
	public static final int RECALL_NOTIFY_FROM_LAST_LAUNCH = 7;	// 7日
	public static final int RECALL_NOTIFY_INTERVAL_DAY = 7;	// 7日
	
	public static final int WEBREQUEST_THREAD_COUNT = 1;
	
	/**
	 * Seconds passed as the wait limit for the service-availability request.
	 */
	public static final int WEBREQUEST_TIMEOUT_SECOND = 30;
	
	/**
	 * 通知推奨時間定義 <br>
	 * value：推奨通知時間一覧（ 0～23） <br>
	 */
	public static final SparseArrayCompat<List<Integer>> MAP_AVAILAVLE_NOTIFY_TIME = new SparseArrayCompat<List<Integer>>() {
		{
			// Keys run from -12 to 12, and each list holds whole hours from 7 to 17. Keys -8 to -6
			// drop early hours (7; 7 and 8; 7 to 9).
			put(-12, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-11, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-10, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-9, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-8, Arrays.asList(8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-7, Arrays.asList(9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(-6, Arrays.asList(10, 11, 12, 13, 14, 15, 16, 17));
			// From key -5 to key 4, each list leaves out a run of hours that moves one hour later
			// per key: -5 drops 8 to 10, 0 drops 13 to 15, and 4 drops only 17.
			put(-5, Arrays.asList(7, 11, 12, 13, 14, 15, 16, 17));
			put(-4, Arrays.asList(7, 8, 12, 13, 14, 15, 16, 17));
			put(-3, Arrays.asList(7, 8, 9, 13, 14, 15, 16, 17));
			put(-2, Arrays.asList(7, 8, 9, 10, 14, 15, 16, 17));
			put(-1, Arrays.asList(7, 8, 9, 10, 11, 15, 16, 17));
			put(0, Arrays.asList(7, 8, 9, 10, 11, 12, 16, 17));
			put(1, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 17));
			put(2, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14));
			put(3, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15));
			put(4, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
			put(5, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(6, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(7, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(8, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(9, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(10, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(11, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
			put(12, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
		}
	};

}
