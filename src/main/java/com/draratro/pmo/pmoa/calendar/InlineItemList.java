/*
 * Holds one laid-out row of inline items together with the row height, the gap between items and
 * whether it is the last row. The list passed in is stored by reference, not copied.
 */
package com.draratro.pmo.pmoa.calendar;

import java.io.Serializable;
import java.util.ArrayList;

public class InlineItemList implements Serializable {

    private static final long serialVersionUID = -8416315550699931322L;

    public ArrayList<InlineItem> mInlineItems;
    public int mInlineHeight;
    public int mIntervalWidth;
    public boolean mIsLastLine;

    public InlineItemList(ArrayList<InlineItem> inlineItems, int intervalWidth, int inlineHeight, boolean isLastLine) {
        mInlineItems = inlineItems;
        mInlineHeight = inlineHeight;
        mIntervalWidth = intervalWidth;
        mIsLastLine = isLastLine;
    }

}
