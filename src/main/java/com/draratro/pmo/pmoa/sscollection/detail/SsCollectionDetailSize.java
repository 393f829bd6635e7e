/*
 * Builds a table of pixel sizes, read back by integer key, from a view's measure specs and the
 * display metrics. Each setViewMeasureSpec() call stores the new width and height and rebuilds the
 * table from them. If the metrics are null the table is not rebuilt, so it keeps its earlier
 * values, or stays empty on first use. A zero spec is only logged. getPixelSize() returns 0 for a
 * key that is not in the table.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;

import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

public class SsCollectionDetailSize {

    private static final String TAG = "SsCollectionDetailSize";

    public static final int INLINE_INTERVAL          = 0x00020001;
    public static final int INLINE_TABLE_WIDTH       = 0x00020002; // View width
    public static final int CHECK_ICON_SIZE          = 0x0002000C;
    public static final int CHECK_ICON_PADDING       = 0x0002000D;
    public static final int INLINE_BROKEN_ITEM_WIDTH = 0x0002000A;
    public static final int INLINE_BROKEN_ITEM_HEIGHT = 0x0002000B;
    public static final int INLINE_IDEAL_HEIGHT      = 0x00020007; // height
    public static final int INLINE_TABLE_AVAILABLE_WIDTH = 0x00020006; // width

    private SparseIntArray mSizeTable = new SparseIntArray();

    private DisplayMetrics mDisplayMetrics;
    private boolean        mIsPortrait;
    private int            mViewWidth;
    private int            mViewHeight;

    public SsCollectionDetailSize(DisplayMetrics displayMetrics, int widthMeasureSpec, int heightMeasureSpec) {
        setViewMeasureSpec(displayMetrics, widthMeasureSpec, heightMeasureSpec);
    }

    public void setViewMeasureSpec(DisplayMetrics displayMetrics, int widthMeasureSpec, int heightMeasureSpec) {
        if (displayMetrics == null) PmoLog.e(TAG, "displayMetrics == null");
        if (widthMeasureSpec == 0 || heightMeasureSpec == 0) PmoLog.e(TAG, "widthMeasureSpec == 0 || heightMeasureSpec == 0");

        this.mDisplayMetrics = displayMetrics;
        this.mViewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.mViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (this.mDisplayMetrics != null) {
            this.mIsPortrait = DisplayUtil.isPortrait(this.mDisplayMetrics);
            createSizeTable(this.mViewWidth, this.mViewHeight);
        }
    }

    public int getViewWidth() {
        return this.mViewWidth;
    }

    public int getViewHeight() {
        return this.mViewHeight;
    }

    /**
     * Converts a dp value to pixels with the stored metrics, so it needs non-null metrics, which
     * createSizeTable's caller ensures.
     */
    private int getPxSize(int dpSize) {
        return DisplayUtil.getPixelSize(this.mDisplayMetrics, dpSize);
    }

    private void createSizeTable(int viewWidth, int viewHeight) {
        if (viewWidth == 0 || viewHeight == 0) PmoLog.e(TAG, "viewWidth == 0 || viewHeight == 0");

        this.mSizeTable.clear();

        // View width
        this.mSizeTable.put(INLINE_TABLE_WIDTH, viewWidth);

        // Check icon
        this.mSizeTable.put(CHECK_ICON_SIZE, getPxSize(20));
        this.mSizeTable.put(CHECK_ICON_PADDING, getPxSize(2));

        // The shorter side sets the scale, and the ideal row height is 24% of it when the view is
        // taller than wide and 32% otherwise. For 1080x1920 this gives a height of 259 and an
        // interval of 4; for 1920x1080 it gives a height of 345.
        int mainWidth = (viewHeight > viewWidth) ? viewWidth : viewHeight;
        int gap = (viewHeight > viewWidth) ? mainWidth * 24 / 100 : mainWidth * 32 / 100;
        this.mSizeTable.put(INLINE_TABLE_AVAILABLE_WIDTH, viewWidth);
        this.mSizeTable.put(INLINE_INTERVAL, mainWidth * 4 / 1000);
        this.mSizeTable.put(INLINE_IDEAL_HEIGHT, gap);

        this.mSizeTable.put(INLINE_BROKEN_ITEM_HEIGHT, this.mSizeTable.get(INLINE_IDEAL_HEIGHT));
        // A broken item is the ideal height tall and half as wide again: a height of 259 gives 259
        // * 3 / 2 = 388.
        this.mSizeTable.put(INLINE_BROKEN_ITEM_WIDTH, this.mSizeTable.get(INLINE_BROKEN_ITEM_HEIGHT) * 3 / 2);
    }

    public int getPixelSize(int sizeKey) {
        return this.mSizeTable.get(sizeKey);
    }
}
