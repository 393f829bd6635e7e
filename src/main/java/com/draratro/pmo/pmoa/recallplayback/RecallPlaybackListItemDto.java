/*
 * Holds one display group of content items together with a grid layout pattern picked at random
 * when the group is created. Instances come only from createListItemDto, which starts the list
 * empty and picks from the 4-item patterns when the capacity is below 5 and from the 6-item
 * patterns otherwise; callers then append items to mItemList directly.
 */
package com.draratro.pmo.pmoa.recallplayback;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Random;

public class RecallPlaybackListItemDto {

    private static final String TAG = "RecallPlaybackListItemDto";

    // ---------------------------------------------------
    // 可変オプション
    public static final int GRID_ONE_ITEM_PATTERN_4ITEM_PT_1 = 0;
    public static final int GRID_ONE_ITEM_PATTERN_4ITEM_PT_2 = 1;
    public static final int GRID_ONE_ITEM_PATTERN_4ITEM_PT_3 = 2;
    public static final int GRID_ONE_ITEM_PATTERN_4ITEM_PT_4 = 3;

    public static final int GRID_ONE_ITEM_PATTERN_6ITEM_PT_1 = 10;
    public static final int GRID_ONE_ITEM_PATTERN_6ITEM_PT_2 = 11;
    public static final int GRID_ONE_ITEM_PATTERN_6ITEM_PT_3 = 12;
    public static final int GRID_ONE_ITEM_PATTERN_6ITEM_PT_4 = 13;

    /**
     * Number of patterns drawn from in each set: nextInt yields 0 to RANDOM_COUNT-1.
     */
    public static final int RANDOM_COUNT = 3;

    public static final int ONE_GRID_COL_NUM = 3;
    public static final int ONE_GRID_ROW_NUM = 3;
    // ---------------------------------------------------
    // クラス内変数
    public int mLayoutType = -1;
    /**
     * Created empty by createListItemDto. The capacity passed at creation is not kept here, so the
     * caller enforces any limit.
     */
    public ArrayList<ContentDto> mItemList = null;

    // ---------------------------------------------------
    // private constructor
    private RecallPlaybackListItemDto() {
    }

    // ---------------------------------------------------
    // 生成メソッド

    // listItemDto生成
    public static RecallPlaybackListItemDto createListItemDto(int maxItemCount) {

        // A non-positive capacity returns null instead of a group.
        if (maxItemCount <= 0) {
            PmoLog.e(TAG, "maxItemCount is invalid.");
            return null;
        }

        RecallPlaybackListItemDto newData = new RecallPlaybackListItemDto();
        newData.mItemList = new ArrayList<ContentDto>();

        // layoutType設定
        newData.mLayoutType = getLayoutType(maxItemCount);
        return newData;
    }

    // layout設定
    // 要素数(4つ以下か、それ以外か)に応じて、乱数で配置パターンを選ぶ
    private static int getLayoutType(int itemCount) {

        int requestLayoutPattern = 0;

        // Capacities 1 to 4 use the 4-item patterns and 5 and above use the 6-item ones, so the
        // adapter's capacities of 4 and 6 each map to their own set.
        if (itemCount > 0 && itemCount < 5) {
            // 乱数を生成する
            Random rnd4 = new Random();
            // The draw is 0, 1 or 2, and the chain below maps it to the 4-item constant with the
            // same value.
            int patternNum4 = rnd4.nextInt(RANDOM_COUNT);
            if (patternNum4 == 0) {
                requestLayoutPattern = GRID_ONE_ITEM_PATTERN_4ITEM_PT_1;
            } else
                if (patternNum4 == 1) {
                    requestLayoutPattern = GRID_ONE_ITEM_PATTERN_4ITEM_PT_2;
                } else
                    if (patternNum4 == 2) {
                        requestLayoutPattern = GRID_ONE_ITEM_PATTERN_4ITEM_PT_3;
                    } else {
                        requestLayoutPattern = GRID_ONE_ITEM_PATTERN_4ITEM_PT_4;
                    }

        } else {

            Random rnd6 = new Random();
            // Adding 10 shifts the draw into the 6-item constant range, 10 to 12.
            int patternNum6 = rnd6.nextInt(RANDOM_COUNT) + 10;
            if (patternNum6 == 10) {
                requestLayoutPattern = GRID_ONE_ITEM_PATTERN_6ITEM_PT_1;
            } else
                if (patternNum6 == 11) {
                    requestLayoutPattern = GRID_ONE_ITEM_PATTERN_6ITEM_PT_2;
                } else
                    if (patternNum6 == 12) {
                        requestLayoutPattern = GRID_ONE_ITEM_PATTERN_6ITEM_PT_3;
                    } else {
                        requestLayoutPattern = GRID_ONE_ITEM_PATTERN_6ITEM_PT_4;
                    }
        }
        return requestLayoutPattern;
    }
}
