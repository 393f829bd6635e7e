/*
 * Plain data record for one shared collection: its ID, title, description, three dates, counts,
 * cover item ID, owner ID and a share state drawn from SsShareStatus. Every field starts null, so
 * an unset value reads as null rather than zero or UNKNOWN.
 */
package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.Date;

public class SsCollectionItem {

	/** スクイーズID */
	public String mSsCollectionId = null;

	/** スクイーズタイトル */
	public String mTitle = null;

	/** スクイーズ説明文 */
	public String mDescription = null;

	/** スクイーズ作成日付 */
	public Date mCreatedDate = null;

	/** スクイーズ加入日付 */
	public Date mJoinedDate = null;

	/** スクイーズ変更日付 */
	public Date mModifiedDate = null;

	/** 参加者数 */
	public Integer mTotalParticipants = null;

	/** アイテムのうちの画像の数 */
	public Integer mTotalImages = null;

	/** アイテムのうちの動画の数 */
	public Integer mTotalVideos = null;

	/** スクイーズカバーのライブラリID */
	public String mCoverItemId = null;

	/** スクイーズの共有状態 */
	public SsShareStatus mShareState = null;

	/** アルバムオーナーID */
	public String mOwnerId = null;

	/**
	* スクイーズの共有状態
	*/
	public static enum SsShareStatus {
		UNKNOWN,
		NONE,
		HOST,
		MEMBER,
		GUEST
	};
}
