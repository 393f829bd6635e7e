/*
 * Identifies one drawn element of the calendar view by group, child, item, position type and day
 * index, together with the content it shows; the POS_ constants give the values used for type.
 */
package com.draratro.pmo.pmoa.calendar;

import com.draratro.pmo.pmoa.content.ContentDto;

public class PosInfo {

	// グループ画像位置
	public static final int POS_GROUP_IMAGE = 0;
	// サムネイル位置
	public static final int POS_THUMBNAIL_IMAGE = 1;
	// サムネイルカバー位置
	public static final int POS_THUMBNAIL_COVER = 2;
	// 展開アイコン位置
	public static final int POS_EXPAND = 3;
	// 折りたたみアイコン位置
	public static final int POS_COLLAPSE = 4;
	// 日セクション背景位置
	public static final int POS_FIRST_DAY_BACK = 5;

	// グループ位置
	public int group;
	// 子位置
	public int child;
	// アイテム位置
	public int item;
	// 位置種別
	public int type;
	// 日インデックス
	public int dayIndex;
	// コンテンツ
	public ContentDto content;
	// キャッシュしたハッシュ値
	private volatile int hashCode;

	public PosInfo(int group, int child, int item, int type, int dayIndex, ContentDto content) {
		this.group = group;
		this.child = child;
			this.item = item;
			this.type = type;
		this.dayIndex = dayIndex;
		this.content = content;
	}

	/**
	 * Only the five integer fields are compared; content is ignored, so positions with different
	 * content objects are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof PosInfo)) {
			return false;
		}
		PosInfo cmp = (PosInfo) o;
		return (cmp.group == this.group
				&& cmp.child == this.child
				&& cmp.item == this.item
				&& cmp.type == this.type
				&& cmp.dayIndex == this.dayIndex);
	}

	/**
	 * The hash is computed on first use and cached in the volatile field. A value of 0 means not
	 * yet computed, so a combination that hashes to 0 is recomputed on each call.
	 */
	@Override
	public int hashCode() {
		int h = hashCode;
		if (h == 0) {
			int hSeed = 17;
			hSeed = 31 * hSeed + this.group;
			hSeed = 31 * hSeed + this.child;
			hSeed = 31 * hSeed + this.item;
			hSeed = 31 * hSeed + this.type;
			hSeed = 31 * hSeed + this.dayIndex;
			h = hSeed;
			hashCode = h;
		}
		return h;
	}
}
