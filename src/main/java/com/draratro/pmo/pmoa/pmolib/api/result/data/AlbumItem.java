package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.Date;

/**
 * アルバムデータ
 */
public class AlbumItem{

	/** アルバムID */
	public String mId = null;

	/** オーナーID */
	public String mOwnerId = null;

	/** タイトル */
	public String mTitle = null;

	/** 説明 */
	public String mDescription = null;

	/** 画像の総数 */
	public Integer mTotalImages = null;

	/** 動画の総数 */
	public Integer mTotalVideos = null;

	/** アイテムの総数 */
	public Integer mTotalItems = null;

	/** 受取人の総数 */
	public Integer mTotalRecipients = null;

	/** 作成日付 */
	public Date mCreatedDate = null;

	/** 変更日付 */
	public Date mModifiedDate = null;
}
