/*
 * Splits gallery items into justified rows. Items are added at the ideal height until their widths
 * reach the line width. The row is then scaled down so the widths plus base gaps fit, and the
 * leftover pixels become the gaps. Items with a missing or non-positive size use the default size;
 * null items are skipped.
 */
package com.draratro.pmo.pmoa.localgallery;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

class InlineLayoutHelper {

    private static final String TAG = "InlineLayoutHelper";

    /**
     * Resizes each item to the new height and returns lineWidth minus the summed widths, which is
     * the space left for gaps.
     */
    private static int getInlineIntervalTotal(ArrayList<InlineItem> inlineContents, int newIdealHeight, int lineWidth) {
        int adaptedWidthSum = 0;
        int totalIntervalWidth = 0;

        int totalItemCount = inlineContents.size();
        for (int i=0; i<totalItemCount; i++) {
            InlineItem item = inlineContents.get(i);
            item.updateIdealHeight(newIdealHeight);
            adaptedWidthSum += item.mAdaptedWidth;
        }
        totalIntervalWidth = lineWidth - adaptedWidthSum;
        return totalIntervalWidth;
    }

    private static void updateInlineHeight(ArrayList<InlineItem> inlineContents, int newIdealHeight) {
        int totalItemCount = inlineContents.size();
        for (int i=0; i<totalItemCount; i++) {
            InlineItem item = inlineContents.get(i);
            item.updateIdealHeight(newIdealHeight);
        }
    }

    /**
     * Walks items in order. A row closes at the first item that makes the summed widths reach
     * lineWidth, so every full row holds at least one item.
     */
    public static ArrayList<InlineItemList> createInlineLayoutTable(int lineWidth, int idealIntervalWidth, int idealHeight,
                                                                    int itemDefaultHeight, int itemDefaultWidth,
                                                                    ArrayList<LocalGalleryItemDto> contents) {
        ArrayList<InlineItemList> inlineItemTable = new ArrayList<InlineItemList>();

        int adaptedWidthSum = 0;
        ArrayList<InlineItem> inlineItems = null;

        int newIdealHeight = idealHeight;
        int idealIntervalWidthRight = idealIntervalWidth;

        int totalItemCount = contents.size();
        for (int i=0; i<totalItemCount; i++) {
            if (inlineItems == null) {
                inlineItems = new ArrayList<InlineItem>();
            }
            LocalGalleryItemDto content = contents.get(i);
            if (content == null) {
                PmoLog.e(TAG, "invalid item: " + i);
                continue;
            }

            int itemWidth = itemDefaultWidth;
            int itemHeight = itemDefaultHeight;
            if ((content.mWidth == null || content.mWidth <= 0) || (content.mHeight == null || content.mHeight <= 0)) {
                PmoLog.e(TAG, "invalid item: " + i);
            } else {
                itemWidth = content.mWidth.intValue();
                itemHeight = content.mHeight.intValue();
            }

            // Each item is first sized at the original ideal height, not the previous row's
            // height.
            InlineItem item = new InlineItem(idealHeight, itemWidth, itemHeight, content);
            adaptedWidthSum += item.mAdaptedWidth;
            inlineItems.add(item);
            if (adaptedWidthSum >= lineWidth) {
                // Shrink the line height so the items plus their base intervals fit the line width
                int adjustWidth = lineWidth - inlineItems.size() * idealIntervalWidth;
                newIdealHeight = idealHeight * adjustWidth / adaptedWidthSum;
                int intervalTotal = getInlineIntervalTotal(inlineItems, newIdealHeight, lineWidth);

                int itemNum = inlineItems.size();
                // Gap pixels are split across itemNum-1 gaps (one for a row of a single wide item),
                // and the remainder adds 1 px to the first gaps. Example: 14 over 3 gaps gives 5,
                // 5, 4. The rounded-up value is kept for the trailing row.
                int gapCount = Math.max(1, itemNum - 1);
                idealIntervalWidthRight = intervalTotal / gapCount;
                int remain = intervalTotal % gapCount;
                idealIntervalWidthRight += (remain > 0 ? 1 : 0);

                InlineItemList itemList = new InlineItemList(inlineItems,
                        intervalTotal / gapCount, remain, newIdealHeight);
                inlineItemTable.add(itemList);
                // Starts the next row empty.
                adaptedWidthSum = 0;
                inlineItems = null;
            }
        }

        if (inlineItems != null && !inlineItems.isEmpty()) {
            // A trailing row is not stretched to the line width. Its items take the last full
            // row's height, or the ideal height if no row closed, and the rounded-up gap.
            updateInlineHeight(inlineItems, newIdealHeight);
            InlineItemList itemList = new InlineItemList(inlineItems, idealIntervalWidthRight, 0, newIdealHeight);
            inlineItemTable.add(itemList);
        }
        return inlineItemTable;
    }

}
