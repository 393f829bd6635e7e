/*
 * Holds one media-store row as the gallery loader builds it, plus the size, orientation and
 * sound-photo flag read from the file itself. canRotate decides from the MIME type alone whether
 * the item may be rotated.
 */
package com.draratro.pmo.pmoa.localgallery;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;

/**
 * ローカルギャラリーコンテント情報
 */
class LocalGalleryItemDto {

    public String mFilePath;
    public Long mContentId;
    public String mMimeType;
    /**
     * Raw date-modified column value from the media store, not converted.
     */
    public Long mModifiedDate;
    public Long mSize;
    /**
     * In milliseconds: the taken date, or the added date times 1000 when no taken date is set.
     */
    public Long mCreatedDate;
    /**
     * Width, height and orientation stay null when they could not be read; for videos, width and
     * height are the mini thumbnail's pixel size.
     */
    public Long mWidth;
    public Long mHeight;
    public Long mOrientation;
    /**
     * Set only for JPEG files that the sound-photo check accepts.
     */
    public boolean mIsSoundPhoto = false;

    /**
     * コンストラクタ
     * 
     * @param filePath
     * @param contentId
     * @param mimeType
     * @param modifiedDate
     * @param size
     * @param createdDate
     * @param width
     * @param height
     * @param orientation
     * @param isSoundPhoto
     */
    public LocalGalleryItemDto(String filePath, Long contentId, String mimeType, Long modifiedDate, Long size,
            Long createdDate, Long width, Long height, Long orientation, boolean isSoundPhoto) {
        this.mFilePath = filePath;
        this.mContentId = contentId;
        this.mMimeType = mimeType;
        this.mModifiedDate = modifiedDate;
        this.mSize = size;
        this.mCreatedDate = createdDate;
        this.mWidth = width;
        this.mHeight = height;
        this.mOrientation = orientation;
        this.mIsSoundPhoto = isSoundPhoto;
    }

    /**
     * このコンテントが回転可能かチェック
     *
     * @return 回転可能ならTrueを返す
     */
    public boolean canRotate() {
        // コンテントタイプ 1 は静止画
        return MimeTypeUtil.getContentType(this.mMimeType) == 1 && !MimeTypeUtil.isGifImage(this.mMimeType);
    }
}
