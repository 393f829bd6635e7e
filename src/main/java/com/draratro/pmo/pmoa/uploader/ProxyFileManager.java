/*
 * Makes smaller JPEG proxy copies of image files inside a disk-cache directory so that each copy
 * fits under a byte limit. The constructor resolves the directory once. createProxyFile re-encodes
 * the source at falling quality levels, and each attempt goes through convertImageFileToExifFile,
 * which names its output via createTempFilePath and removes the intermediate .jfif file.
 * deleteProxyFile removes one proxy, and clearCacheDir clears the whole directory.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;

public class ProxyFileManager {

    private static final String TAG = "ProxyFileManager";

    /**
     * Passed as both the maximum width and the maximum height to the converter.
     */
    private static final int PROXY_JPEG_RESOLUTION = 1920;
    private static final int PROXY_JPEG_QUARITY_MIN  = 50;
    private static final int PROXY_JPEG_QUARITY_MAX  = 70;
    /**
     * Quality steps down from MAX to MIN by this gap, which gives three attempts: 70, 60 and 50.
     */
    private static final int PROXY_JPEG_QUARITY_GAP  = 10;

    private File mCacheDir;
    private DiskCacheController.DirId mCacheDirId = DiskCacheController.DirId.PROXYS;

    /**
     * Any failure from getOrCreateCacheDir reaches the caller, so a constructed manager always has
     * mCacheDir set.
     */
    public ProxyFileManager(Context context, DiskCacheController.DirId cacheDirId) throws IOException, IllegalArgumentException {
        mCacheDirId = cacheDirId;
        mCacheDir = DiskCacheController.getOrCreateCacheDir(cacheDirId);
    }

    /**
     * Returns the path of the first encoding whose size is at or under maxFileSize, or null when
     * even quality 50 is too large. For example, with a 500000-byte limit, if 70 gives 700000 and
     * 60 gives 450000, the path of the 60 file is returned and 50 is never tried. A null or empty
     * result is thrown rather than retried.
     */
    public String createProxyFile(String srcFilePath, final long maxFileSize) throws IllegalArgumentException, IOException, IllegalStateException, ImageReadException, ImageWriteException {
        PmoLog.d(TAG, "file: " + srcFilePath);

        String filePath = null;
        if (TextUtils.isEmpty(srcFilePath)) {
            throw new IllegalArgumentException("srcFilePath == empty");
        }
        if (maxFileSize <= 0L) {
            throw new IllegalArgumentException("maxFileSize == " + maxFileSize);
        }
        for (int jpegQuarity = PROXY_JPEG_QUARITY_MAX; jpegQuarity >= PROXY_JPEG_QUARITY_MIN; jpegQuarity -= PROXY_JPEG_QUARITY_GAP) {
            File proxyFile = convertImageFileToExifFile(srcFilePath, PROXY_JPEG_RESOLUTION, PROXY_JPEG_RESOLUTION, jpegQuarity);
            if (proxyFile == null) {
                throw new IllegalStateException("proxyFile == null");
            }
            long fileSize = proxyFile.length();
            if (fileSize <= 0L) {
                throw new IllegalStateException("fileSize == " + fileSize);
            }
            if (fileSize <= maxFileSize) {
                filePath = proxyFile.getPath();
                break;
            }
        }

        return filePath;
    }

    private File convertImageFileToExifFile(String srcFilePath, int jpegMaxWidth, int jpegMaxHeight, int jpegQuality) throws IllegalArgumentException, IOException, IllegalStateException, ImageReadException, ImageWriteException {
        File dstFile = null;
        File tmpFile = null;

        try {
            if (srcFilePath == null || srcFilePath.isEmpty()) {
                throw new IllegalArgumentException("srcFilePath == empty");
            }

            File srcFile = new File(srcFilePath);
            if (!srcFile.exists() || !srcFile.isFile()) {
                throw new IllegalArgumentException("file: " + srcFilePath);
            }
            dstFile = createTempFilePath(".jpg"); // 最終的な出力ファイル
            tmpFile = new File(dstFile.getAbsolutePath() + ".jfif"); // 変換処理が経由するテンポラリファイル

            JpegUtil.convertImageFileToExifFile(srcFile, tmpFile, dstFile, jpegMaxWidth, jpegMaxHeight, jpegQuality, null);
        } finally {
            // This runs on both success and exception, so the intermediate file is removed either
            // way.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        // A conversion that ends without leaving dstFile on disk surfaces as an IOException that
        // names the source.
        if (dstFile == null || !dstFile.exists()) {
            throw new IOException("file:" + srcFilePath);
        }
        return dstFile;
    }

    public File createTempFilePath(String tempFileExt) throws IllegalArgumentException, IOException {
        PmoLog.v(TAG);
        // The locale is fixed so the format does not follow the device setting. createTempFile
        // adds a unique part to this prefix, so calls made in the same second still get distinct
        // files.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
        String currentTime = dateFormat.format(new Date());
        return File.createTempFile(currentTime, tempFileExt, mCacheDir);
    }

    /**
     * Rebuilds the same .jfif companion path that conversion uses, so a leftover intermediate is
     * removed along with the proxy. Paths that do not exist are skipped.
     */
    public void deleteProxyFile(String exifFilePath) {
        File dstFile = new File(exifFilePath);
        File tmpFile = new File(dstFile.getAbsolutePath() + ".jfif");
        if (dstFile.exists()) {
            dstFile.delete();
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    public void clearCacheDir() throws IOException {
        DiskCacheController.clearCacheDir(mCacheDirId);
    }
}
