/*
 * Holds a serializable copy of the fields of one content item so that item lists can be stored in
 * the disk cache and turned back into content objects. The constructor reads each public field of
 * the item directly; Date and boxed number fields keep the same object references, and the int
 * fields are copied by value.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.io.Serializable;
import java.util.Date;

public class SsItemCache implements Serializable {

    private static final long serialVersionUID = 8286312845625412478L;

    public String mId;

    public String mOwnerId;

    public String mMimeType;

    public String mFileName;

    public Date mRecordedDate;

    public Date mModifiedDate;

    public Integer mWidth;

    public Integer mHeight;

    public Double mScore;

    public Integer mOrientation;

    public Integer mThumbnailOrientation;

    public Integer mSoundPhotoDuration;

    public int mSoundPhotoStatus;

    public int mStatus;

    public int mType;

    /**
     * A null item throws; every other field, including a null one, is copied as it is.
     */
    public SsItemCache(ContentDto item) throws IllegalArgumentException {
        if (item == null) {
            throw new IllegalArgumentException("item == null");
        }

        mId = item.mId;
        mOwnerId = item.mOwnerId;
        mMimeType = item.mMimeType;
        mFileName = item.mFileName;
        mRecordedDate = item.mRecordedDate;
        mModifiedDate = item.mModifiedDate;
        mWidth = item.mWidth;
        mHeight = item.mHeight;
        mScore = item.mScore;
        mOrientation = item.mOrientation;
        mThumbnailOrientation = item.mThumbnailOrientation;
        mSoundPhotoDuration = item.mSoundPhotoDuration;
        mSoundPhotoStatus = item.mSoundPhotoStatus;
        mStatus = item.mStatus;
        mType = item.mType;
    }
}
