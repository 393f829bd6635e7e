/*
 * Describes one file queued for upload: its fixed source path, content type and sound-photo flag,
 * plus mutable status, result, retry count, progress, wait time, hash data and destination ids.
 * isEnableUploadItem decides whether an item may be picked: too many retries rule it out, NONE is
 * eligible, UPLOADING is not, and FINISHED depends on the result. incrementRetryCountIfNeeded
 * counts a retry only for results that allow another attempt.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.support.annotation.NonNull;

import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * アップロードアイテム Dto
 */
public class UploadItemDto  {
    /**
     * The check uses strict less-than, so counts 0 to 5 still pass and an item is rejected from a
     * count of 6 onward.
     */
    private static final int UPLOAD_TRY_MAX_COUNT = 5;

    private static final String TAG = UploadItemDto.class.getSimpleName();

    // ステータス
    public UploadItemStatus mStatus;
    // リザルト；アップロード終了後、エラーがある場合に使用
    public UploadItemResult mResult;
    // PMOWebDB アイテム ID
    public String mPmoItemId;
    // リトライカウント
    public int mRetryCount;
    // アップロードアイテムの progress
    public int mProgress;
    // リトライ時間
    public Long mWaitTime;
    // 生成したハッシュの値、バージョン、タイプ
    public String mHash;
    public String mHashVer;
    public String mHashType;
    // ハッシュライブラリのバージョン
    public String mHashLibVersion;
    // アップロード前ファイルパス
    public final String mSrcPath;
    // ファイル作成日
    public long mCreatedDate;
    // ContentType（Image/Movie）
    public final int mContentType;
    // SoundPhoto 判定
    public final boolean mIsSoundPhoto;
    // 第２Sライブアルバム登録先 ID
    public String mAlbumId;
    // 第２Sコレクション登録先 ID
    public String mSsCollectionId;

    /**
     * A new item starts as NONE with no result, no item id, no hash data and zero retries and
     * progress.
     */
    public UploadItemDto(String srcPath, long createdDate, int contentType, boolean isSoundPhoto, String albumId, String ssCollectionId) {
        mStatus = UploadItemStatus.NONE;
        mResult = UploadItemResult.NONE;
        mPmoItemId = null;
        mRetryCount = 0;
        mProgress = 0;
        mWaitTime = null;
        mHash = null;
        mHashVer = null;
        mHashType = null;
        mHashLibVersion = null;
        mSrcPath = srcPath;
        mCreatedDate = createdDate;
        mContentType = contentType;
        mIsSoundPhoto = isSoundPhoto;
        mAlbumId = albumId;
        mSsCollectionId = ssCollectionId;
    }

    /**
     * Copies the identity, status, result, item id, retry count, progress and wait time. The four
     * hash fields are not copied and stay null.
     */
    public UploadItemDto(@NonNull UploadItemDto srcDto) {
        this(srcDto.mSrcPath, srcDto.mCreatedDate, srcDto.mContentType, srcDto.mIsSoundPhoto, srcDto.mAlbumId, srcDto.mSsCollectionId);

        mStatus = srcDto.mStatus;
        mResult = srcDto.mResult;
        mPmoItemId = srcDto.mPmoItemId;
        mRetryCount = srcDto.mRetryCount;
        mProgress = srcDto.mProgress;
        mWaitTime = srcDto.mWaitTime;
    }

    /**
     * アップロード可能なアイテムか判定する
     *
     * @param item {@link UploadItemDto}
     * @throws IllegalStateException
     */
    public static boolean isEnableUploadItem(UploadItemDto item) throws IllegalStateException {
        // A null status throws instead of returning false.
        if (item.mStatus == null) {
            throw new IllegalStateException("item status is null.");
        }

        // リトライ回数が限界に達している場合はアップロードしない
        if (UPLOAD_TRY_MAX_COUNT < item.mRetryCount) {
            // リトライ回数規定回数超えたら選択不可
            return false;
        }

        switch (item.mStatus) {
            case NONE:
                return true;
            case UPLOADING:
                PmoLog.w(TAG, "upload status is UPLOADING.");
                // 選択しない
                return false;
            case FINISHED:
                return isEnableUploadItem_StatusFINISHED(item);
        }
        // エラー（不正なステータス）
        throw new IllegalStateException("unknown item status.");
    }

    private static boolean isEnableUploadItem_StatusFINISHED(UploadItemDto item) throws IllegalStateException {
        if (item.mStatus != UploadItemStatus.FINISHED) {
            throw new IllegalStateException("item result is not FINISHED. status = " + item.mStatus);
        }
        if (item.mResult == null) {
            throw new IllegalStateException("item result is null.");
        }

        boolean retVal = false;
        // NONE and each error result fall through to SKIPPED_BY_SERVER_BUSY and return true; the
        // listed final results, including SUCCEEDED, return false. For example, isEnableUploadItem
        // returns true for a FINISHED item with SERVER_ERROR and 2 retries.
        switch (item.mResult) {
            // 未設定
            case NONE:
            // Error
            case CONNECTION_ERROR:
            case CLIENT_ERROR:
            case SERVER_ERROR:
            case BAD_GATEWAY:
            case SERVICE_UNAVAILABLE:
            case UNKNOWN_ERROR:
                // リトライ対象にはする
            case SKIPPED_BY_SERVER_BUSY:
                retVal = true;
                break;

            // リトライ対象外
            case SUCCEEDED:
            case CANCELLED:
            case FILE_NOT_FOUND:
            case FORMAT_NOT_SUPPORTED:
            case STORAGE_FULL:
            case CREATE_HASH_FAILED:
            case RESIZE_IMAGE_FAILED:
            case LIBRARY_NOT_FOUND:
            case OPEN_ALBUM_NOT_FOUND:
            case OPEN_ALBUM_ITEM_FULL:
            case SKIPPED_BY_CONFLICT:
            case SKIPPED_BY_IGNORE_DB:
            case TOKEN_EXPIRED:
                retVal = false;
                break;

            default:
                throw new IllegalStateException("unknown item result.");
        }

        return retVal;
    }

    /**
     * Throws when the status is not FINISHED, so it must run only after an item is marked
     * finished. With CONNECTION_ERROR the count rises; with SUCCEEDED it does not.
     */
    public void incrementRetryCountIfNeeded() throws IllegalStateException {
        if (isEnableUploadItem_StatusFINISHED(this)) {
            mRetryCount++;
        }
    }
}
