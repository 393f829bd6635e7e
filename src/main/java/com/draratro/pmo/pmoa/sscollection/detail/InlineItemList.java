/*
 * Wraps one finished row and spreads the row's leftover pixels over its items as right-hand gaps.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import java.util.ArrayList;

/**
 * インライン表示用項目リスト.
 */
public class InlineItemList {
    /** アイテムリスト. */
    public ArrayList<InlineItem> mInlineItems;
    /** 高さ. */
    public int mInlineHeight;

    public InlineItemList(ArrayList<InlineItem> inlineItems,
            int intervalWidth, int intervalRemain, int inlineHeight) {
        mInlineItems = inlineItems;
        // Every item but the last gets intervalWidth, and the first intervalRemain of them get one
        // extra pixel; e.g. width 3 and remain 2 over four items gives 4, 4, 3, and the last keeps
        // its value of 0 from InlineItem.
        if(mInlineItems != null && !mInlineItems.isEmpty()) {
            // 余分なIntervalが最初の何アイテムかに割り振られる
            int remainCount = intervalRemain;
            int count = mInlineItems.size();
            // 最後のアイテム以外に右のIntervalを設定
            for(int i = 0; i < count - 1; i++) {
                InlineItem item = mInlineItems.get(i);
                // Null entries are skipped and take none of the remainder.
                if (item != null) {
                    item.mRightInterval = intervalWidth;
                    if (remainCount > 0) {
                        item.mRightInterval++;
                        remainCount--;
                    }
                }
            }
        }
        mInlineHeight = inlineHeight;
    }

}
