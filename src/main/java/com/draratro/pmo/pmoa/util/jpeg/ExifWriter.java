/*
 * Builds a JPEG whose EXIF block combines a source image's existing tags with values the caller
 * supplies, and can also dump a JPEG's tags to the log. Each of the three public converters first
 * reads the source metadata with Commons Imaging. It then drops any supplied date or GPS value
 * that the source already holds, and fills a single TiffOutputSet in a fixed order: copyMetadata,
 * addTiffTags, addExifTags and, when needed, addGpsTags. ExifRewriter then writes that set around
 * JPEG image data into the destination file. The helpers share no state; all data travels through
 * the TiffOutputSet argument, and the add helpers rely on copyMetadata having run first so they
 * can tell which tags are missing.
 */
package com.draratro.pmo.pmoa.util.jpeg;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.spf.SpfMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.DcfTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class ExifWriter {
    /**
     * Log tag for every PmoLog call in this class.
     */
    private static final String TAG = "ExifWriter";

    /**
     * Root-directory tags that copyMetadata copies from the source. A source tag that is not in
     * this list, in MIGRATE_EXIF_TAGS or in the library's GPS tag list is not carried into the
     * output. Orientation, resolution, make and model may later be overridden by addTiffTags.
     */
    private static final TagInfo[] MIGRATE_TIFF_TAGS = {
            TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION,
            TiffTagConstants.TIFF_TAG_MAKE,
            TiffTagConstants.TIFF_TAG_MODEL,
            TiffTagConstants.TIFF_TAG_ORIENTATION,
            TiffTagConstants.TIFF_TAG_XRESOLUTION,
            TiffTagConstants.TIFF_TAG_YRESOLUTION,
            TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT,
            TiffTagConstants.TIFF_TAG_ARTIST,
            TiffTagConstants.TIFF_TAG_COPYRIGHT,
    };

    /**
     * Exif sub-directory tags that copyMetadata copies. Version, components configuration,
     * Flashpix version and color space are listed so that a source value wins, since addExifTags
     * only supplies defaults for them when they are absent. The date/time and sub-second tags are
     * copied but are replaced together when a new DateTimeOriginal is supplied.
     */
    private static final TagInfo[] MIGRATE_EXIF_TAGS = {
            ExifTagConstants.EXIF_TAG_EXPOSURE_TIME,
            ExifTagConstants.EXIF_TAG_FNUMBER,
            ExifTagConstants.EXIF_TAG_EXPOSURE_PROGRAM,
            ExifTagConstants.EXIF_TAG_ISO,
            ExifTagConstants.EXIF_TAG_EXIF_VERSION,
            ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
            ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED,
            ExifTagConstants.EXIF_TAG_COMPONENTS_CONFIGURATION,
            ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE,
            ExifTagConstants.EXIF_TAG_APERTURE_VALUE,
            ExifTagConstants.EXIF_TAG_BRIGHTNESS_VALUE,
            ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION,
            ExifTagConstants.EXIF_TAG_METERING_MODE,
            ExifTagConstants.EXIF_TAG_LIGHT_SOURCE,
            ExifTagConstants.EXIF_TAG_FLASH,
            ExifTagConstants.EXIF_TAG_FOCAL_LENGTH,
            ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL,
            ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED,
            ExifTagConstants.EXIF_TAG_FLASHPIX_VERSION,
            DcfTagConstants.EXIF_TAG_COLOR_SPACE,
            ExifTagConstants.EXIF_TAG_FILE_SOURCE,
            ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED,
            ExifTagConstants.EXIF_TAG_EXPOSURE_MODE,
            ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1,
            ExifTagConstants.EXIF_TAG_DIGITAL_ZOOM_RATIO,
            ExifTagConstants.EXIF_TAG_FOCAL_LENGTH_IN_35MM_FORMAT,
            ExifTagConstants.EXIF_TAG_SCENE_CAPTURE_TYPE,
            ExifTagConstants.EXIF_TAG_CONTRAST_1,
            ExifTagConstants.EXIF_TAG_SATURATION_1,
            ExifTagConstants.EXIF_TAG_SHARPNESS_1,
            ExifTagConstants.EXIF_TAG_SUBJECT_DISTANCE_RANGE,
            ExifTagConstants.EXIF_TAG_LENS_SPECIFICATION,
            ExifTagConstants.EXIF_TAG_LENS_MAKE,
            ExifTagConstants.EXIF_TAG_LENS_MODEL,
            ExifTagConstants.EXIF_TAG_GAMMA,
    };

    /*
     * @param srcImageFile 変換元JPEGファイル
     * @param dstExifFile 変換後JPEGファイル
     * @param jpegImageFile 画像データとして使うJPEGファイル
     * @param jpegImageWidth JPEGイメージ横幅
     * @param jpegImageHeight JPEGイメージ縦幅
     * @param additionalMeta 追加するEXIFメタ情報
     */
    public static void convertImageFileToExifFile(File srcImageFile, File dstExifFile, File jpegImageFile, int jpegImageWidth, int jpegImageHeight, ExifMeta additionalMeta) throws ImageWriteException, ImageReadException, IOException {
        // Tags, byte order and GPS come from srcImageFile, while the image data written out comes
        // from jpegImageFile, so the two may be different files. The width and height are written
        // as given and describe jpegImageFile's image. Big-endian is the fallback when the source
        // has no readable EXIF.
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        JpegImageMetadata srcMetadata = null;
        TiffImageMetadata.GPSInfo srcGpsInfo = null;
        // A failure while reading the source is logged and swallowed. The method then continues
        // with whatever was set before the failure, so if the read itself failed, srcMetadata
        // stays null and the output carries only the synthesized tags instead of the call failing.
        try {
            ImageMetadata metadata =  Imaging.getMetadata(srcImageFile);
            if (metadata != null) {
                if (metadata instanceof JpegImageMetadata) {
                    srcMetadata = (JpegImageMetadata)metadata;
                    if (srcMetadata != null) {
                        TiffImageMetadata srcExifMeta = srcMetadata.getExif();
                        if (srcExifMeta != null) {
                            TiffOutputSet outputSet = srcExifMeta.getOutputSet();
                            if (outputSet != null) {
                                // copyMetadata copies raw value bytes, so the output set must use
                                // the source's byte order for multi-byte values such as rationals
                                // to read back the same.
                                byteOrder = outputSet.byteOrder;
                            }
                            // getGPS gives null when the source has no GPS directory, and that
                            // null is what triggers the ExifInterface lookup below.
                            srcGpsInfo = srcExifMeta.getGPS();
                        }
                    }
                }
            }
        } catch (ImageReadException e) {
            PmoLog.e(TAG, "File:" + srcImageFile, e);
        } catch (ImageWriteException e) {
            PmoLog.e(TAG, "File:" + srcImageFile, e);
        } catch (IOException e) {
            PmoLog.e(TAG, "File:" + srcImageFile, e);
        } catch (Exception e) {
            PmoLog.e(TAG, "File:" + srcImageFile, e);
        }

        GpsInfo exifGpsInfo = null;
        // This lookup runs only when Commons Imaging parsed the source as JPEG but found no GPS
        // info. Unlike the read above, an IOException from the ExifInterface constructor is not
        // caught and reaches the caller.
        if ((srcMetadata != null) && (srcGpsInfo == null)) {
            // ExifInterfaceでGPS情報を再取得する
            ExifInterface exifIf = new ExifInterface(srcImageFile.getAbsolutePath());
            if (exifIf != null) {
                float[] latLong = new float[2];
                // getLatLong fills the array with latitude then longitude in decimal degrees and
                // returns false when it cannot, which leaves exifGpsInfo null.
                if (exifIf.getLatLong(latLong)) {
                    exifGpsInfo = new GpsInfo(latLong[0], latLong[1]);
                }
            }
        }

        // -1 lies outside the 1..8 range that addTiffTags accepts, so without additionalMeta the
        // copied orientation is left alone.
        int addOrientation = -1;
        String addDateTimeOriginal = null;
        GpsInfo addGpsInfo = null;
        String addMaker = null;
        String addModel = null;
        if (additionalMeta != null) {
            addOrientation = additionalMeta.getExifOrientation();
            addMaker = additionalMeta.getMaker();
            addModel = additionalMeta.getModel();

            addDateTimeOriginal = additionalMeta.getExifDateTimeOriginal();
            // When the source already holds the same DateTimeOriginal (compared
            // case-insensitively), the supplied value is dropped. addExifTags then keeps the
            // copied original and digitized times together with their sub-second tags instead of
            // replacing them.
            if ((srcMetadata != null) && (addDateTimeOriginal != null)) {
                TiffField field = srcMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field != null) {
                    String dateTimeOriginal = field.getStringValue();
                    if (dateTimeOriginal.equalsIgnoreCase(addDateTimeOriginal)) {
                        addDateTimeOriginal = null;
                    }
                }
            }

            addGpsInfo = additionalMeta.getGpsInfo();
            // If the supplied position matches the source's degrees north/east, addGpsInfo becomes
            // null, and copyMetadata then copies the source GPS directory unchanged. A differing
            // position stays set, so the source GPS tags are skipped and replaced.
            if ((srcGpsInfo != null) && (addGpsInfo != null)) {
                if (addGpsInfo.equalsIgnoreMilliseconds(srcGpsInfo.getLatitudeAsDegreesNorth(), srcGpsInfo.getLongitudeAsDegreesEast())) {
                    addGpsInfo = null;
                }
            } else if (addGpsInfo == null) {
                if (exifGpsInfo != null) {
                    addGpsInfo = exifGpsInfo;
                }
            }
        }

        OutputStream output = null;
        try {
            // The set starts empty, so nothing from the source survives except what copyMetadata
            // moves across.
            TiffOutputSet dstMetadata = new TiffOutputSet(byteOrder);

            // The step order matters: the add helpers test for fields copied here and then keep or
            // override them. ignoreGpsTags is true whenever new GPS tags will be written, so
            // source and new GPS fields never mix in one directory.
            if (srcMetadata != null) {
                // 1. 元のJPEGよりEXIFタグ情報をコピーする
                copyMetadata(srcMetadata, dstMetadata, (addGpsInfo != null));
            }

            // 2. Tiff情報の不足値を追加する
            addTiffTags(dstMetadata, addOrientation, addMaker, addModel);

            // 3. Exif情報の不足値を追加する
            addExifTags(dstMetadata, jpegImageWidth, jpegImageHeight, addDateTimeOriginal);

            // 4. Gps情報の不足値を追加する
            if (addGpsInfo != null) {
                // addGpsTags writes nothing if either coordinate of addGpsInfo is null.
                addGpsTags(dstMetadata, addGpsInfo);
            }

            // The destination is opened only after the output set is fully built, so a failure
            // while building leaves dstExifFile untouched.
            output = new FileOutputStream(dstExifFile);
            output = new BufferedOutputStream(output);
            // 5. EXIF情報付きのJPEGとして再作成する
            new ExifRewriter().updateExifMetadataLossy(jpegImageFile, output, dstMetadata);
            // The lossy rewrite replaces the image's EXIF segment wholesale with dstMetadata
            // rather than patching it, so anything not placed in dstMetadata is gone. Closing here
            // flushes the buffer and lets a close failure reach the caller, and nulling output
            // stops the finally block from closing it a second time.
            output.close();
            output = null;

        } finally {
            // Only non-null when something above threw. The close error is logged and not
            // rethrown, so it does not hide the original exception.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, "File:" + srcImageFile, e);
                }
            }
        }
    }

    /*
     * @param srcJfifData 変換元JFIFデータ
     * @param dstExifFile 変換後JPEGファイル
     * @param jpegImageWidth JPEGイメージ横幅
     * @param jpegImageHeight JPEGイメージ縦幅
     * @param additionalMeta 追加するEXIFメタ情報
     */
    public static void convertJfifDataToExifFile(byte[] srcJfifData, File dstExifFile, int jpegImageWidth, int jpegImageHeight, ExifMeta additionalMeta) throws ImageWriteException, ImageReadException, IOException {
        // Runs the same pipeline, but the in-memory srcJfifData supplies both the source metadata
        // and the image data. Read errors are logged under the destination file's name. There is
        // no ExifInterface GPS lookup here, so addGpsInfo is either the supplied value or null.
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        JpegImageMetadata srcMetadata = null;
        TiffImageMetadata.GPSInfo srcGpsInfo = null;

        try {
            // Imaging parses the byte array directly. A result that is not JPEG metadata leaves
            // srcMetadata null, and the output then gets only the synthesized tags.
            ImageMetadata metadata =  Imaging.getMetadata(srcJfifData);
            if (metadata != null) {
                if (metadata instanceof JpegImageMetadata) {
                    srcMetadata = (JpegImageMetadata)metadata;
                    if (srcMetadata != null) {
                        TiffImageMetadata srcExifMeta = srcMetadata.getExif();
                        if (srcExifMeta != null) {
                            TiffOutputSet outputSet = srcExifMeta.getOutputSet();
                            if (outputSet != null) {
                                // Same byte-order carry-over as in the file converter, which keeps
                                // the copied raw bytes readable.
                                byteOrder = outputSet.byteOrder;
                            }
                            srcGpsInfo = srcExifMeta.getGPS();
                        }
                    }
                }
            }
        } catch (ImageReadException e) {
            PmoLog.e(TAG, "File:" + dstExifFile, e);
        } catch (ImageWriteException e) {
            PmoLog.e(TAG, "File:" + dstExifFile, e);
        } catch (IOException e) {
            PmoLog.e(TAG, "File:" + dstExifFile, e);
        } catch (Exception e) {
            PmoLog.e(TAG, "File:" + dstExifFile, e);
        }

        int addOrientation = -1;
        String addDateTimeOriginal = null;
        GpsInfo addGpsInfo = null;
        String addMaker = null;
        String addModel = null;
        if (additionalMeta != null) {
            addOrientation = additionalMeta.getExifOrientation();
            addMaker = additionalMeta.getMaker();
            addModel = additionalMeta.getModel();

            addDateTimeOriginal = additionalMeta.getExifDateTimeOriginal();
            // An equal source DateTimeOriginal suppresses the rewrite, so its sub-second tags
            // survive.
            if ((srcMetadata != null) && (addDateTimeOriginal != null)) {
                TiffField field = srcMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field != null) {
                    String dateTimeOriginal = field.getStringValue();
                    if (dateTimeOriginal.equalsIgnoreCase(addDateTimeOriginal)) {
                        addDateTimeOriginal = null;
                    }
                }
            }

            addGpsInfo = additionalMeta.getGpsInfo();
            // With no else branch, a supplied position that the source lacks is written as given.
            // A missing supplied position means the source GPS tags, if any, are copied.
            if ((srcGpsInfo != null) && (addGpsInfo != null)) {
                if (addGpsInfo.equalsIgnoreMilliseconds(srcGpsInfo.getLatitudeAsDegreesNorth(), srcGpsInfo.getLongitudeAsDegreesEast())) {
                    addGpsInfo = null;
                }
            }
        }

        OutputStream output = null;
        try {
            TiffOutputSet dstMetadata = new TiffOutputSet(byteOrder);

            // Skipped when the bytes yielded no JPEG metadata; the later steps still build a
            // complete minimal EXIF block.
            if (srcMetadata != null) {
                // 1. 元のJFIFよりEXIFタグ情報をコピーする
                copyMetadata(srcMetadata, dstMetadata, (addGpsInfo != null));
            }

            // 2. Tiff情報の不足値を追加する
            addTiffTags(dstMetadata, addOrientation, addMaker, addModel);

            // 3. Exif情報の不足値を追加する
            addExifTags(dstMetadata, jpegImageWidth, jpegImageHeight, addDateTimeOriginal);

            // 4. Gps情報の不足値を追加する
            if (addGpsInfo != null) {
                addGpsTags(dstMetadata, addGpsInfo);
            }

            // Opened only after the set is built, so an earlier failure leaves the destination
            // untouched.
            output = new FileOutputStream(dstExifFile);
            output = new BufferedOutputStream(output);
            // 5. EXIF情報付きのJPEGとして再作成する
            new ExifRewriter().updateExifMetadataLossy(srcJfifData, output, dstMetadata);
            // The byte array passed above is the image data written out. Closing here surfaces
            // flush errors, and nulling output keeps the finally block from closing again.
            output.close();
            output = null;

        } finally {
            // Non-null only after an exception; the close failure is logged so the original
            // exception still propagates.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, "File:" + dstExifFile, e);
                }
            }
        }
    }

    /*
     * @param srcJfifFile 変換元JFIFファイル
     * @param dstExifFile 変換後JPEGファイル
     * @param jpegImageWidth JPEGイメージ横幅
     * @param jpegImageHeight JPEGイメージ縦幅
     * @param additionalMeta 追加するEXIFメタ情報
     */
    public static void convertJfifFileToExifFile(File srcJfifFile, File dstExifFile, int jpegImageWidth, int jpegImageHeight, ExifMeta additionalMeta) throws ImageWriteException, ImageReadException, IOException {
        // Same pipeline as convertImageFileToExifFile, except that one file supplies both the
        // source metadata and the image data. The written image is therefore always the one whose
        // tags were copied.
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        JpegImageMetadata srcMetadata = null;
        TiffImageMetadata.GPSInfo srcGpsInfo = null;
        try {
            // A read failure below is logged and swallowed, leaving big-endian order and no copied
            // tags.
            ImageMetadata metadata =  Imaging.getMetadata(srcJfifFile);
            if (metadata != null) {
                if (metadata instanceof JpegImageMetadata) {
                    srcMetadata = (JpegImageMetadata)metadata;
                    if (srcMetadata != null) {
                        TiffImageMetadata srcExifMeta = srcMetadata.getExif();
                        if (srcExifMeta != null) {
                            TiffOutputSet outputSet = srcExifMeta.getOutputSet();
                            if (outputSet != null) {
                                // Keeps the source endianness so that the raw bytes copied by
                                // copyMetadata stay valid.
                                byteOrder = outputSet.byteOrder;
                            }
                            srcGpsInfo = srcExifMeta.getGPS();
                        }
                    }
                }
            }
        } catch (ImageReadException e) {
            PmoLog.e(TAG, "File:" + srcJfifFile, e);
        } catch (ImageWriteException e) {
            PmoLog.e(TAG, "File:" + srcJfifFile, e);
        } catch (IOException e) {
            PmoLog.e(TAG, "File:" + srcJfifFile, e);
        } catch (Exception e) {
            PmoLog.e(TAG, "File:" + srcJfifFile, e);
        }

        GpsInfo exifGpsInfo = null;
        // Second attempt at a position through Android's ExifInterface when Commons Imaging
        // returned no GPS info. IOException from its constructor propagates.
        if ((srcMetadata != null) && (srcGpsInfo == null)) {
            // ExifInterfaceでGPS情報を再取得する
            ExifInterface exifIf = new ExifInterface(srcJfifFile.getAbsolutePath());
            if (exifIf != null) {
                float[] latLong = new float[2];
                if (exifIf.getLatLong(latLong)) {
                    exifGpsInfo = new GpsInfo(latLong[0], latLong[1]);
                }
            }
        }

        int addOrientation = -1;
        String addDateTimeOriginal = null;
        GpsInfo addGpsInfo = null;
        String addMaker = null;
        String addModel = null;
        if (additionalMeta != null) {
            addOrientation = additionalMeta.getExifOrientation();
            addMaker = additionalMeta.getMaker();
            addModel = additionalMeta.getModel();

            addDateTimeOriginal = additionalMeta.getExifDateTimeOriginal();
            // A matching source value clears addDateTimeOriginal, so the copied timestamps and
            // sub-second tags are kept as they are.
            if ((srcMetadata != null) && (addDateTimeOriginal != null)) {
                TiffField field = srcMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field != null) {
                    String dateTimeOriginal = field.getStringValue();
                    if (dateTimeOriginal.equalsIgnoreCase(addDateTimeOriginal)) {
                        addDateTimeOriginal = null;
                    }
                }
            }

            addGpsInfo = additionalMeta.getGpsInfo();
            // Equal positions leave the source GPS directory to be copied as is; a differing one
            // replaces it completely.
            if ((srcGpsInfo != null) && (addGpsInfo != null)) {
                if (addGpsInfo.equalsIgnoreMilliseconds(srcGpsInfo.getLatitudeAsDegreesNorth(), srcGpsInfo.getLongitudeAsDegreesEast())) {
                    addGpsInfo = null;
                }
            } else if (addGpsInfo == null) {
                if (exifGpsInfo != null) {
                    addGpsInfo = exifGpsInfo;
                }
            }
        }

        OutputStream output = null;
        try {
            // Fresh output set in the source byte order; the steps below fill it in order.
            TiffOutputSet dstMetadata = new TiffOutputSet(byteOrder);

            if (srcMetadata != null) {
                // 1. 元のJFIFよりEXIFタグ情報をコピーする
                copyMetadata(srcMetadata, dstMetadata, (addGpsInfo != null));
            }

            // 2. Tiff情報の不足値を追加する
            addTiffTags(dstMetadata, addOrientation, addMaker, addModel);

            // 3.Exif情報の不足値を追加する
            addExifTags(dstMetadata, jpegImageWidth, jpegImageHeight, addDateTimeOriginal);

            // 4. Gps情報の不足値を追加する
            if (addGpsInfo != null) {
                addGpsTags(dstMetadata, addGpsInfo);
            }

            // The file is created only now, after every tag is in place.
            output = new FileOutputStream(dstExifFile);
            output = new BufferedOutputStream(output);
            // 5. EXIF情報付きのJPEGとして再作成する
            new ExifRewriter().updateExifMetadataLossy(srcJfifFile, output, dstMetadata);
            // An explicit close reports flush failures to the caller, and the null stops a second
            // close in finally.
            output.close();
            output = null;

        } finally {
            // Reached with an open stream only on failure; the close error is logged rather than
            // thrown.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, "File:" + srcJfifFile, e);
                }
            }
        }
    }



    // JPEGファイルからExif情報をコピーする
    private static void copyMetadata(JpegImageMetadata srcMetadata, TiffOutputSet dstMetadata, boolean ignoreGpsTags) throws ImageWriteException {
        // 1. 元のJPEGよりEXIFタグ情報をコピーする
        // 1.1 0th Directory의 copy
        TiffOutputDirectory rootDirectory = dstMetadata.getOrCreateRootDirectory();
        // The root and Exif directories are created up front even if nothing is copied, because
        // the add helpers write into both anyway. The GPS directory is created only once a GPS tag
        // is found.
        TiffOutputDirectory exifDirectory = dstMetadata.getOrCreateExifDirectory();
        // Each listed tag is looked up across the source EXIF. The directory-type check keeps only
        // tags whose TagInfo is filed under the root directory, so a tag that belongs elsewhere is
        // not placed here.
        for (int i = 0; i < MIGRATE_TIFF_TAGS.length; i++) {
            TagInfo tagInfo = MIGRATE_TIFF_TAGS[i];
            TiffField srcField = srcMetadata.findEXIFValue(tagInfo);
            if (srcField != null) {
                int directoryType = tagInfo.directoryType.directoryType;
                if (directoryType == 0) {
                    int length = 0;
                    // A fixed tag length from TagInfo takes precedence over the source count. For
                    // a variable-length ASCII tag, the source count is used, so a 6-byte string
                    // gives length 6.
                    if (tagInfo.length > 0) {
                        length = tagInfo.length;
                    } else {
                        length = (int) srcField.getCount();
                    }
                    FieldType fieldType = null;
                    // The tag's first declared data type is preferred, and the source field's own
                    // type is used only when TagInfo declares none.
                    if ((tagInfo.dataTypes != null) && !tagInfo.dataTypes.isEmpty()) {
                        fieldType = tagInfo.dataTypes.get(0);
                    } else {
                        fieldType = srcField.getFieldType();
                    }
                    // The value bytes are copied unchanged rather than decoded and re-encoded,
                    // which is why the output set must share the source byte order.
                    TiffOutputField outputField = new TiffOutputField(tagInfo, fieldType, length, srcField.getByteArrayValue());
                    rootDirectory.add(outputField);
                }
            }
        }

        // 1.2 Exif Directory의 copy
        for (int i = 0; i < MIGRATE_EXIF_TAGS.length; i++) {
            TagInfo tagInfo = MIGRATE_EXIF_TAGS[i];
            TiffField srcField = srcMetadata.findEXIFValue(tagInfo);
            if (srcField != null) {
                int directoryType = tagInfo.directoryType.directoryType;
                // Keeps only tags whose TagInfo is filed under the Exif directory that this loop
                // writes into.
                if (directoryType == -2) {
                    int length = 0;
                    if (tagInfo.length > 0) {
                        length = tagInfo.length;
                    } else {
                        length = (int) srcField.getCount();
                    }
                    FieldType fieldType = null;
                    if ((tagInfo.dataTypes != null) && !tagInfo.dataTypes.isEmpty()) {
                        fieldType = tagInfo.dataTypes.get(0);
                    } else {
                        fieldType = srcField.getFieldType();
                    }
                    TiffOutputField outputField = new TiffOutputField(tagInfo, fieldType, length, srcField.getByteArrayValue());
                    exifDirectory.add(outputField);
                }
            }
        }

        // 1.3 Gps Directory의 copy
        // GPS情報を追加する場合、元のGPSタグはコピーしない。
        if (!ignoreGpsTags) {
            // Every tag in the library's GPS list is tried, so all recognised GPS fields of the
            // source are kept when no new position will be written.
            for (int i = 0; i < GpsTagConstants.ALL_GPS_TAGS.size(); i++) {
                TagInfo tagInfo = GpsTagConstants.ALL_GPS_TAGS.get(i);
                TiffField srcField = srcMetadata.findEXIFValue(tagInfo);
                if (srcField != null) {
                    int directoryType = tagInfo.directoryType.directoryType;
                    if (directoryType == -3) {
                        // getOrCreateGPSDirectory returns the same directory on later calls, so
                        // calling it inside the loop still yields a single GPS directory, and none
                        // if the source has no GPS tags.
                        TiffOutputDirectory gpsDirectory = dstMetadata.getOrCreateGPSDirectory();
                        FieldType fieldType = null;
                        if ((tagInfo.dataTypes != null) && !tagInfo.dataTypes.isEmpty()) {
                            fieldType = tagInfo.dataTypes.get(0);
                        } else {
                            fieldType = srcField.getFieldType();
                        }
                        int length = 0;
                        if (tagInfo.length > 0) {
                            length = tagInfo.length;
                        } else {
                            length = (int) srcField.getCount();
                        }
                        TiffOutputField outputField = new TiffOutputField(tagInfo, fieldType, length, srcField.getByteArrayValue());
                        gpsDirectory.add(outputField);
                    }
                }
            }
        }
    }

    // Tiff情報の不足値を追加する
    private static void addTiffTags(TiffOutputSet dstMetadata, int addOrientation, String addMaker, String addModel) throws ImageWriteException {
        // Runs after copyMetadata, so any field found here came from the source. Each block either
        // keeps that field or removes it and adds a new value; the removeField before each add
        // keeps one field per tag.
        TiffOutputDirectory rootDirectory = dstMetadata.getOrCreateRootDirectory();
        {
            // XRESOLUTION / YRESOLUTION / RESOLUTION_UNIT のいずれかが無い場合は72dpiを設定する
            if ((rootDirectory.findField(TiffTagConstants.TIFF_TAG_XRESOLUTION) == null) ||
                    (rootDirectory.findField(TiffTagConstants.TIFF_TAG_YRESOLUTION) == null) ||
                    (rootDirectory.findField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT) == null)) {
                // The three tags are replaced as a set so that they stay consistent. A source with
                // X and Y resolution of 300 but no unit ends up with 72/1, 72/1 and unit 2
                // (inches), not 300 with an assumed unit.
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_XRESOLUTION);
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_YRESOLUTION);
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, new RationalNumber(72, 1));
                rootDirectory.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, new RationalNumber(72, 1));
                rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) 2);
            }

            // YCBCR_POSITIONING
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_YCBCR_POSITIONING);
            // YCbCrPositioning is always written as 1 (centered). It is not in MIGRATE_TIFF_TAGS,
            // so no copied value is lost.
            int positioningType = 1;
            rootDirectory.add(TiffTagConstants.TIFF_TAG_YCBCR_POSITIONING, (short)positioningType);

            // DATE_TIME 現在日時を設定する
            Date currentDateTime = new Date();
            // DateTime always becomes the moment of conversion in the device's default time zone,
            // using the colon-separated date form that EXIF uses.
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
            calendar.setTime(currentDateTime);
            CharSequence csDateTime = DateFormat.format("yyyy:MM:dd kk:mm:ss", calendar);
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
            rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, csDateTime.toString());

            // TIFF_TAG_ORIENTATION
            if (1 <= addOrientation && addOrientation <= 8) {
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short)addOrientation);
            }

            // MAKE
            if (!TextUtils.isEmpty(addMaker)) {
                // A null or zero-length maker keeps the copied Make; otherwise the supplied value
                // replaces it.
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_MAKE);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MAKE, addMaker);
            }

            // MODEL
            if (!TextUtils.isEmpty(addModel)) {
                // Same rule for Model: it is replaced only by a non-empty supplied value.
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_MODEL);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, addModel);
            }
        }
    }

    // Exif情報の不足値を追加する
    private static void addExifTags(TiffOutputSet dstMetadata, int jpegImageWidth, int jpegImageHeight, String addDateTimeOriginal) throws ImageWriteException {
        // Version, components configuration, Flashpix version and color space are filled in only
        // when copyMetadata did not copy them. Image width and length are always replaced, because
        // the written image data may differ in size from the source.
        TiffOutputDirectory exifDirectory = dstMetadata.getOrCreateExifDirectory();
        {

            // EXIF_VERSION 初期追加
            if (exifDirectory.findField(ExifTagConstants.EXIF_TAG_EXIF_VERSION) == null) {
                // The version tags hold four ASCII digit bytes, so 0220 stands for Exif 2.20 and
                // 0100 below for Flashpix 1.0.
                exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_VERSION, new byte[]{'0', '2', '2', '0'});
            }

            // EXIF_COMPONENTS_CONFIGURATION 初期追加
            if (exifDirectory.findField(ExifTagConstants.EXIF_TAG_COMPONENTS_CONFIGURATION) == null) {
                // 1, 2, 3, 0 gives the Y, Cb, Cr component order with an unused fourth slot.
                exifDirectory.add(ExifTagConstants.EXIF_TAG_COMPONENTS_CONFIGURATION, new byte[]{1, 2, 3, 0});
            }

            // FLASHPIX_VERSION 初期追加
            if (exifDirectory.findField(ExifTagConstants.EXIF_TAG_FLASHPIX_VERSION) == null) {
                exifDirectory.add(ExifTagConstants.EXIF_TAG_FLASHPIX_VERSION, new byte[]{'0', '1', '0', '0'});
            }

            // COLOR_SPACE 初期追加
            if (exifDirectory.findField(DcfTagConstants.EXIF_TAG_COLOR_SPACE) == null) {
                // Color space 1 declares sRGB.
                int colorSpace = 1;
                exifDirectory.add(DcfTagConstants.EXIF_TAG_COLOR_SPACE, (short)colorSpace);
            }

            // EXIF_IMAGE_WIDTH 初期追加・WIDTH変更
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
            // The short cast wraps values above 32767, so a width of 40000 is stored as -25536.
            // The same applies to the height below.
            exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short)jpegImageWidth);

            // EXIF_IMAGE_LENGTH 初期追加・HEIGHT変更
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
            exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short)jpegImageHeight);

            // DateTimeOriginalを書き替える場合のみ処理
            if (addDateTimeOriginal != null) {
                // DATE_TIME_ORIGINAL
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                // The sub-second tags are removed because they belong to the replaced timestamp.
                // The digitized time is set to the same value, so the two stay equal.
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, addDateTimeOriginal);

                // DATE_TIME_DIGITIZED
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, addDateTimeOriginal);
            }
        }
    }

    // Gps情報の不足値を追加する
    private static void addGpsTags(TiffOutputSet dstMetadata, GpsInfo addGpsInfo) throws ImageWriteException {
        // Writes nothing unless both latitude and longitude are present. Altitude is optional and
        // is added only when it is non-null.
        if ((addGpsInfo.getLatitude() != null) && (addGpsInfo.getLongitude() != null)) {
            TiffOutputDirectory gpsDirectory = dstMetadata.getOrCreateGPSDirectory();
            {
                // GPS_VERSION_ID
                gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_VERSION_ID);
                // Version bytes 2, 3, 0, 0 declare GPS tag version 2.3.
                gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_VERSION_ID, (byte) 2, (byte) 3, (byte) 0, (byte) 0);

                // LATITUDE_REF
                gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
                gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, addGpsInfo.getLatitudeRef());

                // LATITUDE
                double[] latitudeDms = addGpsInfo.getLatitudeDms();
                gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
                // RationalNumber.valueOf approximates each double as a numerator/denominator pair,
                // so fractional seconds are kept as a ratio rather than truncated.
                gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE,
                        RationalNumber.valueOf(latitudeDms[0]),
                        RationalNumber.valueOf(latitudeDms[1]),
                        RationalNumber.valueOf(latitudeDms[2]));

                // LONGITUDE_REF
                gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
                gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, addGpsInfo.getLongitudeRef());

                // LONGITUDE
                double[] longitudeDms = addGpsInfo.getLongitudeDms();
                gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);
                gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE,
                        RationalNumber.valueOf(longitudeDms[0]),
                        RationalNumber.valueOf(longitudeDms[1]),
                        RationalNumber.valueOf(longitudeDms[2]));

                // ALTITUDE_REF / ALTITUDE
                Double altitude = addGpsInfo.getAltitude();
                if (altitude != null) {
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
                    // Ref 0 means at or above sea level and 1 means below. The altitude itself is
                    // stored as an absolute value, so -12.5 becomes ref 1 with altitude 12.5.
                    gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, (altitude.doubleValue() >= 0) ? ((byte) 0) : ((byte) 1));
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
                    gpsDirectory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, RationalNumber.valueOf(Math.abs(altitude.doubleValue())));
                }
            }
        }
    }

    /**
     * Logs at verbose level every TIFF, Exif and GPS tag known to the library that is present in
     * the file. A file whose metadata is not JPEG logs nothing, and read errors propagate instead
     * of being swallowed as in the converters.
     */
    public static void printMetadata(File file) throws ImageReadException, IOException {
        {
            ImageMetadata metadata = Imaging.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;

                PmoLog.v(TAG, "file: " + file.getPath());
                // The file is read a second time for SpfMetadata. Only its isSpf flag is logged,
                // and only when the read returns non-null.
                SpfMetadata spf = SpfMetadata.read(file);
                if (spf != null) {
                    PmoLog.v(TAG, "" + spf.isSpf);
                }
                PmoLog.v(TAG, "TIFF");
                // Absent tags are skipped inside printTagValue, so each section lists only what
                // the file holds.
                for (int i = 0; i < TiffTagConstants.ALL_TIFF_TAGS.size(); i++) {
                    TagInfo tagInfo = TiffTagConstants.ALL_TIFF_TAGS.get(i);
                    printTagValue(jpegMetadata, tagInfo);
                }
                PmoLog.v(TAG, "EXIF");
                for (int i = 0; i < ExifTagConstants.ALL_EXIF_TAGS.size(); i++) {
                    TagInfo tagInfo = ExifTagConstants.ALL_EXIF_TAGS.get(i);
                    printTagValue(jpegMetadata, tagInfo);
                }
                PmoLog.v(TAG, "GPS");
                for (int i = 0; i < GpsTagConstants.ALL_GPS_TAGS.size(); i++) {
                    TagInfo tagInfo = GpsTagConstants.ALL_GPS_TAGS.get(i);
                    printTagValue(jpegMetadata, tagInfo);
                }
            }
        }
    }

    private static void printTagValue(JpegImageMetadata jpegMetadata, TagInfo tagInfo) throws ImageReadException, IOException {
        // findEXIFValue gives null for a tag the file lacks, and such a tag produces no log line.
        // Otherwise the tag name and the library's readable description of its value are logged.
        TiffField field = jpegMetadata.findEXIFValue(tagInfo);
        if (field != null) {
            PmoLog.v(TAG, tagInfo.name + ": " + field.getValueDescription());
        }
    }
}
