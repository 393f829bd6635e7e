/*
 * Describes one media file so it can travel in intents either serialized or parceled: its path,
 * content type, sound-photo flag, creation time in milliseconds and MIME type. Instances come only
 * from three factories. createFromItemId stores values as given. createFromFilePath fills a
 * missing date with the current time and checks JPEG files for the sound-photo flag. createFromUri
 * resolves a content or file URI into these values and returns null when the path or MIME type
 * can't be found.
 */
package com.draratro.pmo.pmoa.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

/**
 * 共通フレームワークのインテントに渡すフォトアイテムの情報を格納します。
 */
public class CommonItemDto implements Serializable, Parcelable {

    // ---------------------------------------------------------------------------------------------
    // private static variables
    // ---------------------------------------------------------------------------------------------

    private static final String TAG = "CommonItemDto";

    private static final long serialVersionUID = 692754216980140667L;

    // ---------------------------------------------------------------------------------------------
    // public variables
    // ---------------------------------------------------------------------------------------------

    /** フォトのファイルパス */
    public String mPath;

    /** コンテンツタイプ */
    public int mContentType;

    /** サウンドフォトの場合は true */
    public boolean mIsSoundPhoto;

    /** Photo 撮影日 */
    public long mDateCreated;

    /** MIME Type */
    public String mMimeType;

    /**
     * 外部からは createFromItemId() か createFromFilePath() を呼んで下さい。
     */
    private CommonItemDto(String path, int contentType, boolean isSoundPhoto) {
        // Leaves the date at 0 and the MIME type null; only createFromItemId uses this
        // constructor.
        this(path, contentType, isSoundPhoto, 0, null);
    }

    private CommonItemDto(String path, int contentType, boolean isSoundPhoto, long dateCreated, String mimeType) {
        mPath = path;
        mContentType = contentType;
        mDateCreated = dateCreated;
        mIsSoundPhoto = isSoundPhoto;
        mMimeType = mimeType;
    }

    /**
     * Parcelableとして渡す場合に必要です
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelに自身のフィールドの内容を書き込みます
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write data to dest
        dest.writeString(mPath);
        // The write order must match the Parcel constructor: path, type, date, sound flag, MIME
        // type.
        dest.writeInt(mContentType);
        dest.writeLong(mDateCreated);
        // The flag travels as a one-element boolean array, which the reader must match.
        dest.writeBooleanArray(new boolean[]{ mIsSoundPhoto });
        dest.writeString(mMimeType);
    }

    // This is a private constructor, therefore this object cannot be constructed otherwise -
    // it can only be created through the CREATOR.createFromParcel
    private CommonItemDto(Parcel src) {
        mPath = src.readString();
        mContentType = src.readInt();
        mDateCreated = src.readLong();
        // readBooleanArray fills a pre-sized array, so its length has to equal the written length
        // of 1.
        boolean[] tmp = new boolean[1];
        src.readBooleanArray(tmp);
        if (tmp != null && tmp.length > 0) {
            mIsSoundPhoto = tmp[0];
        }
        mMimeType = src.readString();
    }

    /**
     * CREATOR オブジェクトは Parcelable の必須プロパティです
     */
    public static final Parcelable.Creator<CommonItemDto> CREATOR
                    = new Parcelable.Creator<CommonItemDto>() {

        @Override
        public CommonItemDto createFromParcel(Parcel source) {
            return new CommonItemDto(source);
        }

        @Override
        public CommonItemDto[] newArray(int size) {
            return new CommonItemDto[size];
        }
    };

    /**
     * ItemId からアイテムを生成します。
     */
    public static CommonItemDto createFromItemId(String path, int contentType, boolean isSoundPhoto) {
        // Unlike the other factories, this one leaves the date at 0 and mMimeType null.
        return new CommonItemDto(path, contentType, isSoundPhoto);
    }

    /**
     * ファイルパスからアイテムを生成します。
     *
     * @param path         ファイルパス
     * @param contentType  フォトタイプ
     * @param isSoundPhoto サウンドフォト判定用
     * @param dateCreated  撮影日時
     */
    public static CommonItemDto createFromFilePath(String path, int contentType, Boolean isSoundPhoto,
                    Long dateCreated) {

        // A missing or zero date is logged and replaced by the current time in milliseconds.
        if (dateCreated == null || dateCreated == 0) {
            PmoLog.e(TAG, "dateCreated == null || dateCreated == 0");
            Calendar calendar = Calendar.getInstance();
            dateCreated = calendar.getTimeInMillis();
        }

        String mimeType = ContentTypes.getMimeType(path);

        // A flag passed in by the caller wins. Only when it is null and the file is a JPEG is the
        // file itself inspected, and a read failure is logged and leaves the flag false.
        if (isSoundPhoto == null && MimeTypeUtil.isJpegImage(mimeType)) {
            try {
                File file = new File(path);
                isSoundPhoto = JpegUtil.isSpfFile(file);
            } catch (Exception exp) {
                PmoLog.e(TAG, exp);
            }
        }

        return new CommonItemDto(path, contentType, isSoundPhoto != null ? isSoundPhoto : false,
                        dateCreated, mimeType);
    }

    /**
     * 内部ストレージ、外部ストレージ双方のUriからコンテンツ情報を取得します
     */
    public static CommonItemDto createFromUri(Context context, Uri uri) {

        String path = null;
        long createdDate = 0;
        String mimeType = null;

        if (uri.toString().startsWith("content://")) {
            ContentResolver resolver = context.getContentResolver();
            String[] queryColumns = new String[]{
                            "_data",
                            "date_added",
                            "mime_type"
            };
            // A null cursor makes moveToFirst throw, the catch below logs that, and path stays
            // null, so the method returns null.
            Cursor cursor = resolver.query(uri, queryColumns, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                    // date_added is in seconds and is scaled to milliseconds; for example,
                    // 1500000000 becomes 1500000000000.
                    createdDate = cursor.getLong(1) * 1000L;
                    mimeType = cursor.getString(2);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, "[CommonItemDto#createFromUri] URI: " + uri + " Exception: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // A path and a MIME type are both required; without either, no item is made.
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(mimeType)) {
                return null;
            }

            // サポートするファイルの種類からパスを確認
            if (!ContentTypes.isSupportedFileType(path)) {
                return null;
            }

            // 撮影日時が取得できた場合は作成日時として使用する
            queryColumns = mimeType.startsWith("image/")
                            ? new String[]{ "datetaken" }
                            : new String[]{ "datetaken" };
            // This second query tries datetaken, which is already in milliseconds.
            cursor = resolver.query(uri, queryColumns, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    long tmpDateAdded = cursor.getLong(0);
                    // The taken date overrides date_added only when it is positive; a failed query
                    // keeps date_added.
                    if (tmpDateAdded > 0) {
                        createdDate = tmpDateAdded;
                    }
                }
            } catch (Exception e) {
                PmoLog.e(TAG, "[CommonItemDto#createFromUri] URI: " + uri + " Exception: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // For non-content URIs, the MIME type is derived from the path alone.
            path = uri.getPath();
            mimeType = ContentTypes.getMimeType(path);
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(mimeType)) {
                return null;
            }
        }

        // When neither query produced a date, the current time is used instead.
        if (createdDate == 0) {
            Calendar calendar = Calendar.getInstance();
            createdDate = calendar.getTimeInMillis();
        }

        boolean isSoundPhoto = false;
        // For a JPEG, the sound-photo flag is always read from the file here, since no caller
        // value exists; a read failure leaves it false.
        if (MimeTypeUtil.isJpegImage(mimeType)) {
            try {
                File file = new File(path);
                isSoundPhoto = JpegUtil.isSpfFile(file);
            } catch (Exception exp) {
                PmoLog.e(TAG, exp);
            }
        }

        // The content type is derived from the MIME type rather than passed in.
        return new CommonItemDto(path, MimeTypeUtil.getContentType(mimeType), isSoundPhoto, createdDate,
                        mimeType);
    }
}
