/*
 * Converts a source image file into a JPEG file that carries EXIF metadata, in two steps. First
 * the image is decoded into a Bitmap with the given maximum width and height and compressed into a
 * plain JFIF file; then ExifWriter builds the final file from that JFIF file using the bitmap's
 * real size and an ExifMeta. Other entry points pass an existing JFIF file or byte array straight
 * to ExifWriter. Reading helpers use Apache Commons Imaging metadata to report the SPF flag and to
 * parse the EXIF DateTimeOriginal.
 */
package com.draratro.pmo.pmoa.util.jpeg;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.spf.SpfMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;

public class JpegUtil {

    private static final String TAG = "JpegUtil";

    public static void convertImageFileToExifFile(File srcImageFile, File tmpJfifFile, File dstExifFile,
            int jpegMaxWidth, int jpegMaxHeight, int jpegQuality, ExifMeta additionalMeta)
            throws IllegalArgumentException, IllegalStateException, FileNotFoundException,
            IOException, ImageReadException, ImageWriteException {
        PmoLog.d(TAG);

        // The temporary JFIF file must be fully written before ExifWriter runs, and imgSize
        // carries the decoded size into the EXIF step.
        Pair<Integer, Integer> imgSize = JpegUtil.convertImageFileToJfifFile(
                srcImageFile,
                tmpJfifFile,
                jpegMaxWidth,
                jpegMaxHeight,
                jpegQuality);

        ExifWriter.convertImageFileToExifFile(srcImageFile, dstExifFile, tmpJfifFile, imgSize.first,
                imgSize.second, additionalMeta);
    }

    public static Pair<Integer, Integer> convertImageFileToJfifFile(
            File srcImageFile, File dstJfifFile, int jpegMaxWidth, int jpegMAxHeight,
            int jpegQuality) throws IllegalArgumentException, IllegalStateException,
            FileNotFoundException, IOException {
        PmoLog.d(TAG);

        // Only a zero maximum is rejected; negative values pass on to BitmapUtil unchanged.
        if (srcImageFile == null || !srcImageFile.exists()) {
            PmoLog.e(TAG, "srcFilePath: " + srcImageFile);
            throw new IllegalArgumentException();
        }
        if (dstJfifFile == null || dstJfifFile.getAbsolutePath().isEmpty()) {
            PmoLog.e(TAG, "dstFilePath: " + dstJfifFile);
            throw new IllegalArgumentException();
        }
        if (jpegMaxWidth == 0 || jpegMAxHeight == 0) {
            PmoLog.e(TAG, "jpegWidth: " + jpegMaxWidth + " jpegHeight: " + jpegMAxHeight);
            throw new IllegalArgumentException();
        }

        // Bitmap化
        Bitmap imgBmp = BitmapUtil.createBitmapFromFile(srcImageFile.getAbsolutePath(), jpegMaxWidth, jpegMAxHeight);

        if (imgBmp == null) {
            PmoLog.e(TAG, "BitmapUtil#createBitmapFromFile() failed. file: " + srcImageFile);
            throw new IllegalStateException();
        }

        // The returned Pair holds the decoded bitmap's own width and height rather than the
        // requested maxima, so the caller gets the real pixel size for EXIF.
        JpegUtil.convertBitmapToJfifFile(imgBmp, dstJfifFile.getAbsolutePath(), jpegQuality);

        // 実寸を返却
        return new Pair<Integer, Integer>(imgBmp.getWidth(), imgBmp.getHeight());
    }

    public static void convertBitmapToJfifFile(Bitmap srcBitmap, String dstFilePath,
            int jpegQuality) throws FileNotFoundException, IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dstFilePath));
            // Bitmap.compress returns false when encoding fails, and that becomes an IOException;
            // the finally block closes the stream on both success and failure.
            boolean result = srcBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
            if (!result) {
                throw new IOException("Bitmap#compress(JPEG) failed. file: " + dstFilePath);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static void convertJfifFileToExifFile(File srcJfifFile, File dstExifFile,
            int jpegWidth, int jpegHeight, ExifMeta additionalMeta) throws ImageWriteException,
            ImageReadException, IOException {
        PmoLog.d(TAG);

        // Pure delegation to ExifWriter, logging only the call itself.
        ExifWriter.convertJfifFileToExifFile(srcJfifFile, dstExifFile, jpegWidth, jpegHeight,
                additionalMeta);
    }

    public static void convertJfifDataToExifFile(byte[] srcJfifData, File dstExifFile,
            int jpegWidth, int jpegHeight, ExifMeta additionalMeta) throws ImageWriteException,
            ImageReadException, IOException {
        PmoLog.d(TAG);

        ExifWriter.convertJfifDataToExifFile(srcJfifData, dstExifFile, jpegWidth, jpegHeight,
                additionalMeta);
    }

    /**
     * 引数のファイルがSPFファイルか調べる
     */
    public static boolean isSpfFile(File file) throws ImageReadException, IOException {
        boolean isSpfFile = false;
        // A file that is not a JPEG gives false, as does a null SpfMetadata result; read errors
        // propagate to the caller.
        ImageMetadata metadata = Imaging.getMetadata(file);
        if (metadata instanceof JpegImageMetadata) {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
            SpfMetadata spf = SpfMetadata.read(file);
            if (spf != null) {
                isSpfFile = spf.isSpf;
            }
        }
        return isSpfFile;
    }

    /**
     * 引数のファイルの撮影日時（DateTimeOriginal）を返す
     */
    public static Date getExifDateTimeOriginal(File file) {
        Date dateTimeOriginal = null;
        try {
            // Every exception, whether in reading or in date parsing, is caught and logged, and
            // null is returned; so null means absent, empty or unreadable.
            ImageMetadata metadata = Imaging.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                TiffField tiff = jpegMetadata.findEXIFValue(
                        ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (tiff != null) {
                    String exifDateTimeOriginal = tiff.getStringValue();
                    if (!TextUtils.isEmpty(exifDateTimeOriginal)) {
                        // EXIF writes dates as "yyyy:MM:dd HH:mm:ss". Locale.ENGLISH keeps the
                        // digits parseable, and the time zone is SimpleDateFormat's default, which
                        // is the device's.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
                                Locale.ENGLISH);
                        dateTimeOriginal = dateFormat.parse(exifDateTimeOriginal);
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return dateTimeOriginal;
    }

    /** メタデータ出力 */
    public static void printExifMetadata(File file) throws ImageReadException, IOException {
        ExifWriter.printMetadata(file);
    }

}
