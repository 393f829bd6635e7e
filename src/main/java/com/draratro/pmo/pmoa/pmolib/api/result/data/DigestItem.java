package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.List;

/**
 * ダイジェストデータ
 *
 */
public class DigestItem{

	/** ダイジェストID */
	public String mDigestId = null;

	/** トータルアイテム総数 */
	public Integer mTotalItems = null;

	/** トータル画像総数 */
	public Integer mTotalImages = null;

	/** トータル動画総数 */
	public Integer mTotalVideos = null;

	/** アイテムリスト */
	public List<LibraryItem> mItemList = null;
}
