/*
 * Computes and caches pixel sizes for the calendar's month and day layouts, keyed by the int
 * constants below and derived from the view width and display density. setViewSize with a nonzero
 * width must run before any getter, because it is what builds the tables. The getters read the
 * portrait or landscape tables according to the last computed orientation. Each orientation keeps
 * a main table and an inline base table. The main table holds dp-based sizes plus
 * width-proportional sizes at the real width. The base table holds the same inline sizes computed
 * at BASE_WIDTH, so callers can add base sizes and convert the sum with getInlineTableRealSize.
 */
package com.draratro.pmo.pmoa.calendar;

import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import com.draratro.pmo.pmoa.util.DisplayUtil;

public class CalendarSize {

    /**
     * Reference width for the inline base tables. At 20000 units a 0.4% interval is still 80 units
     * rather than a few pixels, so rounding stays small until getInlineTableRealSize scales the
     * values down.
     */
    public static final int BASE_WIDTH = 20000;

    /**
     * Keys into the size tables: 0x1xxxx for month-level sizes and 0x2xxxx for day-level sizes. A
     * key that was never put into the current table reads as 0 from SparseIntArray.get.
     */
    public static final int MONTH_WIDTH = 0x10001;
    public static final int MONTH_HEIGHT = 0x10002;
    public static final int MONTH_SPINNER_SIZE = 0x10003;
    public static final int MONTH_EXPAND_HEIGHT = 0x10004;
    public static final int MONTH_DIVIDER = 0x10005;

    /**
     * The DAY_INLINE_* keys other than DAY_INLINE_TABLE_WIDTH go into both the main and the base
     * tables; the remaining day keys go only into the main tables.
     */
    public static final int DAY_INLINE_INTERVAL = 0x20001;
    public static final int DAY_INLINE_TABLE_WIDTH = 0x20002;
    public static final int DAY_INLINE_TABLE_HEIGHT = 0x20003;
    public static final int DAY_INLINE_TABLE_AVAILABLE_WIDTH = 0x20006;
    public static final int DAY_INLINE_IDEAL_HEIGHT = 0x20007;
    public static final int DAY_INLINE_COLLAPSE_BUTTON_HEIGHT = 0x20009;
    public static final int DAY_INLINE_COLLAPSE_BUTTON_WIDTH= 0x20008;
    public static final int DAY_INLINE_BROKEN_ITEM_HEIGHT = 0x2000b;
    public static final int DAY_INLINE_BROKEN_ITEM_WIDTH = 0x2000a;
    public static final int DAY_CHECK_ICON_SIZE = 0x2000c;
    public static final int DAY_CHECK_ICON_PADDING = 0x2000d;
    public static final int DAY_BOTTOM_SPACER = 0x2000e;
    public static final int DAY_MONTH_DIVIDER = 0x2000f;
    public static final int DAY_TEXT_HEIGHT = 0x20010;

    /**
     * Kept from the last setViewSize call and read by getPxSize while the tables are being filled.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Each stays null until its orientation is first built; the other orientation's tables are
     * kept when the orientation changes.
     */
    private SparseIntArray mInlineBaseSizeTablePort;
    private SparseIntArray mInlineBaseSizeTableLand;
    private SparseIntArray mSizeTablePort;
    private SparseIntArray mSizeTableLand;

    private int mViewWidth;
    /**
     * Widths the portrait and landscape tables were last built at. createSizeTable compares them
     * to decide on a rebuild, and getInlineTableRealSize scales to them.
     */
    private int mInlineTableWidthPort;
    private int mInlineTableWidthLand;
    /**
     * Recomputed only inside createSizeTable, that is, only when setViewSize sees a new width.
     */
    private boolean mIsTablet;
    private boolean mIsPortrait;

    /**
     * The metrics are stored on every call, but tables and flags are refreshed only when the width
     * differs from the previous one. Since mViewWidth starts at 0, a first call with width 0
     * builds nothing and does not throw.
     */
    public void setViewSize(DisplayMetrics displayMetrics, int viewWidth) throws IllegalArgumentException {
        if (displayMetrics == null) {
            throw new IllegalArgumentException("displayMetrics == null");
        }
        // Must be assigned before createSizeTable runs, because getPxSize reads this field rather
        // than the argument passed down.
        mDisplayMetrics = displayMetrics;

        if (mViewWidth != viewWidth) {
            mViewWidth = viewWidth;
            createSizeTable(mViewWidth, mDisplayMetrics);
        }
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    private int getPxSize(int dpSize) {
        return DisplayUtil.getPixelSize(mDisplayMetrics, dpSize);
    }

    /**
     * The orientation and tablet flags come from the metrics, then only the current orientation's
     * pair of tables is built.
     */
    private void createSizeTable(int viewWidth, DisplayMetrics displayMetrics) throws IllegalArgumentException {
        if (viewWidth == 0) {
            throw new IllegalArgumentException("viewWidth == 0");
        }

        mIsPortrait = DisplayUtil.isPortrait(displayMetrics);
        mIsTablet = DisplayUtil.isTablet(displayMetrics);

        // An orientation's tables are built while they are still null or were built at a different
        // width, so a later call with a different width rebuilds them.
        if (mIsPortrait) {
            if (mInlineBaseSizeTablePort == null || mSizeTablePort == null || mInlineTableWidthPort != viewWidth) {
                mInlineBaseSizeTablePort = new SparseIntArray();
                mSizeTablePort = new SparseIntArray();
                if (mIsTablet) {
                    createSizeTable_Tablet_Port(viewWidth);
                } else {
                    createSizeTable_Phone_Port(viewWidth);
                }
            }
        } else {
            if (mInlineBaseSizeTableLand == null || mSizeTableLand == null || mInlineTableWidthLand != viewWidth) {
                mInlineBaseSizeTableLand = new SparseIntArray();
                mSizeTableLand = new SparseIntArray();
                if (mIsTablet) {
                    createSizeTable_Tablet_Land(viewWidth);
                } else {
                    createSizeTable_Phone_Land(viewWidth);
                }
            }
        }
    }

    /**
     * The order matters: the main sizes are filled first, then the width is recorded, then the
     * inline sizes are put into the main table at the real width and into the base table at
     * BASE_WIDTH.
     */
    private void createSizeTable_Phone_Port(int viewWidth) {
        mSizeTablePort.clear();
        mInlineBaseSizeTablePort.clear();
        createSizeTable_Phone(mSizeTablePort, viewWidth);
        mInlineTableWidthPort = viewWidth;
        createInlineSizeTable_Phone_Port(mSizeTablePort, mInlineTableWidthPort);
        createInlineSizeTable_Phone_Port(mInlineBaseSizeTablePort, CalendarSize.BASE_WIDTH);
    }

    /**
     * Same steps as the portrait builder, using the landscape inline ratios.
     */
    private void createSizeTable_Phone_Land(int viewWidth) {
        mSizeTableLand.clear();
        mInlineBaseSizeTableLand.clear();
        createSizeTable_Phone(mSizeTableLand, viewWidth);
        mInlineTableWidthLand = viewWidth;
        createInlineSizeTable_Phone_Land(mSizeTableLand, mInlineTableWidthLand);
        createInlineSizeTable_Phone_Land(mInlineBaseSizeTableLand, CalendarSize.BASE_WIDTH);
    }

    /**
     * A put that reads another key must come after that key's own put, since a missing key reads
     * as 0. MONTH_HEIGHT needs MONTH_DIVIDER, and MONTH_SPINNER_SIZE needs MONTH_HEIGHT. At 1080
     * px, MONTH_HEIGHT is 1080 * 52 / 100 = 561 plus the divider, and MONTH_EXPAND_HEIGHT is 810.
     */
    private void createSizeTable_Phone(SparseIntArray sizeTable, int viewWidth) {
        sizeTable.put(MONTH_DIVIDER, getPxSize(2));
        sizeTable.put(MONTH_WIDTH, viewWidth);
        sizeTable.put(MONTH_HEIGHT, viewWidth * 52 / 100 + sizeTable.get(MONTH_DIVIDER));
        sizeTable.put(MONTH_EXPAND_HEIGHT, viewWidth * 75 / 100);
        sizeTable.put(MONTH_SPINNER_SIZE, sizeTable.get(MONTH_HEIGHT) / 3);
        sizeTable.put(DAY_INLINE_TABLE_WIDTH, viewWidth);
        sizeTable.put(DAY_CHECK_ICON_SIZE, getPxSize(20));
        sizeTable.put(DAY_CHECK_ICON_PADDING, getPxSize(2));
        sizeTable.put(DAY_BOTTOM_SPACER, getPxSize(8));
        sizeTable.put(DAY_MONTH_DIVIDER, getPxSize(12));
        sizeTable.put(DAY_TEXT_HEIGHT, getPxSize(26));
    }

    /**
     * Every value is a ratio of tableWidth, so the same code fills both the real table and the
     * base table. At 1080 px: interval 4, table height 324, ideal height 280, collapse button 280
     * high by 210 wide, broken item 280 by 420. At BASE_WIDTH the ideal height is 5200.
     */
    private static void createInlineSizeTable_Phone_Port(SparseIntArray sizeTable, int tableWidth) {
        sizeTable.put(DAY_INLINE_TABLE_AVAILABLE_WIDTH, tableWidth);
        sizeTable.put(DAY_INLINE_INTERVAL, tableWidth * 4 / 1000);
        sizeTable.put(DAY_INLINE_TABLE_HEIGHT, tableWidth * 30 / 100);
        sizeTable.put(DAY_INLINE_IDEAL_HEIGHT, tableWidth * 26 / 100);
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_WIDTH, sizeTable.get(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT) * 75 / 100);
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_WIDTH, sizeTable.get(DAY_INLINE_BROKEN_ITEM_HEIGHT) * 3 / 2);
    }

    /**
     * Landscape uses the lower ratios of 20% and 18%: at 1920 px the table height is 384 and the
     * ideal height is 1920 * 18 / 100 = 345.
     */
    private static void createInlineSizeTable_Phone_Land(SparseIntArray sizeTable, int tableWidth) {
        sizeTable.put(DAY_INLINE_TABLE_AVAILABLE_WIDTH, tableWidth);
        sizeTable.put(DAY_INLINE_INTERVAL, tableWidth * 4 / 1000);
        sizeTable.put(DAY_INLINE_TABLE_HEIGHT, tableWidth * 20 / 100);
        sizeTable.put(DAY_INLINE_IDEAL_HEIGHT, tableWidth * 18 / 100);
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_WIDTH, sizeTable.get(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT) * 75 / 100);
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_WIDTH, sizeTable.get(DAY_INLINE_BROKEN_ITEM_HEIGHT) * 3 / 2);
    }

    /**
     * Same sequence as the phone builders, with the tablet-specific main sizes.
     */
    private void createSizeTable_Tablet_Port(int viewWidth) {
        mSizeTablePort.clear();
        mInlineBaseSizeTablePort.clear();
        createSizeTable_Tablet_Port(mSizeTablePort, viewWidth);
        mInlineTableWidthPort = viewWidth;
        createInlineSizeTable_Tablet_Port(mSizeTablePort, mInlineTableWidthPort);
        createInlineSizeTable_Tablet_Port(mInlineBaseSizeTablePort, CalendarSize.BASE_WIDTH);
    }

    private void createSizeTable_Tablet_Land(int viewWidth) {
        mSizeTableLand.clear();
        mInlineBaseSizeTableLand.clear();
        createSizeTable_Tablet_Land(mSizeTableLand, viewWidth);
        mInlineTableWidthLand = viewWidth;
        createInlineSizeTable_Tablet_Land(mSizeTableLand, mInlineTableWidthLand);
        createInlineSizeTable_Tablet_Land(mInlineBaseSizeTableLand, CalendarSize.BASE_WIDTH);
    }

    /**
     * Differs from the phone table only in a zero bottom spacer and larger DAY_MONTH_DIVIDER and
     * DAY_TEXT_HEIGHT values (52 and 46 dp against 12 and 26).
     */
    private void createSizeTable_Tablet_Port(SparseIntArray sizeTable, int viewWidth) {
        sizeTable.put(MONTH_DIVIDER, getPxSize(2));
        sizeTable.put(MONTH_WIDTH, viewWidth);
        sizeTable.put(MONTH_HEIGHT, viewWidth * 52 / 100 + sizeTable.get(MONTH_DIVIDER));
        sizeTable.put(MONTH_EXPAND_HEIGHT, viewWidth * 75 / 100);
        sizeTable.put(MONTH_SPINNER_SIZE, sizeTable.get(MONTH_HEIGHT) / 3);
        sizeTable.put(DAY_INLINE_TABLE_WIDTH, viewWidth);
        sizeTable.put(DAY_CHECK_ICON_SIZE, getPxSize(20));
        sizeTable.put(DAY_CHECK_ICON_PADDING, getPxSize(2));
        sizeTable.put(DAY_BOTTOM_SPACER, getPxSize(0));
        sizeTable.put(DAY_MONTH_DIVIDER, getPxSize(52));
        sizeTable.put(DAY_TEXT_HEIGHT, getPxSize(46));
    }

    /**
     * Landscape tablet months are shorter relative to the width: 27% plus the divider, and 40%
     * when expanded. At 2560 px, MONTH_HEIGHT is 691 plus the divider.
     */
    private void createSizeTable_Tablet_Land(SparseIntArray sizeTable, int viewWidth) {
        sizeTable.put(MONTH_DIVIDER, getPxSize(2));
        sizeTable.put(MONTH_WIDTH, viewWidth);
        sizeTable.put(MONTH_HEIGHT, viewWidth * 27 / 100 + sizeTable.get(MONTH_DIVIDER));
        sizeTable.put(MONTH_EXPAND_HEIGHT, viewWidth * 40 / 100);
        sizeTable.put(MONTH_SPINNER_SIZE, sizeTable.get(MONTH_HEIGHT) / 3);
        sizeTable.put(DAY_INLINE_TABLE_WIDTH, viewWidth);
        sizeTable.put(DAY_CHECK_ICON_SIZE, getPxSize(20));
        sizeTable.put(DAY_CHECK_ICON_PADDING, getPxSize(2));
        sizeTable.put(DAY_BOTTOM_SPACER, getPxSize(0));
        sizeTable.put(DAY_MONTH_DIVIDER, getPxSize(52));
        sizeTable.put(DAY_TEXT_HEIGHT, getPxSize(46));
    }

    /**
     * Uses the same ratios as the phone portrait inline table.
     */
    private static void createInlineSizeTable_Tablet_Port(SparseIntArray sizeTable, int tableWidth) {
        sizeTable.put(DAY_INLINE_TABLE_AVAILABLE_WIDTH, tableWidth);
        sizeTable.put(DAY_INLINE_INTERVAL, tableWidth * 4 / 1000);
        sizeTable.put(DAY_INLINE_TABLE_HEIGHT, tableWidth * 30 / 100);
        sizeTable.put(DAY_INLINE_IDEAL_HEIGHT, tableWidth * 26 / 100);
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_WIDTH, sizeTable.get(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT) * 75 / 100);
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_WIDTH, sizeTable.get(DAY_INLINE_BROKEN_ITEM_HEIGHT) * 3 / 2);
    }

    /**
     * Uses the same ratios as the phone landscape inline table.
     */
    private static void createInlineSizeTable_Tablet_Land(SparseIntArray sizeTable, int tableWidth) {
        sizeTable.put(DAY_INLINE_TABLE_AVAILABLE_WIDTH, tableWidth);
        sizeTable.put(DAY_INLINE_INTERVAL, tableWidth * 4 / 1000);
        sizeTable.put(DAY_INLINE_TABLE_HEIGHT, tableWidth * 20 / 100);
        sizeTable.put(DAY_INLINE_IDEAL_HEIGHT, tableWidth * 18 / 100);
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_COLLAPSE_BUTTON_WIDTH, sizeTable.get(DAY_INLINE_COLLAPSE_BUTTON_HEIGHT) * 75 / 100);
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_HEIGHT, sizeTable.get(DAY_INLINE_IDEAL_HEIGHT));
        sizeTable.put(DAY_INLINE_BROKEN_ITEM_WIDTH, sizeTable.get(DAY_INLINE_BROKEN_ITEM_HEIGHT) * 3 / 2);
    }

    /**
     * Values are in BASE_WIDTH units. A NullPointerException is thrown if the current
     * orientation's tables were never built.
     */
    public int getInlineTableBaseSize(int sizeKey) {
        return mIsPortrait ? mInlineBaseSizeTablePort.get(sizeKey) : mInlineBaseSizeTableLand.get(sizeKey);
    }

    /**
     * Multiplies before dividing, in int, and truncates. For example, a base size of 5200 at a
     * width of 1080 gives 5200 * 1080 / 20000 = 280, the same as the ideal height computed
     * directly.
     */
    public int getInlineTableRealSize(int baseSize) {
        return baseSize * (mIsPortrait ? mInlineTableWidthPort : mInlineTableWidthLand) / CalendarSize.BASE_WIDTH;
    }

    /**
     * Returns 0 for a key not put into the current orientation's main table.
     */
    public int getPixelSize(int sizeKey) {
        return mIsPortrait ? mSizeTablePort.get(sizeKey) : mSizeTableLand.get(sizeKey);
    }

}
