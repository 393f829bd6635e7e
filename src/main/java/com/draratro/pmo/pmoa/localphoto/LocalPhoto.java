/*
 * Holds one JPEG's media-store id, path and capture time, and lazily adds facts read from the file
 * itself. The constructor derives a GMT day key from the capture time. loadSpf and loadExif each
 * read the file at most once per instance, guarded by their parsed flags, and log any failure
 * while still setting the flag. Instances cross component boundaries as a Parcelable, whose write
 * and read sequences must keep the same field order, and can also be Java-serialized.
 */
package com.draratro.pmo.pmoa.localphoto;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LocalPhoto implements Parcelable, Serializable {

    private final static String TAG = LocalPhoto.class.getSimpleName();

    private static final long serialVersionUID = -6039770732503681925L;

    public long mContentId; // MediaStore.Images.Media._ID

    public String mFilePath; // MediaStore.Images.Media.DATA

    public long mRecordedDate; // MediaStore.Images.Media.DATE_TAKEN

    /**
     * Capture day as a YYYYMMDD number computed in GMT, so photos taken on the same GMT day share
     * one key.
     */
    public int mRecordedYearMonthDay;

    /**
     * True once loadSpf has run, whether or not it succeeded, so the file is not opened again.
     */
    private boolean mHasSpfParsed;

    public boolean mIsSoundPhoto;

    private boolean mHasExifParsed;

    public int mWidth;
    public int mHeight;
    /**
     * Width, height and orientation stay 0 until loadExif fills them from EXIF tags.
     */
    public int mOrientation;

    public LocalPhoto(long contentId, String filePath, long recordedDate) {
        mContentId = contentId;
        mFilePath = filePath;
        mRecordedDate = recordedDate;

        mHasSpfParsed = false;
        mIsSoundPhoto = false;

        mHasExifParsed = false;
        mWidth = 0;
        mHeight = 0;
        mOrientation = 0;

        // GMT is fixed so the day key does not shift with the device time zone. Calendar.MONTH is
        // zero-based, hence the +1: day 7 of the third month contributes 3*100+7 = 307 on top of
        // year*10000.
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(mRecordedDate);
        mRecordedYearMonthDay = cal.get(Calendar.YEAR) * 10000
                + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; the booleans go through
        // writeValue boxed as Boolean, which the reader casts back.
        dest.writeLong(mContentId);
        dest.writeString(mFilePath);
        dest.writeLong(mRecordedDate);
        dest.writeInt(mRecordedYearMonthDay);
        dest.writeValue(mHasSpfParsed);
        dest.writeValue(mIsSoundPhoto);
        dest.writeValue(mHasExifParsed);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mOrientation);
    }

    public static final Parcelable.Creator<LocalPhoto> CREATOR = new Parcelable.Creator<LocalPhoto>() {
        @Override
        public LocalPhoto createFromParcel(Parcel source) {
            return new LocalPhoto(source);
        }

        @Override
        public LocalPhoto[] newArray(int size) {
            return new LocalPhoto[size];
        }
    };

    private LocalPhoto(Parcel source) {
        mContentId = source.readLong();
        mFilePath = source.readString();
        mRecordedDate = source.readLong();
        mRecordedYearMonthDay = source.readInt();
        // A null class loader is enough for a boxed Boolean, and the cast unboxes it into the
        // primitive field.
        mHasSpfParsed = (Boolean) source.readValue(null);
        mIsSoundPhoto = (Boolean) source.readValue(null);
        mHasExifParsed = (Boolean) source.readValue(null);
        mWidth = source.readInt();
        mHeight = source.readInt();
        mOrientation = source.readInt();
    }

    public boolean hasSpfParsed() {
        return mHasSpfParsed;
    }

    /**
     * Sets mIsSoundPhoto to whether the file's MIME type is JPEG and JpegUtil.isSpfFile accepts
     * the file; other types or any exception leave it false.
     */
    public void loadSpf() {
        if (!mHasSpfParsed) {
            mIsSoundPhoto = false;
            try {
                String mimeType = ContentTypes.getMimeType(mFilePath);
                if (MimeTypeUtil.isJpegImage(mimeType)) {
                    mIsSoundPhoto = JpegUtil.isSpfFile(new File(mFilePath));
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
            // Marked parsed even after an exception, so a failing file is not retried on later
            // calls.
            mHasSpfParsed = true;
        }
    }

    /**
     * Reads width, height and orientation from EXIF tags, leaving any absent or empty tag at its
     * current value.
     */
    public void loadExif() {
        if (!mHasExifParsed) {
            try {
                ExifInterface exif = new ExifInterface(mFilePath);

                String exifWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                if (!TextUtils.isEmpty(exifWidth)) {
                    mWidth = Integer.parseInt(exifWidth);
                }
                String exifHeight = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                if (!TextUtils.isEmpty(exifHeight)) {
                    mHeight = Integer.parseInt(exifHeight);
                }
                String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (!TextUtils.isEmpty(exifOrientation)) {
                    mOrientation = Integer.parseInt(exifOrientation);
                }

                // An orientation OrientationUtil rejects, including the 0 left when the tag is
                // missing, becomes 1. An exception while reading or parsing skips the remaining
                // steps, so later fields keep their earlier values.
                if (!OrientationUtil.isValidOrientation(mOrientation)) {
                    mOrientation = 1;
                }

            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
            // As with SPF, the flag is set even on failure, so the file is read at most once.
            mHasExifParsed = true;
        }
    }

}
