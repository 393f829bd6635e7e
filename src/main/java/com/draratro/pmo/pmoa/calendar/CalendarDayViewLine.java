/*
 * One row of the day detail view: its type (head, body or tail), its month and day position, the
 * number of days in the month, and the item lists for the digest and full layouts. Each of the two
 * setters stores a list with its remaining count and raises the matching layout flag, so the flag
 * shows whether that layout has been supplied.
 */
package com.draratro.pmo.pmoa.calendar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 日詳細表示データおよび、日詳細表示状態クラス
 */
class CalendarDayViewLine implements Serializable {
    private static final long serialVersionUID = 1339081359183893952L;
    public static final int DAY_VIEW_TYPE_HEAD = 1;   // 先頭（年月日）
    public static final int DAY_VIEW_TYPE_BODY = 2;   // 本体（インライン表示リスト）
    public static final int DAY_VIEW_TYPE_TAIL = 4;   // 終了（余白）

    public int viewType = DAY_VIEW_TYPE_HEAD;   // 表示タイプ
    public int monthIndex = -1;                 // 月index
    public int dayIndex = -1;                   // 日index
    public int dayTotal = -1;                   // 月の日数

    public boolean isFirstDayReady = false;     // 1日目は最初表示状態
    public boolean isDayDigestLayouted = false; // ダイジェスト表示レイアウト済フラグ
    public boolean isDayAllLayouted = false;    // 全項目表示レイアウト済フラグ

    public ArrayList<InlineItemList> dayDigestItemList; // ダイジェスト表示データリスト
    public int dayDigestRemainItemCount;    // ダイジェスト表示残件数
    public ArrayList<InlineItemList> dayAllItemList;    // 全項目表示データリスト
    public int dayAllRemainItemCount;       // 全項目表示残件数

    public CalendarDayViewLine(int viewType_, int monthIndex_, int dayIndex_, int dayTotal_) {
        viewType = viewType_;
        monthIndex = monthIndex_;
        dayIndex = dayIndex_;
        dayTotal = dayTotal_;
    }

    /**
     * The flag is set even when itemList is null, so it records that the call was made, not that
     * items exist.
     */
    public void setDayDigestItemList(ArrayList<InlineItemList> itemList, int remainCount) {
        isDayDigestLayouted = true;
        dayDigestItemList = itemList;
        dayDigestRemainItemCount = remainCount;
    }

    public void setDayAllItemList(ArrayList<InlineItemList> itemList, int remainCount) {
        isDayAllLayouted = true;
        dayAllItemList = itemList;
        dayAllRemainItemCount = remainCount;
    }
}
