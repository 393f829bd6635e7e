/*
 * Holds fixed settings for the app-appeal and recall notification types: a request code, type
 * string and save-file name for each type, a retry limit, web-request limits, day spans, and a
 * table of allowed notification hours for each time-zone offset. Every member is static, and all
 * values are set when the class loads, including the debug flag and the hour table filled in the
 * static block.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.support.v4.util.SparseArrayCompat;

import com.draratro.pmo.pmoa.application.PmoApplication;

import java.util.Arrays;
import java.util.List;

public class PullNotificationConst {

    /**
     * Read once from PmoApplication.isTestMode() when the class loads, so a later change to test
     * mode does not change this value.
     */
    public static final boolean ENABLE_ALARM_DEBUG_MODE = PmoApplication.isTestMode();

    /**
     * Six minute offsets, from 0 to 50 in steps of 10.
     */
    public static final int[] DISPERSE_MINUTES = new int[]{ 0, 10, 20, 30, 40, 50 };

    /**
     * Kept different from the recall request code (2) so the two types never share a request code.
     */
    public static final int PENDING_INTENT_REQUEST_CODE_APP_APEAL = 1;
    public static final String NOTIFICATION_TYPE_APP_APPEAL = "com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_APP_APPEAL";
    public static final String FILE_NAME_PULLNOTIFICATION_APP_APPEAL = "pull_notification_app_appeal.ser";

    public static final int PENDING_INTENT_REQUEST_CODE_RECALL = 2;
    public static final String NOTIFICATION_TYPE_RECALL = "com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_RECALL";
    public static final String FILE_NAME_PULLNOTIFICATION_RECALL = "pull_notification_recall.ser";
    public static final int RETRY_NOTIFICATION_MAX_COUNT = 7;

    public static final int WEB_REQUEST_TIMEOUT_SECOND = 30;
    public static final int WEB_REQUEST_THREAD_COUNT = 1;

    /**
     * Seven days, equal to RECALL_NOTIFY_FROM_LAST_LAUNCH_IN_DAYS but declared separately, so
     * changing one leaves the other as it is.
     */
    public static final int DISPERSE_SPAN_DAY = 7;
    /** リコール通知までの最終起動からの日数 */
    public static final int RECALL_NOTIFY_FROM_LAST_LAUNCH_IN_DAYS = 7;

    /** リコール通知までの最終起動からの時間（ミリ秒） */
    public static final long RECALL_NOTIFY_FROM_LAST_LAUNCH_IN_MILLS = 1000 * 60 * 60 * 24 * RECALL_NOTIFY_FROM_LAST_LAUNCH_IN_DAYS;

    /** タイムゾーンのオフセット（時）ごとの通知可能な時刻 */
    public static final SparseArrayCompat<List<Integer>> MAP_AVAILABLE_NOTIFY_TIME;

    /** アプリアピール配信までに最終起動から必要な日数 */
    public static final int APP_APPEAL_NOTIFY_FROM_LAST_LAUNCH = 30;

    /** アプリアピール通知の配信日のオフセット日数 */
    public static final int APP_APPEAL_NOTIFY_DISPERSE_OFFSET_DAY = 3;

    static {
        // Built as an anonymous SparseArrayCompat subclass whose instance initializer fills the 25
        // integer keys from -12 to 12; for any other key, get returns null. Each value comes from
        // Arrays.asList, so it is fixed-size and add or remove throws
        // UnsupportedOperationException.
        MAP_AVAILABLE_NOTIFY_TIME = new SparseArrayCompat<List<Integer>>() {
            {
                // From -12 to -9 every hour from 7 to 17 is allowed; from -8 to -6 the early hours
                // drop out one at a time, so -8 starts at 8 and -6 starts at 10.
                this.put(-12, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-11, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-10, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-9, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-8, Arrays.asList(8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-7, Arrays.asList(9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(-6, Arrays.asList(10, 11, 12, 13, 14, 15, 16, 17));

                // From -5 to 4 a three-hour gap inside 7 to 17 moves one hour later for each step:
                // -5 lacks 8 to 10, 0 lacks 13 to 15 and 2 lacks 15 to 17. At 3 and 4 the gap is
                // cut off at 17, so only 16 and 17, then only 17, are missing.
                this.put(-5, Arrays.asList(7, 11, 12, 13, 14, 15, 16, 17));
                this.put(-4, Arrays.asList(7, 8, 12, 13, 14, 15, 16, 17));
                this.put(-3, Arrays.asList(7, 8, 9, 13, 14, 15, 16, 17));
                this.put(-2, Arrays.asList(7, 8, 9, 10, 14, 15, 16, 17));
                this.put(-1, Arrays.asList(7, 8, 9, 10, 11, 15, 16, 17));
                this.put(0, Arrays.asList(7, 8, 9, 10, 11, 12, 16, 17));
                this.put(1, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 17));
                this.put(2, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14));
                this.put(3, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15));
                this.put(4, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
                // From 5 to 12 the full range from 7 to 17 is allowed again.
                this.put(5, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(6, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(7, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(8, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(9, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(10, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(11, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
                this.put(12, Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
            }
        };
    }

    /**
     * Eighteen IDs, kept in the listed order, which is not sorted.
     */
    public static final int[] WEB_REQUEST_RECALL_ITEM_PARTIAL_ID_LIST = new int[]{
            146,
            147,
            85,
            98,
            100,
            101,
            102,
            104,
            73,
            74,
            77,
            81,
            103,
            106,
            113,
            121,
            111,
            110
    };
}
