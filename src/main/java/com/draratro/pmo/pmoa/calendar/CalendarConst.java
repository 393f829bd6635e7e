/*
 * Constants shared by the calendar screens: the supported year range, the lengths of the text ids
 * for days and months, how many items the digests show, Intent extra keys, a request delay, item
 * type codes and the day view animation timing.
 */
package com.draratro.pmo.pmoa.calendar;

public class CalendarConst {
    public static final int YEAR_MIN = 1970;
    public static final int YEAR_MAX = 2100;

    /**
     * 10 characters: 4 for the year, 2 for the month, 2 for the day and two hyphens; the month id
     * likewise is 4 + 1 + 2 = 7.
     */
    public static final int DAY_DIGEST_ID_LENGTH = 10; // yyyy-MM-dd
    public static final int DAY_DIGEST_ID_YEAR_LENGTH = 4; // yyyy
    public static final int DAY_DIGEST_ID_MONTH_LENGTH = 2; // MM
    public static final int DAY_DIGEST_ID_DATE_LENGTH = 2; // dd
    public static final int MONTH_DIGEST_ID_LENGTH = 7; // yyyy-MM
    public static final int MONTH_DIGEST_ID_YEAR_LENGTH = 4; // yyyy
    public static final int MONTH_DIGEST_ID_MONTH_LENGTH = 2; // MM

    // 日付設定定数
    public static final int MONTH_DIGEST_WITH_ITEM_MAX = 5;
    public static final int DAY_DIGEST_WITH_ITEM_MAX = 5;
    public static final int MONTH_DIGEST_ITEM_MAX = 1;
    public static final int DAY_DIGEST_ITEM_MAX = 20;

    // Intentキー
    public static final String INTENT_SELECTED_ITEMS = "INTENT_SELECTED_ITEMS";
    public static final String INTENT_NEXT_BTN_RES_ID = "INTENT_NEXT_BTN_RES_ID";
    public static final String INTENT_BACK_BTN_RES_ID = "INTENT_BACK_BTN_RES_ID";

    // 全アイテム表示取得遅延ミリ秒
    public static final int REQUEST_ALL_ITEMS_DELAY = 10000;

    // エントリタイプ
    public static final int ITEM_TYPE_IMAGE = 1;
    public static final int ITEM_TYPE_MORE = 2;
    public static final int ITEM_TYPE_CLOSE = 3;

    // DayViewアニメーション設定
    public static final int DAY_ANIM_DURATION = 500;
    public static final int DAY_ANIM_OFFSET = 100;
}
