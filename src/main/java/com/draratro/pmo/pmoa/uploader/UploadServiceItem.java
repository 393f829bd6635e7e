/*
 * Describes one file queued for upload and tracks its upload state. Fixed facts about the file
 * (path, name, content type, target album or ss collection, MIME type) are set once by one of two
 * constructors. Upload state (status, error, progress, retry count, cancel flags, hash data, item
 * id) can change from several threads, and each field is guarded by its own lock object. Items are
 * Serializable: on deserialization the transient locks are recreated and the per-attempt counters
 * and flags are reset, while status, error, hash data and item id keep their stored values.
 */
package com.draratro.pmo.pmoa.uploader;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;

import java.io.File;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class UploadServiceItem implements Serializable {

    private static final long serialVersionUID = -5988004081439440592L;
    /**
     * The locks are transient, and field initializers do not run when an object is deserialized,
     * so they would be null afterwards. readObject recreates every one; without that, synchronized
     * would throw NullPointerException.
     */
    private transient Object mHashCS = new Object();
    private transient Object mHashVerCS = new Object();
    private transient Object mHashTypeCS = new Object();
    private transient Object mHashLibraryVersionCS = new Object();
    private transient Object mPmoItemIdCS = new Object();
    private transient Object mIsOriginaCS = new Object();
    private transient Object mRetryCountCS = new Object();
    private transient Object mCancelFlagCS = new Object();
    private transient Object mCancelManualFlagCS = new Object();
    private transient Object mProgressCS = new Object();
    private transient Object mStatusCS = new Object();
    private transient Object mErrorCS = new Object();
    private final String mPath;
    private final String mFileName;
    private final int mContentType;
    private long mCreatedDate;
    private final String mAlbumId;
    private final String mSsCollectionId;
    private final boolean mIsSoundPhoto;
    private Boolean mIsOriginal;
    private String mHash;
    private String mHashVer;
    private String mHashType;
    private String mHashLibraryVersion;
    private String mPmoItemId;
    private Integer mRetryCount;
    private Boolean mCancelFlag;
    private Boolean mCancelManualFlag;
    private Integer mProgress;
    private UploadStatus mStatus;
    private UploadFileResult.UploadError mError;
    private final boolean mIsAutoUpload;
    private final String mMimeType;
    private Long mAutouploadWaitTime;

    public static enum UploadErrorCode {
        WAITING,
        UPLOADING,
        COMPLETED,
        FAILED
    }

    /**
     * isAlreadyRetried compares with > rather than >=. Starting from 0, it stays false after five
     * addRetryCount calls and turns true on the sixth (count 6 > 5).
     */
    private final static int UPLOAD_TRY_COUNT = 5;

    public static enum UploadStatus {
        WAITING,                    // 待機中
        UPLOADING,                  // アップロード中
        COMPLETED,                  // 完了
        FAILED,                     // 失敗
        SKIPPED_BY_CONFLICT,        // 重複チェックにより非送信
        SKIPPED_BY_IGNORE_DB,       // DBフラグにより非送信
        SKIPPED_BY_SERVER_BUSY      // オートアップロード時のサーバー負荷軽減により非送信
    }

    // Selectionのコンストラクタ
    public UploadServiceItem(final String file, final int contentType, final long createdDate, final String albumId, final String ssCollectionId, final boolean isSoundPhoto, final boolean isAutoUpload, String mimeType)
            throws IllegalArgumentException {
        // Album id and ss collection id are mutually exclusive: both non-empty throws, while one,
        // the other or neither may be given. For example, albumId "a1" with a null ssCollectionId
        // is accepted.
        if (TextUtils.isEmpty(albumId) == false && TextUtils.isEmpty(ssCollectionId) == false) {
            throw new IllegalArgumentException("invalid arg.");
        }

        mPath = file;
        // Keeps only the last path element, so "/sdcard/DCIM/img.jpg" yields "img.jpg"; a null
        // path makes File throw NullPointerException.
        mFileName = new File(file).getName(); // 必要なのはファイル名だけ
        mContentType = contentType;
        mCreatedDate = createdDate;
        mIsSoundPhoto = isSoundPhoto;

        mAlbumId = albumId;
        mSsCollectionId = ssCollectionId;

        // 未確定項目の初期化
        mIsOriginal = true;
        // Unknown hash and item id values start as empty strings, not null, so their getters
        // return "" until a setter runs.
        mHash = "";
        mHashVer = "";
        mHashType = "";
        mHashLibraryVersion = "";
        mPmoItemId = "";
        mRetryCount = 0;
        mCancelFlag = false;
        mCancelManualFlag = false;
        mProgress = 0;
        mStatus = UploadStatus.WAITING;
        mError = UploadFileResult.UploadError.NONE;

        mIsAutoUpload = isAutoUpload;
        mMimeType = mimeType;
        // Null here means no auto-upload wait time has been set yet.
        mAutouploadWaitTime = null;
    }

    // Auto Upload用のコンストラクタ
    public UploadServiceItem(final String file, final int contentType, final long createdDate, final boolean isSoundPhoto, final boolean isAutoUpload, String mimeType) {
        // This constructor needs no album/ss collection check, because it sets both targets to
        // null.
        mPath = file;
        mFileName = new File(file).getName(); // 必要なのはファイル名だけ
        mContentType = contentType;
        mCreatedDate = createdDate;

        mAlbumId = null;
        mSsCollectionId = null;
        mIsSoundPhoto = isSoundPhoto;

        // 未確定項目の初期化
        mIsOriginal = true;
        mHash = "";
        mHashVer = "";
        mHashType = "";
        mHashLibraryVersion = "";
        mPmoItemId = "";
        mRetryCount = 0;
        mCancelFlag = false;
        mCancelManualFlag = false;
        mProgress = 0;
        mStatus = UploadStatus.WAITING;
        mError = UploadFileResult.UploadError.NONE;

        mIsAutoUpload = isAutoUpload;
        mAutouploadWaitTime = null;
        mMimeType = mimeType;
    }

    /**
     * Runs in place of default deserialization. After the fields are read, retry count, cancel
     * flags and progress restart at zero, so a restored item gets a fresh set of attempts and is
     * not seen as cancelled. Status, error, hash data and item id come back as saved.
     */
    private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
        ois.defaultReadObject();

        mRetryCount = 0;
        mCancelFlag = false;
        mCancelManualFlag = false;
        mProgress = 0;

        mHashCS = new Object();
        mHashVerCS = new Object();
        mHashTypeCS = new Object();
        mHashLibraryVersionCS = new Object();
        mPmoItemIdCS = new Object();
        mIsOriginaCS = new Object();
        mRetryCountCS = new Object();
        mCancelFlagCS = new Object();
        mCancelManualFlagCS = new Object();
        mProgressCS = new Object();
        mStatusCS = new Object();
        mErrorCS = new Object();
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mFileName;
    }

    public int getContentType() {
        return mContentType;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * The only non-final identity field, so callers may replace the date after construction.
     */
    public void setCreatedDate(final long createdDate) {
        mCreatedDate = createdDate;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public boolean isSoundPhoto() {
        return mIsSoundPhoto;
    }

    /**
     * Progress is stored as given, with no range check.
     */
    public void updateProgress(final int progress) {
        synchronized (mProgressCS) {
            mProgress = progress;
        }
    }

    public int getProgress() {
        synchronized (mProgressCS) {
            return mProgress;
        }
    }

    public void updateStatus(final UploadStatus status) {
        synchronized (mStatusCS) {
            mStatus = status;
        }
    }

    public UploadStatus getStatus() {
        synchronized (mStatusCS) {
            return mStatus;
        }
    }

    public void updateError(final UploadFileResult.UploadError error) {
        synchronized (mErrorCS) {
            mError = error;
        }
    }

    public UploadFileResult.UploadError getError() {
        synchronized (mErrorCS) {
            return mError;
        }
    }

    /**
     * Unboxes mIsOriginal, which both constructors initialise to true.
     */
    public boolean getIsOriginal() {
        synchronized (mIsOriginaCS) {
            return mIsOriginal;
        }
    }

    public void setIsOriginal(final boolean originalFlag) {
        synchronized (mIsOriginaCS) {
            mIsOriginal = originalFlag;
        }
    }

    public String getHash() {
        synchronized (mHashCS) {
            return mHash;
        }
    }

    public void setHash(final String hash) {
        synchronized (mHashCS) {
            mHash = hash;
        }
    }

    public String getHashVer() {
        synchronized (mHashVerCS) {
            return mHashVer;
        }
    }

    public void setHashVer(final String hashVer) {
        synchronized (mHashVerCS) {
            mHashVer = hashVer;
        }
    }

    public String getHashType() {
        synchronized (mHashTypeCS) {
            return mHashType;
        }
    }

    public void setHashType(final String hashType) {
        synchronized (mHashTypeCS) {
            mHashType = hashType;
        }
    }

    public String getHashLibraryVer() {
        synchronized (mHashLibraryVersionCS) {
            return mHashLibraryVersion;
        }
    }

    public void setHashLibraryVer(final String hashLibVer) {
        synchronized (mHashLibraryVersionCS) {
            mHashLibraryVersion = hashLibVer;
        }
    }

    public String getPmoItemId() {
        synchronized (mPmoItemIdCS) {
            return mPmoItemId;
        }
    }

    public void setPmoItemId(final String pmoItemId) {
        synchronized (mPmoItemIdCS) {
            mPmoItemId = pmoItemId;
        }
    }

    /**
     * Increments under mRetryCountCS so that concurrent retries are not lost. The count only
     * returns to 0 through resetRetryCount or deserialization.
     */
    public void addRetryCount() {
        synchronized (mRetryCountCS) {
            mRetryCount++;
        }
    }

    public void resetRetryCount() {
        synchronized (mRetryCountCS) {
            mRetryCount = 0;
        }
    }

    public boolean isAlreadyRetried() {
        synchronized (mRetryCountCS) {
            return mRetryCount > UPLOAD_TRY_COUNT;
        }
    }

    /**
     * mCancelFlag is always set, and mCancelManualFlag only for a manual cancel; nothing here
     * clears either except deserialization. The two locks are taken one after the other, so a
     * reader can briefly see the item as cancelled but not as manually cancelled.
     */
    public void setCancelFlag(boolean isManualCancel) {
        synchronized (mCancelFlagCS) {
            mCancelFlag = true;
        }
        if (isManualCancel) {
            synchronized (mCancelManualFlagCS) {
                mCancelManualFlag = true;
            }
        }
    }

    public boolean isCancelled() {
        synchronized (mCancelFlagCS) {
            return mCancelFlag;
        }
    }

    /**
     * A manual cancel makes both this and isCancelled return true; any other cancel makes only
     * isCancelled true.
     */
    public boolean isCancelledManualy() {
        synchronized (mCancelManualFlagCS) {
            return mCancelManualFlag;
        }
    }

    public boolean isAutoUploadItem() {
        return mIsAutoUpload;
    }

    public void setAutoUploadWaitTime(Long time) {
        mAutouploadWaitTime = time;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public Long getAutoUploadWaitTime() {
        return mAutouploadWaitTime;
    }
}
