/*
 * Collects the metadata values (capture date-time, orientation, GPS position, maker, model) that
 * are written on top of an EXIF template, with each field left at its initial null or -1 when
 * nothing valid was supplied. Values come from a ContentDto, from MediaStore column strings, or
 * from the typed setters. The MediaStore setters convert their input and hand it to the EXIF
 * setters, which check it, log what they reject and keep the previous value. GPS values are held
 * in a GpsInfo, which normalizes the coordinates. The class is Serializable, so it can be passed
 * along as one object.
 */
package com.draratro.pmo.pmoa.util.jpeg;

import android.text.format.DateFormat;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ExifMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "ExifMeta";

    /**
     * The "yyyy:MM:dd kk:mm:ss" pattern gives 4+1+2+1+2+1+2+1+2+1+2 = 19 characters;
     * setExifDateTimeOriginal(String) rejects any other length.
     */
    private static final int DATETIME_LENGTH = 19;

    // Exifテンプレートに対して追加書き込みするメタ（未設定時は初期値）
    private String mExifDateTimeOriginal = null; // 撮影日時
    /**
     * -1 means unset; the setters only ever store EXIF codes 1 to 8.
     */
    private int mExifOrientation = -1; // 向き
    private GpsInfo mExifGpsInfo = null; // GPS情報
    private String mExifMaker = null; // メーカー
    private String mExifModel = null; // モデル

    public ExifMeta() {
    }

    public ExifMeta(ContentDto contentDto) {
        // A null dto only logs, so every field keeps its default; otherwise each value is copied
        // only when present, and GPS needs both latitude and longitude.
        if (contentDto == null) {
            PmoLog.e(TAG, "invalid content: null");
        } else {
            if (contentDto.mRecordedDate != null) {
                setExifDateTimeOriginal(contentDto.mRecordedDate);
            }
            if (contentDto.mThumbnailOrientation != null) {
                setExifOrientation(contentDto.mThumbnailOrientation);
            }
            if (contentDto.mGpsLatitude != null && contentDto.mGpsLongitude != null) {
                try {
                    mExifGpsInfo = new GpsInfo(contentDto.mGpsLatitude, contentDto.mGpsLongitude,
                            contentDto.mGpsAltitude, contentDto.mGpsMapdatum);
                } catch (Exception e) { /* NOP */ }
            }
            mExifMaker = contentDto.mMaker;
            mExifModel = contentDto.mModel;
        }
    }

    /**
     * MediaStoreのDATE_TAKEN、ORIENTATION、LATITUDE、LONGITUDEから設定
     */
    public ExifMeta(String mediastoreDateTaken,
            String mediastoreOrientation,
            String mediastoreLatitude,
            String mediastoreLongitude) {
        // Each setter ignores a null or empty string, so any column that is missing simply stays
        // unset.
        setMediaStoreDateTaken(mediastoreDateTaken);
        setMediaStoreOrientation(mediastoreOrientation);
        setMediaStoreGps(mediastoreLatitude, mediastoreLongitude);
    }

    public void setMediaStoreDateTaken(String mediaStoreDateTaken) {
        if (mediaStoreDateTaken != null && !mediaStoreDateTaken.isEmpty()) {
            // A non-numeric string throws NumberFormatException to the caller; the number is read
            // as milliseconds since the epoch.
            long dateTaken = Long.valueOf(mediaStoreDateTaken);
            setMediaStoreDateTaken(dateTaken);
        }
    }

    public void setMediaStoreDateTaken(long mediaStoreDateTaken) {
        Date date = new Date(mediaStoreDateTaken);
        setExifDateTimeOriginal(date);
    }

    public void setExifDateTimeOriginal(Date date) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar
                .getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        CharSequence csDateTime = DateFormat.format("yyyy:MM:dd kk:mm:ss", calendar);
        String dateTime = csDateTime.toString();
        setExifDateTimeOriginal(dateTime);
    }

    public void setExifDateTimeOriginal(String exifDateTimeOriginal) {
        // Only the length is checked, not the digits or the separators.
        if (exifDateTimeOriginal == null || exifDateTimeOriginal.length() != DATETIME_LENGTH) {
            PmoLog.e(TAG, "invalid exifDateTimeOriginal:" + exifDateTimeOriginal);
        } else {
            mExifDateTimeOriginal = exifDateTimeOriginal;
        }
    }

    public String getExifDateTimeOriginal() {
        return mExifDateTimeOriginal;
    }

    public void setMediaStoreOrientation(String mediaStoreOrientation) {
        if (mediaStoreOrientation != null && !mediaStoreOrientation.isEmpty()) {
            int orientation = Integer.valueOf(mediaStoreOrientation);
            setMediaStoreOrientation(orientation);
        }
    }

    public void setMediaStoreOrientation(int mediaStoreOrientation) {
        // Maps MediaStore rotation degrees to EXIF codes, e.g. 90 becomes 6; an unlisted value
        // such as 45 is logged and the old value stays.
        switch (mediaStoreOrientation) {
            case 0:
                mExifOrientation = 1; // 回転なし
                break;
            case 90:
                mExifOrientation = 6; // 右に90度回転
                break;
            case 180:
                mExifOrientation = 3;
                break;
            case 270:
                mExifOrientation = 8;
                break;
            default:
                PmoLog.e(TAG, "invalid orientation:" + mediaStoreOrientation);
                break;
        }
    }

    public void setExifOrientation(int exifOrientation) {
        // Codes outside 1 to 8 are logged and leave the field unchanged.
        switch (exifOrientation) {
            case 1: // 回転なし
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                mExifOrientation = exifOrientation;
                break;
            default:
                PmoLog.e(TAG, "invalid exifOrientation:" + exifOrientation);
                break;
        }
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    public void setMediaStoreGps(String mediaStoreLatitude, String mediaStoreLongitude) {
        if (mediaStoreLatitude != null && !mediaStoreLatitude.isEmpty()
                && mediaStoreLongitude != null && !mediaStoreLongitude.isEmpty()) {
            // Double.valueOf throws NumberFormatException on bad text; the new GpsInfo has null
            // altitude and map datum.
            double exifLatideDegreesNorth = Double.valueOf(mediaStoreLatitude);
            double exifLongitudeDegreesEast = Double.valueOf(mediaStoreLongitude);
            setExifGpsInfo(exifLatideDegreesNorth, exifLongitudeDegreesEast);
        }
    }

    public void setExifGpsInfo(double exifLatideDegreesNorth, double exifLongitudeDegreesEast) {
        mExifGpsInfo = new GpsInfo(exifLatideDegreesNorth, exifLongitudeDegreesEast);
    }

    public GpsInfo getGpsInfo() {
        return mExifGpsInfo;
    }

    public String getMaker() {
        return mExifMaker;
    }

    public String getModel() {
        return mExifModel;
    }

}
