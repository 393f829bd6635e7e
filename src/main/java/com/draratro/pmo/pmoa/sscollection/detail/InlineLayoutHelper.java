/*
 * Packs contents into rows whose widths fill a given line width. createInlineLayoutTable builds an
 * InlineItem for each content at the ideal height and adds it to the current row until the summed
 * widths reach the line width. It then shrinks the row height so the widths plus one base interval
 * per item fit, recomputes the widths at that height and spreads the leftover pixels as gaps.
 * Items left over at the end form a final row that uses the previous row's height and gap.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

/**
 * インライン表示用のレイアウトテーブルを作成するための補助クラス.
 */
public class InlineLayoutHelper {

    private static final String TAG = "InlineLayoutHelper";

    /**
     * Rescales every item to newIdealHeight and returns the line width minus their summed widths,
     * which is the pixel total left for gaps; the items are changed as a side effect.
     */
    private static int getInlineIntervalTotal(ArrayList<InlineItem> inlineContents, int newIdealHeight, int lineWidth) {
        int sumWidth = 0;

        int count = inlineContents.size();
        for(int index = 0; index < count; index++) {
            InlineItem item = inlineContents.get(index);
            item.updateIdealHeight( newIdealHeight);
            sumWidth += item.mAdaptedWidth;
        }

        return lineWidth - sumWidth;
    }

    /**
     * Rescales every item without summing, for the last, unfilled row.
     */
    private static void updateInlineHeight(ArrayList<InlineItem> inlineContents, int newIdealHeight) {
        int count = inlineContents.size();
        for(int index = 0; index < count; index++) {
            InlineItem item = inlineContents.get(index);
            item.updateIdealHeight(newIdealHeight);
        }
    }

    /**
     * Inline表示用のテーブルを作成.
     * @param availableLineWidth 1行の最大横幅.
     * @param baseInterval Item間のinterval幅デフォルト値.
     * @param idealHeight 最大のItem高さ.
     * @param brokenItemHeight 不正なItem高さ.
     * @param brokenItemWidth 不正なItem幅.
     * @param allItemList 表示するコンテンツリスト.
     * @return インライン表示用のレイアウトテーブル.
     */
    public static ArrayList<InlineItemList> createInlineLayoutTable(int availableLineWidth,
            int baseInterval, int idealHeight, int brokenItemHeight, int brokenItemWidth,
            ArrayList<ContentDto> allItemList) {
        ArrayList<InlineItemList> inlineItemTable = new ArrayList<>();

        // Used by the trailing row; if no row ever fills, these stay at the ideal height and the
        // base interval.
        int lastLineHeight = idealHeight;
        int lastIntervalWidth = baseInterval;

        ArrayList<InlineItem> inlineItems = null;
        // インライン表示上、1列の合計幅を格納
        int sumWidth = 0;
        int itemTotal = allItemList.size();
        for (int itemIndex = 0; itemIndex < itemTotal; itemIndex++){
            // データを追加するので、リストがnullの場合は新たに作成しておく.
            if(inlineItems == null) {
                inlineItems = new ArrayList<>();
            }
            ContentDto content = allItemList.get(itemIndex);
            // Null entries are logged and skipped, so they take no place in any row.
            if(content == null) {
                PmoLog.e(TAG, "invalid item: " + itemIndex);
                continue;
            }
            // A missing or non-positive width or height falls back to the broken-item size so the
            // item still gets a width.
            int width = brokenItemWidth;
            int height = brokenItemHeight;
            if(content.mWidth != null && content.mWidth > 0 && content.mHeight != null && content.mHeight > 0) {
                width = content.mWidth;
                height = content.mHeight;
            } else {
                PmoLog.e(TAG, "invalid item: " + itemIndex);
            }
            InlineItem item = new InlineItem(idealHeight, width, height, content);

            sumWidth += item.mAdaptedWidth;
            inlineItems.add(item);

            //　最大幅に達したら1列分のリストとして追加
            if (sumWidth >= availableLineWidth) {
                // Interval分を除いた横幅
                int adaptWidth = availableLineWidth - (inlineItems.size() * baseInterval);
                // 横幅に収まる高さを算出
                int newIdealHeight = idealHeight * adaptWidth / sumWidth;
                // 全Itemの総余白から幅を調整する
                int newTotalInterval = getInlineIntervalTotal(inlineItems, newIdealHeight, availableLineWidth);

                // Example: widths summing to 1100 on a 1000-pixel line with two items and interval
                // 10 give adaptWidth 980 and a new height of 200*980/1100 = 178 by integer
                // division.
                int count = inlineItems.size();
                // Gaps sit only between items, so n items share n-1 gaps, and max(1, ...) keeps a
                // one-item row from dividing by zero; e.g. a total of 23 over 2 gaps gives 11 each
                // with remainder 1.
                int intervalWidth = newTotalInterval / Math.max(1, count - 1);
                int intervalRemain = newTotalInterval % Math.max(1, count - 1);
                lastLineHeight = newIdealHeight;
                // The trailing row reuses this gap, rounded up by one pixel when there was a
                // remainder, since it gets no remainder of its own.
                lastIntervalWidth = intervalWidth + ((intervalRemain > 0) ? 1 : 0);

                inlineItemTable.add(new InlineItemList(inlineItems, intervalWidth, intervalRemain, newIdealHeight));

                // Resetting both starts a new row; the list is created on the next item.
                sumWidth = 0;
                inlineItems = null; // 新たにリストを作成
            }
        }
        // A trailing row is added only if it has items, so an empty list, or one holding only
        // nulls, gives an empty table.
        if(inlineItems != null && !inlineItems.isEmpty()) {
            updateInlineHeight(inlineItems, lastLineHeight);
            // 最終行は直前の行の高さとInterval幅を使用
            inlineItemTable.add(new InlineItemList(inlineItems, lastIntervalWidth, 0, lastLineHeight));
        }

        return inlineItemTable;
    }


}
