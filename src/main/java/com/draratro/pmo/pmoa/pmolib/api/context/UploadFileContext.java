/*
 * Gathers what one file upload needs: the upload and original paths, title and description, a
 * created date, hash details, auto upload and original flags, and an upload type. The constructor
 * stores all twelve arguments without checks. The getters return them unchanged, except
 * getCreatedDateInLocalTime, which shifts the created date by the current default time zone.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.TimeZone;

public class UploadFileContext extends WebRequestContext {

    private String mUploadPath;
    private String mOriginalPath;
    private String mTitle;
    private String mDescription;
    private long mCreatedDate;
    private String mHash;
    private String mHashType;
    private String mHashVersion;
    private String mHashLibraryVersion;
    private boolean mIsAutoUpload;
    private boolean mIsOriginal;
    private String mUploadType;

    /* コンストラクタ */
    public UploadFileContext(Object userData, String uploadPath, String originalPath, String title,
            String description, long createdDate, String hash, String hash_type,
            String hash_version, String hash_library_version, boolean isAutoUpload,
            boolean isOriginal, String uploadType) {
        super(userData);
        mUploadPath = uploadPath;
        mOriginalPath = originalPath;
        mTitle = title;
        mDescription = description;
        mCreatedDate = createdDate;
        mHash = hash;
        mHashType = hash_type;
        mHashVersion = hash_version;
        mHashLibraryVersion = hash_library_version;
        mIsAutoUpload = isAutoUpload;
        mIsOriginal = isOriginal;
        mUploadType = uploadType;
    }

    public String getUploadPath() {
        return mUploadPath;
    }

    public String getOriginalPath() {
        return mOriginalPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * mCreatedDate is read as epoch milliseconds, which is what TimeZone.getOffset expects. The
     * offset is taken at that instant, so any daylight saving in force then applies. Example: a
     * created date of 0 with a default zone of UTC+9 gives 0 + 32,400,000 = 32,400,000. The result
     * changes if the default zone changes between calls.
     */
    public long getCreatedDateInLocalTime() {
        // 作成日時にデバイスのタイムゾーンのオフセットを加算して、ローカル時刻に変換する。
        long offset = TimeZone.getDefault().getOffset(mCreatedDate);
        long localTime = mCreatedDate + offset;
        return localTime;
    }

    public String getHash() {
        return mHash;
    }

    public String getHashType() {
        return mHashType;
    }

    public String getHashVersion() {
        return mHashVersion;
    }

    public String getHashLibraryVersion() {
        return mHashLibraryVersion;
    }

    public boolean getIsAutoUpload() {
        return mIsAutoUpload;
    }

    public boolean gerIsOriginal(){
        return mIsOriginal;
    }

    public String getUploadType() {
        return mUploadType;
    }
}
