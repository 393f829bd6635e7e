/*
 * Computes the pixel sizes of a gallery layout from a view's measure specs and the display
 * metrics, and stores them in a SparseIntArray keyed by the public constants. The constructor and
 * later callers both go through setViewMeasureSpec, which records the view size and orientation
 * and rebuilds the whole table. Readers fetch values through getPixelSize. The table is rebuilt
 * only when display metrics are present, so the metrics must be non-null before any size can be
 * read.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;

import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

class LocalGallerySize {
    
    private static final String TAG = "LocalGallerySize";
    
    /**
     * Maps each size constant to a pixel value. SparseIntArray.get returns 0 for a key that was
     * never put, so an unknown key or a table that was never built reads as 0 and does not throw.
     */
    private SparseIntArray mSizeTable = new SparseIntArray();
    
    private DisplayMetrics  mDisplayMetrics;
    private int             mViewWidth;
    private int             mViewHeight;
    private boolean         mIsPortrait;
    
    public static final int INLINE_TABLE_WIDTH              = 0x20000 | 0x0002;

    public static final int INLINE_IDEAL_HEIGHT             = 0x20000 | 0x0007;
    public static final int INLINE_TABLE_AVAILABLE_WIDTH    = 0x20000 | 0x0006;
    public static final int INLINE_INTERVAL                 = 0x20000 | 0x0001;
    public static final int INLINE_BROKEN_ITEM_HEIGHT       = 0x20000 | 0x000B;
    public static final int INLINE_BROKEN_ITEM_WIDTH        = 0x20000 | 0x000A;
    public static final int CHECK_ICON_SIZE                 = 0x20000 | 0x000C;
    public static final int CHECK_ICON_PADDING              = 0x20000 | 0x000D;
    
    public static final int BASE_WIDTH = 20000;
    
    
    // Constructor
    public LocalGallerySize(DisplayMetrics displayMetrics, int widthMeasureSpec, int heightMeasureSpec) {
        setViewMeasureSpec(displayMetrics, widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setViewMeasureSpec(DisplayMetrics displayMetrics, int widthMeasureSpec, int heightMeasureSpec) {
        if (displayMetrics == null) {
            PmoLog.e(TAG, "displayMetrics == null");
        }
        // Zero specs are only logged and processing goes on, so every size derived from the view
        // would come out as 0.
        if ((widthMeasureSpec == 0) || (heightMeasureSpec == 0)) {
            PmoLog.e(TAG, "widthMeasureSpec == 0 || heightMeasureSpec == 0");
        }
        mDisplayMetrics = displayMetrics;
        mViewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // With null metrics the table is not cleared, so values from the previous call stay
        // readable and mIsPortrait keeps its old value.
        if (mDisplayMetrics != null) {
            mIsPortrait = DisplayUtil.isPortrait(mDisplayMetrics);
            createSizeTable(mViewWidth, mViewHeight);
        }
    }
    
    public int getViewWidth() {
        return mViewWidth;
    }
    
    public int getViewHeight() {
        return mViewHeight;
    }
    
    public boolean isPortrait() {
        return mIsPortrait;
    }
    
    private int getPxSize(int dpSize) {
        return DisplayUtil.getPixelSize(mDisplayMetrics, dpSize);
    }
    
    // Create Size table
    private void createSizeTable(int viewWidth, int viewHeight) {
        if ((viewWidth == 0) || (viewHeight == 0)) {
            PmoLog.e(TAG, "widthMeasureSpec == 0 || heightMeasureSpec == 0");
        }
        // The table is cleared first so that no entry from an earlier view size survives a
        // rebuild.
        mSizeTable.clear();
        mSizeTable.put(INLINE_TABLE_WIDTH, viewWidth);
        mSizeTable.put(CHECK_ICON_SIZE, getPxSize(20));
        mSizeTable.put(CHECK_ICON_PADDING, getPxSize(2));
        
        int tableWidth = viewWidth;
        int idealHeight;
        int baseSize;
        // The shorter side is the base. A 1080x1920 view takes this branch: base 1080 and ideal
        // height 1080*24/100 = 259, after integer truncation. A 1920x1080 view takes the else
        // branch: base 1080 and ideal height 1080*32/100 = 345.
        if (viewHeight > viewWidth) {
            baseSize = viewWidth;
            idealHeight = baseSize * 24 / 100;
        } else {
            baseSize = viewHeight;
            idealHeight = baseSize * 32 / 100;
        }
        mSizeTable.put(INLINE_TABLE_AVAILABLE_WIDTH, tableWidth);
        // Integer division truncates the interval; with base 1080 it is 4320/1000 = 4.
        mSizeTable.put(INLINE_INTERVAL, (baseSize * 4) / 1000);
        mSizeTable.put(INLINE_IDEAL_HEIGHT, idealHeight);
        // A broken item is as tall as the ideal row height and 3:2 as wide; 259 gives 259*3/2 =
        // 388.
        mSizeTable.put(INLINE_BROKEN_ITEM_HEIGHT, mSizeTable.get(INLINE_IDEAL_HEIGHT));
        mSizeTable.put(INLINE_BROKEN_ITEM_WIDTH,
                (mSizeTable.get(INLINE_BROKEN_ITEM_HEIGHT) * 3) / 2);
    }
    
    // PublicMethod
    public int getPixelSize(int sizeKey) {
        return mSizeTable.get(sizeKey);
    }
    
}
