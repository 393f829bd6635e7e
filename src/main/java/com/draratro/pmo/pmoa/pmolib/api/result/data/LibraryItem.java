package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.Date;

/**
 * ライブラリアイテムデータ
 */
public class LibraryItem{

	/** アイテムID */
	public String mId = null;

	/** オーナーID */
	public String mOwnerId = null;

	/** ハッシュ値 */
	public String mHash = null;

	/** ファイルタイプ */
	public String mMimeType = null;

	/** ファイル名 */
	public String mFileName = null;

	/** フレーミングタイプ */
	public String mFramingInfo = null;

	/** タイトル */
	public String mTitle = null;

	/** 説明 */
	public String mDescription = null;

	/** 撮影日付 */
	public Date mRecordedDate = null;

	/** アップロード日付 */
	public Date mUploadedDate = null;

	/** 変更日付 */
	public Date mModifiedDate = null;

	/** コンテント変更日付 */
	public Date mContentModifiedDate = null;

	/** メタ変更日付 */
	public Date mMetaModifiedDate = null;

	/** ファイルサイズ */
	public Long mFileSize = null;

	/** 幅 */
	public Integer mWidth = null;

	/** 高さ */
	public Integer mHeight = null;

	/** スコア */
	public Double mScore = null;

	/** ステータス */
	public String mStatus = null;

	/** パノラマ画像かどうか */
	public Boolean mIsPanoramic = null;

	/** オリジナル画像かどうか */
	public Boolean mIsOriginal = null;

	/** メーカー */
	public String mMake = null;

	/** モデル */
	public String mModel = null;

	/** GPS高度 */
	public Double mGpsAltitude = null;

	/** GPS緯度 */
	public Double mGpsLatitude = null;

	/** GPS経度 */
	public Double mGpsLongitude = null;

	/** GPS測地系 */
	public String mGpsMapdatum = null;

	/** 向き */
	public Integer mOrientation = null;

	/** サムネイルの向き */
	public Integer mThumbnailOrientation = null;

	/** レーティング */
	public Integer mRating = null;

	/** 再生時間 */
	public Integer mVideoDuration = null;

	/** 動画ステータス */
	public String mVideoStatus = null;

	/** 動画本体URL */
	public String mVideoUrl = null;

	/** サウンドフォトの再生時間 */
	public Integer mSoundPhotoDuration = null;

	/** サウンドフォトのステータス */
	public String mSoundPhotoStatus = null;

	/** サウンドフォトのURL */
	public String mSoundPhotoUrl = null;

	/**
	 * サウンドフォトのタイムライン判定結果
	 *
	 */
	public static enum SoundPhotoType {
		/** 未設定 */
		UNDEFINED,

		/** サウンドフォト */
		SOUND_PHOTO,

		/** サウンドフォトではない */
		NOT_SOUND_PHOTO,
	};
}
