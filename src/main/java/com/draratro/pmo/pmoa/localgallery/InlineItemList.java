/*
 * Groups the items of one row with the row's height. On construction, each item's right gap is set
 * to interval, with one extra pixel on the first intervalRemain items. The last item is not
 * assigned a gap and keeps whatever it had.
 */
package com.draratro.pmo.pmoa.localgallery;

import java.util.ArrayList;

class InlineItemList {
    public ArrayList<InlineItem> mInlineItems;
    public int mInlineHeight;

    public InlineItemList(ArrayList<InlineItem> items, int interval, int intervalRemain, int inlineHeight) {
        mInlineItems = items;
        if (mInlineItems != null && !mInlineItems.isEmpty()) {
            int remain = intervalRemain;
            final int itemNum = mInlineItems.size();
            for (int i=0; i<itemNum - 1; i++) {
                InlineItem item = mInlineItems.get(i);
                if (item != null) {
                    item.mRightInterval = interval;
                    if (remain > 0) {
                        item.mRightInterval += 1;
                        remain--;
                    }
                }
            }
        }
        mInlineHeight = inlineHeight;
    }
}
