/*
 * Holds the metadata of one content item (identifiers, file details, dates, size, camera and GPS
 * values, and three int codes from ContentHelper) as public mutable fields, and carries it through
 * both Android Parcel and Java serialization. Constructors copy from another ContentDto, from raw
 * values, or from LibraryItem, ContentCache and SsItemCache objects. The LibraryItem and raw-value
 * constructors parse text statuses through ContentHelper and derive the type from the mime type,
 * while the two cache constructors copy the codes as stored. The other methods only read the
 * fields: a debug string, a CSV-style record, and predicates about playback, rotation, panorama
 * shape and whether the item must be fetched again.
 */
package com.draratro.pmo.pmoa.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.draratro.pmo.pmoa.calendar.cache.ContentCache;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.sscollection.cache.SsItemCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ContentDto implements Serializable, Parcelable {
    /**
     * Fixed so that stored serialized instances still match this class; changing it makes
     * previously serialized objects fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8484869440870760298L;

    public String mId;
    public String mOwnerId;
    public String mHash;
    public String mMimeType;
    public String mFileName;
    public String mFramingInfo;
    public String mTitle;
    public String mDescription;
    public Date mRecordedDate;
    public Date mUploadedDate;
    public Date mModifiedDate;
    public Date mContentModifiedDate;
    public Date mMetaModifiedDate;
    /**
     * Boxed types let a missing value stay null; writeValue/readValue and the copy constructor all
     * keep that null.
     */
    public Long mFileSize;
    public Integer mWidth;
    public Integer mHeight;
    public Double mScore;
    public Boolean mIsOriginal;
    public String mMaker;
    public String mModel;
    public Double mGpsAltitude;
    public Double mGpsLatitude;
    public Double mGpsLongitude;
    public String mGpsMapdatum;
    public Integer mOrientation;
    public Integer mThumbnailOrientation;
    public Integer mRating;
    public Integer mSoundPhotoDuration;
    /**
     * Starts at -1, which matches no ContentHelper sound-photo constant;
     * getSoundPhotoStatus(String) also yields -1 for unrecognized text, and the CSV record shows
     * it as unknown [-1]. Because -1 differs from NOT_FETCHED (0), neither readObject nor
     * isNecessaryToRefetch treats this default as not fetched.
     */
    public int mSoundPhotoStatus = -1;
    /**
     * mStatus holds ContentHelper content-status codes and mType its type codes; both default to
     * 0, which the CSV record prints as unknown [0] and UNKNOWN [0] because neither reverse
     * mapping has a case for 0.
     */
    public int mStatus = ContentHelper.UNKNOWN;
    public int mType = ContentHelper.UNDEFINED;

    // Parcelable
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: the Parcel constructor must read exactly these
        // fields in this order with matching methods, so a new field needs the same position in
        // both. Strings use writeString; boxed numbers, Boolean and Date use writeValue, which
        // records a type tag so null survives and Date travels as a Serializable.
        dest.writeString(mId);
        dest.writeString(mOwnerId);
        dest.writeString(mHash);
        dest.writeString(mMimeType);
        dest.writeString(mFileName);
        dest.writeString(mFramingInfo);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeValue(mRecordedDate);
        dest.writeValue(mUploadedDate);
        dest.writeValue(mModifiedDate);
        dest.writeValue(mContentModifiedDate);
        dest.writeValue(mMetaModifiedDate);
        dest.writeValue(mFileSize);
        dest.writeValue(mWidth);
        dest.writeValue(mHeight);
        dest.writeValue(mScore);
        dest.writeValue(mIsOriginal);
        dest.writeString(mMaker);
        dest.writeString(mModel);
        dest.writeValue(mGpsAltitude);
        dest.writeValue(mGpsLatitude);
        dest.writeValue(mGpsLongitude);
        dest.writeString(mGpsMapdatum);
        dest.writeValue(mOrientation);
        dest.writeValue(mThumbnailOrientation);
        dest.writeValue(mRating);
        dest.writeValue(mSoundPhotoDuration);
        // The three int codes go last as plain ints, so they can never be null.
        dest.writeInt(mSoundPhotoStatus);
        dest.writeInt(mStatus);
        dest.writeInt(mType);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel; it delegates
     * to the private Parcel constructor.
     */
    public static final Parcelable.Creator<ContentDto> CREATOR = new Parcelable.Creator<ContentDto>() {
        public ContentDto createFromParcel(Parcel in) {
            return new ContentDto(in);
        }

        public ContentDto[] newArray(int size) {
            return new ContentDto[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field. readValue(null) uses the default class loader, which
     * is enough because every value is a platform type, and each cast must match what writeValue
     * stored or a ClassCastException results.
     */
    private ContentDto(Parcel in) {
        mId = in.readString();
        mOwnerId = in.readString();
        mHash = in.readString();
        mMimeType = in.readString();
        mFileName = in.readString();
        mFramingInfo = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mRecordedDate = (Date)in.readValue(null);
        mUploadedDate = (Date)in.readValue(null);
        mModifiedDate = (Date)in.readValue(null);
        mContentModifiedDate = (Date)in.readValue(null);
        mMetaModifiedDate = (Date)in.readValue(null);
        mFileSize = (Long)in.readValue(null);
        mWidth = (Integer)in.readValue(null);
        mHeight = (Integer)in.readValue(null);
        mScore = (Double)in.readValue(null);
        mIsOriginal = (Boolean)in.readValue(null);
        mMaker = in.readString();
        mModel = in.readString();
        mGpsAltitude = (Double)in.readValue(null);
        mGpsLatitude = (Double)in.readValue(null);
        mGpsLongitude = (Double)in.readValue(null);
        mGpsMapdatum = in.readString();
        mOrientation = (Integer)in.readValue(null);
        mThumbnailOrientation = (Integer)in.readValue(null);
        mRating = (Integer)in.readValue(null);
        mSoundPhotoDuration = (Integer)in.readValue(null);
        mSoundPhotoStatus = in.readInt();
        mStatus = in.readInt();
        mType = in.readInt();
    }
    ///////////////////////////

    public ContentDto() {
    }

    /**
     * Date is mutable, so each date is copied into a new Date and a later setTime on either object
     * does not reach the other; strings are immutable and shared. Boxed numbers are re-wrapped
     * with null kept as null; mSoundPhotoDuration is shared directly, which behaves the same since
     * Integer is immutable.
     */
    public ContentDto(ContentDto content) {
        this.mId = content.mId;
        this.mOwnerId = content.mOwnerId;
        this.mHash = content.mHash;
        this.mMimeType = content.mMimeType;
        this.mFileName = content.mFileName;
        this.mFramingInfo = content.mFramingInfo;
        this.mTitle = content.mTitle;
        this.mDescription = content.mDescription;
        this.mRecordedDate = content.mRecordedDate == null ? null : new Date(content.mRecordedDate.getTime());
        this.mUploadedDate = content.mUploadedDate == null ? null : new Date(content.mUploadedDate.getTime());
        this.mModifiedDate = content.mModifiedDate == null ? null : new Date(content.mModifiedDate.getTime());
        this.mContentModifiedDate = content.mContentModifiedDate == null ? null : new Date(content.mContentModifiedDate.getTime());
        this.mMetaModifiedDate = content.mMetaModifiedDate == null ? null : new Date(content.mMetaModifiedDate.getTime());
        this.mFileSize = content.mFileSize == null ? null : Long.valueOf(content.mFileSize.longValue());
        this.mWidth = content.mWidth == null ? null : Integer.valueOf(content.mWidth.intValue());
        this.mHeight = content.mHeight == null ? null : Integer.valueOf(content.mHeight.intValue());
        this.mScore = content.mScore == null ? null : Double.valueOf(content.mScore.doubleValue());
        this.mIsOriginal = content.mIsOriginal == null ? null : Boolean.valueOf(content.mIsOriginal.booleanValue());
        this.mMaker = content.mMaker;
        this.mModel = content.mModel;
        this.mGpsAltitude = content.mGpsAltitude == null ? null : Double.valueOf(content.mGpsAltitude.doubleValue());
        this.mGpsLatitude = content.mGpsLatitude == null ? null : Double.valueOf(content.mGpsLatitude.doubleValue());
        this.mGpsLongitude = content.mGpsLongitude == null ? null : Double.valueOf(content.mGpsLongitude.doubleValue());
        this.mGpsMapdatum = content.mGpsMapdatum;
        this.mOrientation = content.mOrientation == null ? null : Integer.valueOf(content.mOrientation.intValue());
        this.mThumbnailOrientation = content.mThumbnailOrientation == null ? null : Integer.valueOf(content.mThumbnailOrientation.intValue());
        this.mRating = content.mRating == null ? null : Integer.valueOf(content.mRating.intValue());
        this.mSoundPhotoDuration = content.mSoundPhotoDuration;
        this.mSoundPhotoStatus = content.mSoundPhotoStatus;
        this.mStatus = content.mStatus;
        this.mType = content.mType;
    }

    /**
     * The two status strings are parsed by ContentHelper, so for example Complete becomes FETCHED
     * for the sound photo and COMPLETE for the content, and an empty soundPhotoStatus becomes
     * NOT_FOUND. mType is computed from mimeType through MimeTypeUtil.
     */
    public ContentDto(String id, String ownerId, String hash, String mimeType, String fileName, String framingInfo, String title, String description, Date recordedDate, Date uploadedDate, Date modifiedDate, Date contentModifiedDate, Date metaModifiedDate,
            Long fileSize, Integer width, Integer height, Double score, Boolean isOriginal, String maker, String model, Double gpsAltitude, Double gpsLatitude, Double gpsLongitude, String gpsMapdatum, Integer orientation, Integer thumbnailOrientation, Integer rating, Integer soundPhotoDuration, String soundPhotoStatus, String status, Integer type) {
        this.mId = id;
        this.mOwnerId = ownerId;
        this.mHash = hash;
        this.mMimeType = mimeType;
        this.mFileName = fileName;
        this.mFramingInfo = framingInfo;
        this.mTitle = title;
        this.mDescription = description;
        this.mRecordedDate = recordedDate;
        this.mUploadedDate = uploadedDate;
        this.mModifiedDate = modifiedDate;
        this.mContentModifiedDate = contentModifiedDate;
        this.mMetaModifiedDate = metaModifiedDate;
        this.mFileSize = fileSize;
        this.mWidth = width;
        this.mHeight = height;
        this.mScore = score;
        this.mIsOriginal = isOriginal;
        this.mMaker = maker;
        this.mModel = model;
        this.mGpsAltitude = gpsAltitude;
        this.mGpsLatitude = gpsLatitude;
        this.mGpsLongitude = gpsLongitude;
        this.mGpsMapdatum = gpsMapdatum;
        this.mOrientation = orientation;
        this.mThumbnailOrientation = thumbnailOrientation;
        this.mRating = rating;
        this.mSoundPhotoDuration = soundPhotoDuration;
        this.mSoundPhotoStatus = ContentHelper.getSoundPhotoStatus(soundPhotoStatus);
        this.mStatus = ContentHelper.getContentStatus(status);
        this.mType = MimeTypeUtil.getContentType(mimeType);
    }

    /**
     * Copies only the subset held by ContentCache; hash, framing info, uploaded, content-modified
     * and meta-modified dates, file size, original flag, camera, GPS and rating stay null. Status
     * codes are copied without parsing. Since mHash stays null, isNecessaryToRefetch returns true
     * for any object built here until mHash is set.
     */
    public ContentDto(ContentCache content) {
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
     * Maps a library item field by field, with the source field mMake feeding mMaker. Both
     * statuses arrive as text and go through ContentHelper's String overloads, which return the
     * int codes these fields need, and mType is derived from the item's mime type.
     */
    public ContentDto(LibraryItem item) {
        this.mId = item.mId;
        this.mOwnerId = item.mOwnerId;
        this.mHash = item.mHash;
        this.mMimeType = item.mMimeType;
        this.mFileName = item.mFileName;
        this.mFramingInfo = item.mFramingInfo;
        this.mTitle = item.mTitle;
        this.mDescription = item.mDescription;
        this.mRecordedDate = item.mRecordedDate;
        this.mUploadedDate = item.mUploadedDate;
        this.mModifiedDate = item.mModifiedDate;
        this.mContentModifiedDate = item.mContentModifiedDate;
        this.mMetaModifiedDate = item.mMetaModifiedDate;
        this.mFileSize = item.mFileSize;
        this.mWidth = item.mWidth;
        this.mHeight = item.mHeight;
        this.mScore = item.mScore;
        this.mIsOriginal = item.mIsOriginal;
        this.mMaker = item.mMake;
        this.mModel = item.mModel;
        this.mGpsAltitude = item.mGpsAltitude;
        this.mGpsLatitude = item.mGpsLatitude;
        this.mGpsLongitude = item.mGpsLongitude;
        this.mGpsMapdatum = item.mGpsMapdatum;
        this.mOrientation = item.mOrientation;
        this.mThumbnailOrientation = item.mThumbnailOrientation;
        this.mRating = item.mRating;
        this.mSoundPhotoDuration = item.mSoundPhotoDuration;
        this.mSoundPhotoStatus = ContentHelper.getSoundPhotoStatus(item.mSoundPhotoStatus);
        this.mStatus = ContentHelper.getContentStatus(item.mStatus);
        this.mType = MimeTypeUtil.getContentType(item.mMimeType);
    }

    /**
     * Like the ContentCache constructor but title and description also stay null; mHash is null
     * here too, so isNecessaryToRefetch reports true.
     */
    public ContentDto(SsItemCache content) {
        this.mId = content.mId;
        this.mOwnerId = content.mOwnerId;
        this.mMimeType = content.mMimeType;
        this.mFileName = content.mFileName;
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

    @Override
    public String toString() {
        // Debug dump with one newline-prefixed Name: value pair per field; nulls print as null and
        // the three status fields print as raw int codes.
        StringBuilder string = new StringBuilder();
        string.append("\nId: ");string.append(this.mId);
        string.append("\nOwnerId: ");string.append(this.mOwnerId);
        string.append("\nHash: ");string.append(this.mHash);
        string.append("\nMimeType: ");string.append(this.mMimeType);
        string.append("\nFileName: ");string.append(this.mFileName);
        string.append("\nFramingInfo: ");string.append(this.mFramingInfo);
        string.append("\nTitle: ");string.append(this.mTitle);
        string.append("\nDescription: ");string.append(this.mDescription);
        string.append("\nRecordedDate: ");string.append(this.mRecordedDate);
        string.append("\nUploadedDate: ");string.append(this.mUploadedDate);
        string.append("\nModifiedDate: ");string.append(this.mModifiedDate);
        string.append("\nContentModifiedDate: ");string.append(this.mContentModifiedDate);
        string.append("\nMetaModifiedDate: ");string.append(this.mMetaModifiedDate);
        string.append("\nFileSize: ");string.append(this.mFileSize);
        string.append("\nWidth: ");string.append(this.mWidth);
        string.append("\nHeight: ");string.append(this.mHeight);
        string.append("\nScore: ");string.append(this.mScore);
        string.append("\nIsOriginal: ");string.append(this.mIsOriginal);
        string.append("\nMaker: ");string.append(this.mMaker);
        string.append("\nModel: ");string.append(this.mModel);
        string.append("\nGpsAltitude: ");string.append(this.mGpsAltitude);
        string.append("\nGpsLatitude: ");string.append(this.mGpsLatitude);
        string.append("\nGpsLongitude: ");string.append(this.mGpsLongitude);
        string.append("\nGpsMapdatum: ");string.append(this.mGpsMapdatum);
        string.append("\nOrientation: ");string.append(this.mOrientation);
        string.append("\nThumbnailOrientation: ");string.append(this.mThumbnailOrientation);
        string.append("\nRating: ");string.append(this.mRating);
        string.append("\nSoundPhotoDuration: ");string.append(this.mSoundPhotoDuration);
        string.append("\nSoundPhotoStatus: ");string.append(this.mSoundPhotoStatus);
        string.append("\nStatus: ");string.append(this.mStatus);
        string.append("\nType: ");string.append(this.mType);
        return string.toString();
    }

    /**
     * Builds one record whose field order differs from the declaration order; for instance
     * metaModifiedDate comes before contentModifiedDate. Every value is preceded by the separator
     * quote, comma, quote, so the result begins with that separator and has no closing quote after
     * the hash. StringBuilder.append writes null objects as null. The int codes autobox to
     * ContentHelper's Integer overloads, so mStatus COMPLETE prints complete, mSoundPhotoStatus
     * FETCHED prints completed and mType VIDEO prints VIDEO.
     */
    public String getCsvString() {
        StringBuilder string = new StringBuilder();

        // id
        string.append("\",\"");string.append(this.mId);
        // status
        string.append("\",\"");string.append(ContentHelper.getContentStatus(this.mStatus));
        // mimeType
        string.append("\",\"");string.append(this.mMimeType);
        // fileName
        string.append("\",\"");string.append(this.mFileName);
        // fileSize
        string.append("\",\"");string.append(this.mFileSize);
        // width
        string.append("\",\"");string.append(this.mWidth);
        // height
        string.append("\",\"");string.append(this.mHeight);
        // orientation
        string.append("\",\"");string.append(OrientationUtil.getOrientationString(this.mOrientation));
        // thumbnail orientation
        string.append("\",\"");string.append(OrientationUtil.getOrientationString(this.mThumbnailOrientation));

        // One GMT calendar is reused by all five dates, each setting its time just before
        // formatting, so every date prints in GMT whatever the device time zone.
        GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));

        // recordedDate
        string.append("\",\"");
        if (this.mRecordedDate != null) {
            calendar.setTime(this.mRecordedDate);
            string.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar));
        } else {
            string.append("null");
        }
        // uploadedDate
        string.append("\",\"");
        if (this.mUploadedDate != null) {
            calendar.setTime(this.mUploadedDate);
            string.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar));
        } else {
            string.append("null");
        }
        // modifiedDate
        string.append("\",\"");
        if (this.mModifiedDate != null) {
            calendar.setTime(this.mModifiedDate);
            string.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar));
        } else {
            string.append("null");
        }
        // metaModifiedDate
        string.append("\",\"");
        if (this.mMetaModifiedDate != null) {
            calendar.setTime(this.mMetaModifiedDate);
            string.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar));
        } else {
            string.append("null");
        }
        // contentModifiedDate
        string.append("\",\"");
        if (this.mContentModifiedDate != null) {
            calendar.setTime(this.mContentModifiedDate);
            string.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar));
        } else {
            string.append("null");
        }

        // isOriginal
        string.append("\",\"");string.append(this.mIsOriginal);
        // framingInfo
        string.append("\",\"");string.append(this.mFramingInfo);
        // title
        string.append("\",\"");string.append(this.mTitle);
        // description
        string.append("\",\"");string.append(this.mDescription);
        // score
        string.append("\",\"");string.append(this.mScore);
        // rating
        string.append("\",\"");string.append(this.mRating);
        // altitude
        string.append("\",\"");string.append(this.mGpsAltitude);
        // latitude
        string.append("\",\"");string.append(this.mGpsLatitude);
        // longitude
        string.append("\",\"");string.append(this.mGpsLongitude);
        // mapDatum
        string.append("\",\"");string.append(this.mGpsMapdatum);
        // soundPhotoDuration
        string.append("\",\"");string.append(this.mSoundPhotoDuration);
        // soundPhotoStatus
        string.append("\",\"");string.append(ContentHelper.getSoundPhotoStatus(this.mSoundPhotoStatus));
        // type
        string.append("\",\"");string.append(ContentHelper.getContentType(this.mType));
        // hash
        string.append("\",\"");string.append(this.mHash);

        return string.toString();
    }

    /**
     * Java serialization calls this instead of the default reading; defaultReadObject restores the
     * non-transient fields first, and only then can the sound-photo status be adjusted. For
     * example, an item stored with NOT_FETCHED (0) whose mime type MimeTypeUtil.isJpegImage
     * rejects comes back as NOT_FOUND (1), while a JPEG keeps 0 and still counts for refetching. A
     * null mime type leaves the status unchanged, and objects rebuilt from a Parcel never pass
     * through here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // JPEG 以外のコンテンツで Sound Photo の状態が「未取得」の場合は「該当なし」とする
        if (this.mSoundPhotoStatus == ContentHelper.NOT_FETCHED && this.mMimeType != null) {
            if (!MimeTypeUtil.isJpegImage(this.mMimeType)) {
                this.mSoundPhotoStatus = ContentHelper.NOT_FOUND;
            }
        }
    }

    /**
     * True for the VIDEO type or a mime type MimeTypeUtil.isGifImage accepts, so an image-typed
     * GIF is playable while canRotate excludes it.
     */
    public boolean isPlayable() {
        return (this.mType == ContentHelper.VIDEO) || MimeTypeUtil.isGifImage(this.mMimeType);
    }

    public boolean isPanoramic() {
        // Short side over long side below 0.5, i.e. wider than 2:1. Example: 4000x1500 gives
        // 0.375, true; 3000x2000 gives about 0.667 and 2000x1000 gives exactly 0.5, both false.
        // The float casts keep the ratio fractional; integer division would give 0 for any
        // non-square size. One zero side gives 0, true; both zero give 0/0 = NaN, which fails the
        // comparison, false; a null side is also false.
        if (this.mWidth != null && this.mHeight != null) {
            float proportion = (float)Math.min(this.mWidth, this.mHeight) / (float)Math.max(this.mWidth, this.mHeight);
            if (proportion < 0.5f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only IMAGE-typed items whose mime type is not GIF; videos and GIFs, which isPlayable
     * accepts, are excluded.
     */
    public boolean canRotate() {
        return (this.mType == ContentHelper.IMAGE) && (!MimeTypeUtil.isGifImage(this.mMimeType));
    }

    public boolean isVideo() {
        return this.mType == ContentHelper.VIDEO;
    }

    /**
     * True only for FETCHED; PROCESSING, FAILED, NOT_FOUND, NOT_FETCHED and the default -1 all
     * count as not a sound photo.
     */
    public boolean isSoundPhoto() {
        return this.mSoundPhotoStatus == ContentHelper.FETCHED;
    }

    /**
     * An item needs fetching again when its id is null or empty, its hash is null (an empty hash
     * passes), or, as the note below says, it is a JPEG still at NOT_FETCHED. The checks run in
     * that order and the first match returns.
     */
    public boolean isNecessaryToRefetch() {
        if (TextUtils.isEmpty(this.mId)) {
            return true;
        }
        if (this.mHash == null) {
            return true;
        }
        // JPEG 画像の Sound Photo の状態が「未取得」の場合は再取得が必要
        if (MimeTypeUtil.isJpegImage(this.mMimeType)) {
            if (this.mSoundPhotoStatus == ContentHelper.NOT_FETCHED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first null element or the first item that needs refetching, and false
     * for an empty list; a null list throws NullPointerException from the for-each loop.
     */
    public static boolean isNecessaryToRefetch(ArrayList<ContentDto> itemList) {
        for (ContentDto item : itemList) {
            if (item == null) {
                return true;
            }
            if (item.isNecessaryToRefetch()) {
                return true;
            }
        }
        return false;
    }
}
