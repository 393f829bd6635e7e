/*
 * Computes each dashboard dimension in pixels from a DisplayMetrics and keeps it in a
 * SparseIntArray keyed by the public int constants. setDisplayMetrics, which the constructor also
 * runs, clears and rebuilds the whole table. It picks a portrait or landscape layout through
 * DisplayUtil. Callers then read values with getPixelSize. Many entries are derived from entries
 * put earlier in the same build, so the order of the put calls matters.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import com.draratro.pmo.pmoa.util.DisplayUtil;

/**
 * ダッシュボードのサイズ(px)を管理するクラス
 *   ※)
 *     - [dp]指定のものは[px]に変換して返す
 *
 */
public class DashboardSize {

	/**
	 * Lookup keys for getPixelSize, not sizes; each must be distinct so that no put overwrites
	 * another entry.
	 */
	public static final int TILE_WIDTH = 0x10001;
	public static final int TILE_HEIGHT = 0x10002;

	public static final int MAIN_IMAGE_WIDTH = 0x20001;
	public static final int MAIN_IMAGE_HEIGHT = 0x20002;

	public static final int TILE_BAR_WIDTH = 0x10003;
	public static final int TILE_BAR_HEIGHT = 0x10004;
	public static final int TILE_INTERVAL = 0x10005;

	public static final int MAIN_GRADIENT_LENGTH = 0x20003;
	public static final int MAIN_GRADIENT_TOP_MARGIN = 0x20004;
	public static final int MAIN_GRADIENT_LEFT_MARGIN = 0x20005;

	public static final int GUIDANCE_WIDTH = 0x40001;
	public static final int GUIDANCE_HEIGHT = 0x40002;
	public static final int GUIDANCE_AREA_WIDTH = 0x40003;
	public static final int GUIDANCE_AREA_HEIGHT = 0x40004;
	public static final int GUIDANCE_TOP_PADDING = 0x40005;
	public static final int GUIDANCE_BOTTOM_PADDING = 0x40006;
	public static final int GUIDANCE_LEFT_PADDING = 0x40007;
	public static final int GUIDANCE_RIGHT_PADDING = 0x40008;
	public static final int GUIDANCE_BUTTON_HEIGHT = 0x40009;

	public static final int TILE_TABLE_WIDTH = 0x10006;
	public static final int TILE_TABLE_HEIGHT = 0x10007;
	public static final int TILE_TABLE_TOP_PADDING = 0x10008;
	public static final int TILE_TABLE_BOTTOM_PADDING = 0x10009;
	public static final int TILE_TABLE_RIGHT_MARGIN = 0x10010;
	public static final int TILE_TABLE_BOTTOM_MARGIN = 0x10011;

	public static final int TEXT_LEFT_PADDING = 0x30001;
	public static final int TEXT_RIGHT_PADDING = 0x30002;
	public static final int TEXT_BOTTOM_PADDING = 0x30003;

	public static final int AD_WIDTH = 0x50001;
	public static final int AD_HEIGHT = 0x50002;

	/**
	 * Ad aspect ratio 360:84, used as height = width * 84 / 360; e.g. a 1080 px width gives 252
	 * px.
	 */
	private static final int AD_ASPECT_WIDTH = 360;
	private static final int AD_ASPECT_HEIGHT = 84;

	/**
	 * Tile aspect ratio 179:112 with integer division; e.g. a 537 px tile width gives 537 * 112 /
	 * 179 = 336 px height.
	 */
	private static final int TILE_ASPECT_WIDTH = 179;
	private static final int TILE_ASPECT_HEIGHT = 112;

	private boolean mIsPortrait = true;
	private boolean mIsTablet = false;
	private DisplayMetrics mDisplayMetrics;

	/**
	 * Holds the sizes from the last build; getPixelSize returns 0 for a key that was never put.
	 */
	private SparseIntArray mSizeTable = new SparseIntArray();

	/**
	 * コンストラクタ
	 * @param displayMetrics 設定するディスプレイ情報
	 */
	public DashboardSize(DisplayMetrics displayMetrics) throws IllegalArgumentException {
		setDisplayMetrics(displayMetrics);
	}

	/**
	 * ディスプレイ情報をセットする
	 * @param displayMetrics 設定するディスプレイ情報
	 */
	public void setDisplayMetrics(DisplayMetrics displayMetrics) throws IllegalArgumentException {
		if (displayMetrics == null) {
			throw new IllegalArgumentException("displayMetrics == null");
		}
		// Stored before the table is built because getPxSize reads mDisplayMetrics, not the
		// argument.
		mDisplayMetrics = displayMetrics;
		createSizeTable(mDisplayMetrics);
	}

	/**
	 * ダッシュボードのサイズを作成する
	 * @param displayMetrics 作成の基となるディスプレイ情報
	 */
	private void createSizeTable(DisplayMetrics displayMetrics) throws IllegalArgumentException {

		if (displayMetrics == null) {
			throw new IllegalArgumentException("displayMetrics == null");
		}
		// Clearing means nothing from the previous orientation survives a rebuild; both branches
		// put the same set of keys.
		mSizeTable.clear();

		mIsPortrait = DisplayUtil.isPortrait(displayMetrics);
		mIsTablet = DisplayUtil.isTablet(displayMetrics);

		int layoutWidth = displayMetrics.widthPixels;
		// The layout height is the screen height minus 25 dp. Landscape tiles and the portrait
		// gradient cap use it, while displayHeight keeps the full height for the landscape main
		// image.
		int layoutHeight = displayMetrics.heightPixels - getPxSize(25);
		int displayWidth = displayMetrics.widthPixels;
		int displayHeight = displayMetrics.heightPixels;

		/**
		 * Dashboard共通
		 */
		// テキスト関連
		mSizeTable.put(TEXT_LEFT_PADDING,	getPxSize(6));	// [dp]->[px]
		mSizeTable.put(TEXT_RIGHT_PADDING,	getPxSize(6));	// [dp]->[px]
		mSizeTable.put(GUIDANCE_BUTTON_HEIGHT, getPxSize(40));	// [dp]->[px]

		if (mIsPortrait) {
			/**
			 * ダッシュボード(Portrait)
			 */
			// タイル
			mSizeTable.put(TILE_WIDTH, (displayWidth - getPxSize(2)) / 2);	// [px]
			mSizeTable.put(TILE_HEIGHT, getPixelSize(TILE_WIDTH) * TILE_ASPECT_HEIGHT / TILE_ASPECT_WIDTH); // [px];
			mSizeTable.put(TILE_BAR_WIDTH, displayWidth);	// [px]
			mSizeTable.put(TILE_BAR_HEIGHT, getPxSize(46));	// [dp]->[px]
			// The interval takes whatever width the two tiles leave, which absorbs the remainder
			// of the integer halving. With a 5 px gap, tiles are 537 px and the interval becomes
			// 1080 - 1074 = 6 px.
			mSizeTable.put(TILE_INTERVAL, displayWidth - getPixelSize(TILE_WIDTH) * 2); // [px]
			mSizeTable.put(TILE_TABLE_TOP_PADDING, getPxSize(0));	// [dp]->[px]
			mSizeTable.put(TILE_TABLE_BOTTOM_PADDING, getPxSize(0));	// [dp]->[px]
			mSizeTable.put(TILE_TABLE_RIGHT_MARGIN, getPxSize(0));	// [dp]->[px]

			// タイルテーブル
			mSizeTable.put(TILE_TABLE_WIDTH, displayWidth);	// [px]
			mSizeTable.put(TILE_TABLE_HEIGHT, (
					getPixelSize(TILE_HEIGHT) * 2 + getPixelSize(TILE_INTERVAL) * 2 + getPixelSize(TILE_BAR_HEIGHT)
					));	// [px]
			// In portrait the text bottom padding includes the whole tile table height plus 14 dp;
			// landscape uses 14 dp alone.
			mSizeTable.put(TEXT_BOTTOM_PADDING, getPxSize(14) + mSizeTable.get(TILE_TABLE_HEIGHT));

			// メインイメージ(Portrait)
			mSizeTable.put(MAIN_IMAGE_WIDTH, displayWidth);	// [px]
			mSizeTable.put(MAIN_IMAGE_HEIGHT, displayWidth);	// [px]
			// The gradient starts at 75 % of the square image height, capped so that 62 dp plus
			// the table still fit in the layout height. E.g. a 1080 px image gives 810, and a 1500
			// px layout with 900 px of dashboard lowers it to 600. The cap goes negative when the
			// dashboard is taller than the layout.
			int marginTop = getPixelSize(MAIN_IMAGE_HEIGHT) * 75 / 100;	// 75%
			int dashboardTotalHeight = getPxSize(62) + getPixelSize(TILE_TABLE_HEIGHT);
			marginTop = Math.min(marginTop, layoutHeight - dashboardTotalHeight);
			mSizeTable.put(MAIN_GRADIENT_TOP_MARGIN, marginTop);	// 画像の頭出し時、テーブル部が最初から出るようにする
			mSizeTable.put(MAIN_GRADIENT_LEFT_MARGIN, 0);	// [px]
			// The gradient runs from the margin to the image bottom plus 2 px; e.g. 1080 - 810 + 2
			// = 272.
			mSizeTable.put(MAIN_GRADIENT_LENGTH, mSizeTable.get(MAIN_IMAGE_HEIGHT) - marginTop + 2);	// [px]

			// 案内文
			mSizeTable.put(GUIDANCE_TOP_PADDING, 	getPxSize(20));	// [dp]->[px]
			mSizeTable.put(GUIDANCE_BOTTOM_PADDING,	getPxSize(20));	// [dp]->[px]
			mSizeTable.put(GUIDANCE_LEFT_PADDING, 	getPxSize(0));	// [dp]->[px]
			mSizeTable.put(GUIDANCE_RIGHT_PADDING, 	getPxSize(0));	// [dp]->[px]
			mSizeTable.put(GUIDANCE_WIDTH, getPxSize(244));	// [dp]->[px]
			mSizeTable.put(GUIDANCE_HEIGHT, getPxSize(230)); // [dp]->[px]
			mSizeTable.put(GUIDANCE_AREA_WIDTH, getPixelSize(GUIDANCE_WIDTH));	// [px]
			mSizeTable.put(GUIDANCE_AREA_HEIGHT, getPixelSize(GUIDANCE_HEIGHT));	// [px]

			// 広告
			mSizeTable.put(AD_WIDTH, displayWidth);	// [px]
			mSizeTable.put(AD_HEIGHT, displayWidth * AD_ASPECT_HEIGHT / AD_ASPECT_WIDTH);	// [px]
			mSizeTable.put(TILE_TABLE_BOTTOM_MARGIN, getPxSize(0));	// [dp]->[px]
		} else {
			/**
			 * ダッシュボード(Landscape)
			 */
			// タイル
			mSizeTable.put(TILE_WIDTH, (layoutHeight - getPxSize(2)) / 2);	// [px]
			mSizeTable.put(TILE_HEIGHT, getPixelSize(TILE_WIDTH) * TILE_ASPECT_HEIGHT / TILE_ASPECT_WIDTH); // [px];
			mSizeTable.put(TILE_BAR_WIDTH, getPixelSize(TILE_WIDTH) * 2 + getPixelSize(TILE_INTERVAL));	// [px]
			mSizeTable.put(TILE_BAR_HEIGHT, getPxSize(46));	// [dp]->[px]
			mSizeTable.put(TILE_INTERVAL, getPxSize(2));	// タイル間隔 [dp]->[px]
			mSizeTable.put(TILE_TABLE_TOP_PADDING, getPxSize(2));	// [dp]->[px]
			mSizeTable.put(TILE_TABLE_BOTTOM_PADDING, getPxSize(2));	// [dp]->[px]
			mSizeTable.put(TILE_TABLE_RIGHT_MARGIN, getPxSize(6));	// [dp]->[px]

			// タイルテーブル
			mSizeTable.put(TILE_TABLE_WIDTH, getPixelSize(TILE_WIDTH) * 2 + getPixelSize(TILE_INTERVAL));	// [px]
			// The same rows as in portrait, plus the 2 dp top and bottom table padding.
			mSizeTable.put(TILE_TABLE_HEIGHT, (
					getPixelSize(TILE_HEIGHT) * 2 + getPixelSize(TILE_INTERVAL) * 2 + getPixelSize(TILE_BAR_HEIGHT)
					)
					+ mSizeTable.get(TILE_TABLE_TOP_PADDING) + mSizeTable.get(TILE_TABLE_BOTTOM_PADDING)
					);	// [px]

			mSizeTable.put(TEXT_BOTTOM_PADDING, getPxSize(14));

			// メインイメージ(Landscape)
			mSizeTable.put(MAIN_IMAGE_WIDTH, displayHeight);	// [px]
			mSizeTable.put(MAIN_IMAGE_HEIGHT, displayHeight);	// [px]
			mSizeTable.put(MAIN_GRADIENT_TOP_MARGIN, 0);	// [px]
			// The landscape gradient is horizontal, starting at 72 % of the image width. E.g. 1000
			// px gives 720, and the length is 1000 - 720 + 2 = 282 px.
			mSizeTable.put(MAIN_GRADIENT_LEFT_MARGIN, mSizeTable.get(MAIN_IMAGE_WIDTH) * 72 / 100);	// [px]
			mSizeTable.put(MAIN_GRADIENT_LENGTH, mSizeTable.get(MAIN_IMAGE_WIDTH) - mSizeTable.get(MAIN_GRADIENT_LEFT_MARGIN) + 2); // [px]

			// タイルテーブル左側の案内文領域
			int parentWidth = layoutWidth - getPixelSize(TILE_TABLE_WIDTH) - getPixelSize(TILE_TABLE_RIGHT_MARGIN);
			int parentHeight = getPixelSize(TILE_HEIGHT) * 2 + getPixelSize(TILE_INTERVAL);

			// 案内文(Landscape)
			int maxGuidanceSize = getPxSize(246);
			int paddingH = getPxSize(6);
			int guidanceWidth = parentWidth - getPxSize(12);
			if (guidanceWidth > maxGuidanceSize) {
				guidanceWidth = maxGuidanceSize;
				paddingH = (parentWidth - guidanceWidth) / 2;
			}

			// Height fills the area unless it exceeds 246 dp, in which case the surplus is split
			// into equal top and bottom padding. Integer halving can leave 1 px unassigned.
			int paddingV = 0;
			int guidanceHeight = parentHeight;
			if (guidanceHeight > maxGuidanceSize) {
				guidanceHeight = maxGuidanceSize;
				paddingV = (parentHeight - guidanceHeight) / 2;
			}

			mSizeTable.put(GUIDANCE_TOP_PADDING, 	paddingV);	// [px]
			mSizeTable.put(GUIDANCE_BOTTOM_PADDING,	paddingV);	// [px]
			mSizeTable.put(GUIDANCE_LEFT_PADDING, 	paddingH);	// [px]
			mSizeTable.put(GUIDANCE_RIGHT_PADDING, 	paddingH);	// [px]
			mSizeTable.put(GUIDANCE_WIDTH, 			guidanceWidth);	// [px]
			mSizeTable.put(GUIDANCE_HEIGHT, 		guidanceHeight);	// [px]
			mSizeTable.put(GUIDANCE_AREA_WIDTH, 	parentWidth);
			mSizeTable.put(GUIDANCE_AREA_HEIGHT, 	parentHeight);

			// 広告
			mSizeTable.put(AD_WIDTH, getPixelSize(TILE_TABLE_WIDTH));	// [px]
			mSizeTable.put(AD_HEIGHT, getPixelSize(AD_WIDTH) * AD_ASPECT_HEIGHT / AD_ASPECT_WIDTH + 1);	// [px]
			mSizeTable.put(TILE_TABLE_BOTTOM_MARGIN, getPixelSize(AD_HEIGHT));
		}
	}

	/**
	 * 現在のOrientationが縦向きか否かを判定
	 * @return trueの場合、縦向き / falseの場合、横向き
	 */
	public boolean isPortrait() {
		return mIsPortrait;
	}

	/**
	 * 現在の端末がタブレットか否かを判定
	 * @return trueの場合、タブレット / falseの場合、それ以外
	 */
	public boolean isTablet() {
		return mIsTablet;
	}

	/**
	 * ダッシュボード内の各要素のサイズを返す
	 * 使用できる定数はDashboardSizeに記述
	 * @param key 要素の識別子
	 * @return サイズ [px]
	 */
	public int getPixelSize(int key) {
		// Returns the value from the last build; any key not in the table gives 0.
		return mSizeTable.get(key);
	}

	/**
	 * DPからPXに変換して返す
	 * @param dp DP値
	 * @return PX値
	 */
	private int getPxSize(int dp) {
		// Converts with the stored metrics, so it relies on setDisplayMetrics having set
		// mDisplayMetrics first.
		return DisplayUtil.getPixelSize(mDisplayMetrics, dp);
	}

	/**
	 * ディスプレイ情報を返す
	 * @return ディスプレイ情報
	 */
	public DisplayMetrics getDisplayMetrics() {
		return this.mDisplayMetrics;
	}
}
