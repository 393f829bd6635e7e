/*
 * Serializable snapshot of one content item's fields. It is built either from a ContentDto or from
 * raw values, where the status strings and the MIME type are converted to ints. On deserialization
 * it corrects the sound photo status of non-JPEG items before the object is used.
 */
package com.draratro.pmo.pmoa.calendar.cache;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class ContentCache implements Serializable {

    /**
     * Fixed so stored caches still read back; changing it makes ObjectInputStream reject existing
     * data with InvalidClassException.
     */
    private static final long serialVersionUID = -1126578540974316467L;
    public String mId = null;
    public String mOwnerId = null;
    public String mMimeType = null;
    public String mFileName = null;
    public String mTitle = null;
    public String mDescription = null;
    public Date mRecordedDate = null;
    public Date mModifiedDate = null;
    public Integer mWidth = null;
    public Integer mHeight = null;
    public Double mScore = null;
    public Integer mOrientation = null;
    public Integer mThumbnailOrientation = null;
    public Integer mSoundPhotoDuration = null;
    /**
     * Defaults to -1, unlike mStatus and mType, which default to 0; both constructors overwrite
     * all three.
     */
    public int mSoundPhotoStatus = -1;
    public int mStatus = 0;
    public int mType = 0;

    /**
     * Copies every field from the DTO, including the ints it has already derived. The Date objects
     * are shared by reference, not cloned. Throws NullPointerException if content is null.
     */
    public ContentCache(ContentDto content) {
        this.mId = content.mId;
        this.mOwnerId = content.mOwnerId;
        this.mMimeType = content.mMimeType;
        this.mFileName = content.mFileName;
        this.mTitle = content.mTitle;
        this.mDescription = content.mDescription;
        this.mRecordedDate = content.mRecordedDate;
        this.mModifiedDate = content.mModifiedDate;
        this.mWidth = content.mWidth;
        this.mHeight = content.mHeight;
        this.mScore = content.mScore;
        this.mOrientation = content.mOrientation;
        this.mThumbnailOrientation = content.mThumbnailOrientation;
        this.mSoundPhotoDuration = content.mSoundPhotoDuration;
        this.mSoundPhotoStatus = content.mSoundPhotoStatus;
        this.mStatus = content.mStatus;
        this.mType = content.mType;
    }

    /**
     * Unlike the copy constructor, soundPhotoStatus and status arrive as strings and are mapped
     * through ContentHelper, and mType is not passed in but derived from mimeType by MimeTypeUtil.
     */
    public ContentCache(String id, String ownerId, String mimeType, String fileName, String title, String description,
            			Date recordedDate, Date modifiedDate, Integer width, Integer height, Double score,
            			Integer orientation, Integer thumbnailOrientation, Integer soundPhotoDuration, String soundPhotoStatus, String status) {
        this.mId = id;
        this.mOwnerId = ownerId;
        this.mMimeType = mimeType;
        this.mFileName = fileName;
        this.mTitle = title;
        this.mDescription = description;
        this.mRecordedDate = recordedDate;
        this.mModifiedDate = modifiedDate;
        this.mWidth = width;
        this.mHeight = height;
        this.mScore = score;
        this.mOrientation = orientation;
        this.mThumbnailOrientation = thumbnailOrientation;
        this.mSoundPhotoDuration = soundPhotoDuration;
        this.mSoundPhotoStatus = ContentHelper.getSoundPhotoStatus(soundPhotoStatus);
        this.mStatus = ContentHelper.getContentStatus(status);
        this.mType = MimeTypeUtil.getContentType(mimeType);
    }

    // デシリアライズ処理
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the stored fields first, so the check below sees the values that were written.
        in.defaultReadObject();

        // JPEG以外でサウンドフォトステータスが0の場合は1に置き換える
        if (mSoundPhotoStatus == 0 && mMimeType != null) {
            // A null MIME type skips this check, so such entries keep status 0.
            if (!MimeTypeUtil.isJpegImage(mMimeType)) {
                mSoundPhotoStatus = 1;
            }
        }
    }
}
