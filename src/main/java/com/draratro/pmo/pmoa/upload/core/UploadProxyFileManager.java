/*
 * Builds reduced JPEG proxy copies of image files inside the PROXYS disk cache directory, so an
 * upload can use a file under a byte limit. createProxyFile renders the image at up to 1920 px,
 * starting at quality 70 and dropping by 10 down to 50, and returns the first result that fits, or
 * null if none does. Each attempt writes a timestamp-named temp file through JpegUtil, using a
 * sibling ".jfif" file as scratch space. deleteProxyFile and clearCacheDir remove one proxy or the
 * whole directory afterwards.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;

class UploadProxyFileManager {
    private static final String TAG = UploadProxyFileManager.class.getSimpleName();

    private static final int PROXY_JPEG_RESOLUTION_PX = 1920;        // プロキシJPEGの解像度
    private static final int PROXY_JPEG_QUALITY_MAX = 70;            // プロキシJPEGの品質 (最大)
    private static final int PROXY_JPEG_QUALITY_MIN = 50;            // プロキシJPEGの品質 (最小)
    private static final int PROXY_JPEG_QUALITY_GAP = 10;            // プロキシJPEGの品質 (差分)

    private final DiskCacheController.DirId mCacheDirId = DiskCacheController.DirId.PROXYS;  // キャッシュID
    /**
     * Field initializers run at construction, so the cache directory is looked up once per manager
     * and reused for every temp file.
     */
    private File mCacheDir = DiskCacheController.getOrCreateCacheDir(mCacheDirId);  // キャッシュディレクトリ

    public UploadProxyFileManager() throws IOException, IllegalArgumentException {
    }

    /**
     * 品質を下げながら、ファイルサイズが maxFileSize 以下となるプロキシファイルを作成
     **/
    public String createProxyFile(String srcFilePath, long maxFileSize) throws IllegalArgumentException, IOException, IllegalStateException, ImageReadException, ImageWriteException {
        PmoLog.d(TAG, "file: " + srcFilePath);
        if (TextUtils.isEmpty(srcFilePath)) {
            throw new IllegalArgumentException("srcFilePath == empty");
        }
        if (maxFileSize <= 0) {
            throw new IllegalArgumentException("maxFileSize == " + maxFileSize);
        }

        String proxyFilePath = null;
        long fileSize;

        // Tries qualities 70, 60 and 50 in that order. Example: with a 500 KB limit, 700 KB at 70
        // and 480 KB at 60 returns the quality 60 file, and 50 is never tried.
        for (int quality = PROXY_JPEG_QUALITY_MAX; quality >= PROXY_JPEG_QUALITY_MIN; quality -= PROXY_JPEG_QUALITY_GAP) {
            File proxyFile = convertImageFileToExifFile(
                    srcFilePath,
                    PROXY_JPEG_RESOLUTION_PX,
                    PROXY_JPEG_RESOLUTION_PX,
                    quality
            );
            if (proxyFile == null) {
                throw new IllegalStateException("proxyFile == null");
            }
            if ((fileSize = proxyFile.length()) <= 0) {
                throw new IllegalStateException("fileSize == " + fileSize);
            }

            // Attempts that exceed the limit are not deleted inside this loop and stay in the
            // cache directory until clearCacheDir runs.
            if (fileSize <= maxFileSize) {
                proxyFilePath = proxyFile.getPath();
                break;
            }
        }
        return proxyFilePath;
    }

    /**
     * 画像ファイルをExifファイルに変換
     **/
    private File convertImageFileToExifFile(String srcFilePath, int jpegMaxWidth, int jpegMaxHeight, int jpegQuality) throws IllegalArgumentException, IOException, IllegalStateException, ImageReadException, ImageWriteException {
        if (TextUtils.isEmpty(srcFilePath)) {
            throw new IllegalArgumentException("srcFilePath == empty");
        }

        File originalFile = new File(srcFilePath);
        if (!originalFile.exists() || !originalFile.isFile()) {
            throw new IllegalArgumentException("file: " + srcFilePath);
        }

        File dstFile = null;
        File tmpFile = null;
        try {
            // create temp file
            dstFile = createTempFilePath(".jpg");
            // temp filter file
            tmpFile = new File(dstFile.getAbsolutePath() + ".jfif");

            // jpeg convert to exif
            JpegUtil.convertImageFileToExifFile(
                    originalFile,
                    tmpFile,
                    dstFile,
                    jpegMaxWidth,
                    jpegMaxHeight,
                    jpegQuality,
                    null
            );
        } finally {
            // The scratch file is removed even when the conversion throws.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        // createTempFile has already created dstFile empty, so this holds even if nothing was
        // written; the zero-length check in createProxyFile catches that case.
        if (dstFile != null && dstFile.exists()) {
            return dstFile;
        }
        throw new IOException("file:" + srcFilePath);
    }

    /**
     * 一時ファイルを作成
     **/
    private File createTempFilePath(String tempFileExt) throws IllegalArgumentException, IOException {
        PmoLog.v(TAG);

        // Locale.ENGLISH keeps the timestamp digits ASCII; createTempFile adds its own random
        // part, so two calls in the same second do not collide.
        String currentTime = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH).format(new Date());
        return File.createTempFile(currentTime, tempFileExt, mCacheDir);
    }

    /**
     * 一時ファイルを削除
     **/
    public void deleteProxyFile(String mProxyFilePath) {
        File proxyFile = new File(mProxyFilePath);
        File tmpFile = new File(proxyFile.getAbsolutePath() + ".jfif");
        if (proxyFile.exists()) {
            proxyFile.delete();
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    /**
     * 一時ディレクトリを削除
     **/
    public void clearCacheDir() {
        DiskCacheController.clearCacheDir(mCacheDirId);
    }
}
