/*
 * Downloads one content item (an image or a video) from the server into the device's public
 * Downloads directory and reports the outcome through a callback. startFileDownload starts an
 * AsyncTask that runs in a fixed order on a background thread. It fetches the item's details with
 * a timed request, builds a file name from the item type, and then either streams the video URL
 * over HTTP or gets JPEG bytes from the image cache and writes them with Exif metadata. The
 * background step turns every failure into a result code and deletes a partly written file
 * whenever the code is not SUCCEEDED. onPostExecute registers a successful file with the media
 * store and notifies the caller, while a cancelled task reports through onCancelled instead.
 */
package com.draratro.pmo.pmoa.util.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.MediaStoreUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.ExifMeta;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;

/**
 *  PmoServer からコンテンツ (画像・動画) を取得して、Downloadsフォルダに保存する。
 */
public class ProxyFileDownloader {

    private static final String TAG = "ProxyFileDownloader";

    /**
     * Passed to each task, which uses it both for the metadata request manager and for fetching
     * image bytes.
     */
    private PmoWebImageCache mImageCache;

    /**
     * Holds only the most recently started task; startFileDownload replaces it without cancelling
     * the previous one, so cancelFileDownload reaches only the newest task.
     */
    private FileDownloadTask mDownloadTask;

    /**
     * File names are this prefix, the current time in milliseconds and an extension, e.g. time
     * 123456789 for an image gives "playmemoriesonline_123456789.jpg".
     */
    private static final String FILE_PREFIX = "playmemoriesonline_";
    private static final String IMAGE_FILE_EXT = ".jpg";
    private static final String VIDEO_FILE_EXT = ".3gp";

    public ProxyFileDownloader(@NonNull PmoWebImageCache imageCache) {

        mImageCache = imageCache;
    }

    /**
     * Creates a new task on every call because an AsyncTask instance can run only once; execute()
     * follows the AsyncTask rule of being called from the UI thread.
     */
    public void startFileDownload(@NonNull String contentId, @NonNull FileDownloadCallback callback) {

        if (TextUtils.isEmpty(contentId) == true) {

            throw new IllegalArgumentException("contentId == empty");
        }

        mDownloadTask = new FileDownloadTask(mImageCache, contentId, callback);
        mDownloadTask.execute();
    }

    public void cancelFileDownload() {

        if (mDownloadTask != null) {

            // cancel(false) does not interrupt the worker thread; the download loops stop by
            // polling isCancelled(), and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            mDownloadTask.cancel(false);
        }
    }

    /**
     * 画像ファイル / 動画ファイルをPmoServerからダウンロードする。
     * ダウンロードに成功したらデバイスのDownloadsフォルダへ保存する。
     */
    private class FileDownloadTask extends AsyncTask<Void, Integer, Result> {

        /**
         * Upper bound on how long getContentInfo blocks waiting for the item details before giving
         * up with a timeout.
         */
        private static final int REQUEST_TIMEOUT_SECONDS = 40;

        //通信に関するタイムアウト値
        private static final int CONNECTION_TIME_OUT_MSEC = 30 * 1000;
        /**
         * Applies to each blocking read on the video stream, not to the whole transfer.
         */
        private static final int READ_TIME_OUT_MSEC = 60 * 1000;

        /**
         * Used for both buffered streams and for the copy array in downloadVideoFile.
         */
        private static final int BUFFER_SIZE = 1024;

        private PmoWebImageCache mWebImageCache;

        private String mContentId;

        private FileDownloadCallback mCallback;

        public FileDownloadTask(PmoWebImageCache webImageCache, String contentId, FileDownloadCallback callback) {

            mWebImageCache = webImageCache;

            mContentId = contentId;

            mCallback = callback;
        }

        /**
         * Runs on the UI thread only when the task was not cancelled; a successful file is handed
         * to the media scanner before the callback is told.
         */
        @Override
        protected void onPostExecute(Result result) {

            if (result == null) {

                PmoLog.e(TAG, "result == null");
                return;
            }

            if (result.mResultCode == FileDownloadResultCode.SUCCEEDED) {

                // The completion listener does nothing, so notifyResult below runs without waiting
                // for the scan to finish.
                MediaStoreUtil.registerContentByScanningFile(PmoApplication.getApplication(), result.mDownloadedFilePath, new MediaStoreUtil.OnRegisterFileCompletedListener() {
                    @Override
                    public void onRegisterCompleted(String filePath, Uri contentUri) {
                        //do nothing.
                    }
                });
            }

            notifyResult(result.mResultCode, result.mDownloadedFilePath);
        }

        /**
         * AsyncTask#cancel()がコールされた際の後処理 (通知)。
         * キャンセルの後処理 (ファイル削除など)は doInBackground() の finally内に記述する。
         */
        @Override
        protected void onCancelled() {

            // Cancellation always reports CANCELED with no file path, whatever stage the
            // background work had reached.
            notifyResult(FileDownloadResultCode.CANCELED, null);
        }

        @Override
        protected void onProgressUpdate(Integer... progressPercent) {

            // Guards against being called with no values, in which case nothing is forwarded to
            // the callback.
            if ((progressPercent != null) && (progressPercent.length >= 1)) {

                notifyProgress(progressPercent[0]);

            } else {

                PmoLog.e(TAG, "progressPercent == null");
            }
        }

        @Override
        protected Result doInBackground(Void... params) {

            // Starts as SUCCEEDED; each failure branch either sets a specific code before throwing
            // or leaves SUCCEEDED for the catch block to turn into UNKNOWN.
            FileDownloadResultCode resultCode = FileDownloadResultCode.SUCCEEDED;

            String downloadFilePath = null;
            try {
                // arg check.
                if (TextUtils.isEmpty(mContentId) == true) {

                    resultCode = FileDownloadResultCode.INVALID_ARG;
                    throw new IllegalStateException("mContentId == empty");
                }
                if (mWebImageCache == null) {

                    resultCode = FileDownloadResultCode.INVALID_ARG;
                    throw new IllegalStateException("mWebImageCache == null");
                }

                //情報取得
                Pair<ContentDto, String> result = getContentInfo(mWebImageCache.getRequestManager(), mContentId);
                // getContentInfo reports failures by throwing WebRequestException, so this check
                // catches only an unexpected empty pair and ends up as UNKNOWN.
                if ((result == null) || (result.first == null)) {

                    throw new IllegalStateException("result == null");
                }
                ContentDto contentDto = result.first;
                String videoUrl = result.second;

                // mType == 2 : 動画
                String fileName = FILE_PREFIX + new Date().getTime();
                // Type 2 is treated as video and every other value as an image, so the extension
                // here and the download branch below always agree.
                if (contentDto.mType == 2) {

                    fileName += VIDEO_FILE_EXT;

                } else {

                    fileName += IMAGE_FILE_EXT;
                }

                //ファイルパスを取得
                String outDir = prepareDownloadDirectory();
                // Thrown before downloadFilePath is assigned, so the finally block has no file to
                // delete in this case.
                if (TextUtils.isEmpty(outDir) == true) {

                    resultCode = FileDownloadResultCode.DISK_NOT_FOUND;
                    throw new IllegalStateException("outDir == null");
                }
                File outFile = new File(outDir, fileName);
                // The path is recorded before downloading so the finally block can delete a
                // partial file if the download returns any non-success code.
                downloadFilePath = outFile.getPath();

                //画像・動画のダウンロード
                if (contentDto.mType == 2) {

                    resultCode = downloadVideoFile(videoUrl, outFile);
                } else {

                    resultCode = downloadImageFile(mWebImageCache, contentDto, outFile);
                }
            } catch (IllegalStateException e) {

                PmoLog.e(TAG, e);
                // Keeps a code that was set earlier, such as INVALID_ARG or DISK_NOT_FOUND, and
                // replaces only the default SUCCEEDED.
                if (resultCode == FileDownloadResultCode.SUCCEEDED) {

                    resultCode = FileDownloadResultCode.UNKNOWN;
                }

            } catch (WebRequestException e) {

                // This status comes from getContentInfo; a timeout, parse failure or other
                // exception there arrives as UNKNOWN and falls to the default branch.
                WebRequestManager.ResponseStatus responseStatus = e.getResponseStatus();
                switch (responseStatus) {

                    //接続失敗
                    case CONNECTION_ERROR:
                        resultCode = FileDownloadResultCode.CONNECTION_ERROR;
                        break;

                    //クライアントエラー
                    case CLIENT_ERROR:
                        resultCode = FileDownloadResultCode.CLIENT_ERROR;
                        break;

                    case NOT_FOUND:
                        resultCode = FileDownloadResultCode.NOT_FOUND;
                        break;

                    //サーバーエラー
                    case SERVER_ERROR:
                        resultCode = FileDownloadResultCode.SERVER_ERROR;
                        break;

                    //メンテナンス中
                    case SERVICE_UNAVAILABLE:
                        resultCode = FileDownloadResultCode.SERVICE_UNAVAILABLE;
                        break;

                    default:
                        //どれにも該当しない場合
                        resultCode = FileDownloadResultCode.UNKNOWN_NETWORK_ERROR;
                        break;
                }
            } finally {

                // Removes the output file for every failure, including CANCELED and a stream close
                // error after a complete copy, and clears the path so the Result carries null.
                if ((FileDownloadResultCode.SUCCEEDED != resultCode) && (TextUtils.isEmpty(downloadFilePath) == false)) {

                    File file = new File(downloadFilePath);
                    file.delete();
                    downloadFilePath = null;
                }
            }
            return new Result(resultCode, downloadFilePath);
        }

        /**
         * ダウンロードに必要なコンテンツ情報を取得する。
         * リクエストにはタイムアウトを指定し、時間内に取得できなければ中断する。
         */
        private Pair<ContentDto, String> getContentInfo(WebRequestManager requestManager, String contentId) throws WebRequestException {

            WebRequestManager.ResponseStatus responseStatus = WebRequestManager.ResponseStatus.UNKNOWN;
            ContentDto contentDto = null;
            String videoUrl = null;

            WebRequestFuture<LibraryItemResult> future = null;
            try {

                // ライブラリアイテム詳細情報を取得
                future = requestManager.postLibraryItemRequest(contentId, null, null, null);
                // Blocks the background thread for at most REQUEST_TIMEOUT_SECONDS; on expiry a
                // TimeoutException is thrown and the request is cancelled below.
                LibraryItemResult libraryItemResult = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                //情報取得
                if (libraryItemResult == null) {

                    throw new IllegalStateException("libraryItemResult == null");
                }
                if (libraryItemResult.mItem == null) {

                    throw new IllegalStateException("libraryItemResult.mItem == null");
                }
                if (TextUtils.isEmpty(libraryItemResult.mItem.mId) == true) {

                    throw new IllegalStateException("libraryItemResult.mItem.mId == empty");
                }

                contentDto = new ContentDto(libraryItemResult.mItem);
                videoUrl = libraryItemResult.mItem.mVideoUrl;

                // SUCCEEDED is set only after all checks pass, so any exception above leaves the
                // status at UNKNOWN or the cause's status and triggers the throw below.
                responseStatus = WebRequestManager.ResponseStatus.SUCCEEDED;

            } catch (IllegalStateException e) {

                //ここのIllegalStateExceptionはlibraryItemResultの解析などによるもの
                PmoLog.e(TAG, e);
            } catch (OutOfMemoryError e) {

                PmoLog.e(TAG, e);
            } catch (TimeoutException e) {

                PmoLog.e(TAG, e);
                // Cancels the pending request so it does not keep running after this method has
                // given up on it.
                future.cancel();
            } catch (ExecutionException e) {

                PmoLog.e(TAG, e);
                Throwable cause = e.getCause();
                // 実行失敗時は WebRequestException が格納されているので、responseStatus を取得する
                if ((cause != null) && (cause instanceof WebRequestException)) {

                    WebRequestException wre = (WebRequestException)cause;
                    responseStatus = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + responseStatus);
                }
            } catch (Exception e) {

                PmoLog.e(TAG, e);
            }

            //情報を取得出来なかった場合
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {

                throw new WebRequestException(responseStatus);
            }

            return new Pair<ContentDto, String>(contentDto, videoUrl);
        }

        /**
         * Streams the video URL straight to outFile and reports the outcome as a code instead of
         * throwing; INVALID_ARG, IO_ERROR or CANCELED are returned for the matching failure.
         */
        protected FileDownloadResultCode downloadVideoFile(String videoUrl, File outFile) {

            FileDownloadResultCode resultCode = FileDownloadResultCode.SUCCEEDED;
            HttpURLConnection connection = null;
            BufferedInputStream bufstream = null;
            BufferedOutputStream bufOutStream = null;
            try {

                if (TextUtils.isEmpty(videoUrl) == true) {

                    throw new IllegalArgumentException("videoUrl == empty");
                }
                if (outFile == null) {

                    throw new IllegalArgumentException("outFile == null");
                }

                // 接続
                URL url = new URL(videoUrl);
                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIME_OUT_MSEC);
                connection.setReadTimeout(READ_TIME_OUT_MSEC);
                // HttpURLConnection throws an IOException here for HTTP error responses, so server
                // errors during the video fetch are reported as IO_ERROR.
                InputStream is = connection.getInputStream();
                bufstream = new BufferedInputStream(is, BUFFER_SIZE);

                // データ取得
                FileOutputStream fos = new FileOutputStream(outFile);
                bufOutStream = new BufferedOutputStream(fos, BUFFER_SIZE);
                byte[] buffer = new byte[BUFFER_SIZE];
                int readBytes;
                // Cancellation is checked after each chunk is written, so at most one buffer of
                // 1024 bytes is written after cancel is requested.
                while ((readBytes = bufstream.read(buffer)) != -1) {

                    bufOutStream.write(buffer, 0, readBytes);

                    //キャンセルの検出
                    if (isCancelled() == true) {

                        // InterruptedException serves only as an internal signal to jump to the
                        // CANCELED branch; the file is deleted later by doInBackground.
                        throw new InterruptedException();
                    }
                }
                bufOutStream.flush();

            } catch (IllegalArgumentException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.INVALID_ARG;
            } catch (IOException e) { 

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.IO_ERROR;
            } catch (InterruptedException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.CANCELED;
            } finally {

                // The output stream is closed first so buffered bytes are flushed; a close failure
                // turns even a finished copy into IO_ERROR, which makes doInBackground delete the
                // file.
                if (bufOutStream != null) {

                    try {

                        bufOutStream.close();
                    } catch (IOException e) {

                        resultCode = FileDownloadResultCode.IO_ERROR;
                    }
                }

                if (bufstream != null) {

                    try {

                        bufstream.close();
                    } catch (IOException e) {

                        resultCode = FileDownloadResultCode.IO_ERROR;
                    }
                }

                if (connection != null) {

                    connection.disconnect();
                }
            }
            return resultCode;
        }

        /**
         * 画像ファイルをダウンロードする。
         * このメソッドはダウンロードまでを行う part1 と Exif情報の書き込みを行う part2 で構成される。
         */
        protected FileDownloadResultCode downloadImageFile(PmoWebImageCache imageFetcher, ContentDto contentDto, File outFile) {

            FileDownloadResultCode resultCode = FileDownloadResultCode.SUCCEEDED;
            try {

                if (imageFetcher == null) {

                    throw new IllegalArgumentException("imageFetcher == null");
                }
                if (contentDto == null) {

                    throw new IllegalArgumentException("content == null");
                }
                if (TextUtils.isEmpty(contentDto.mId) == true) {

                    throw new IllegalArgumentException("content.mId == empty");
                }
                if (outFile == null) {

                    throw new IllegalArgumentException("outFile == null");
                }

                /*
                 *  part1. ダウンロード
                 */
                // 画像ファイル取得 (JPEG形式の画像データを取得)
                byte[] jpegData = imageFetcher.downloadThumbnailImage(contentDto.mId, false);
                if (jpegData == null) {

                    throw new IllegalStateException("PmoWebImageFetcher#downloadThumbnailImage() failed");
                }
                // This is the only cancellation check here; once the Exif write starts, the image
                // download cannot be stopped.
                if (isCancelled() == true) {

                    //キャンセルの検出はファイル書き込みの前のみ
                    throw new InterruptedException();
                }

                // 画像ファイルのサイズを取得
                Pair<Integer, Integer> imageSize = BitmapUtil.getImageSize(jpegData);
                if (imageSize == null) {

                    throw new IllegalStateException("BitmapUtil#getImageSize() failed");
                }

                /*
                 *  part2. Exif書き込み (ダウンロードすると Exif情報は付加されていない)
                 */
                ExifMeta metaData = new ExifMeta(contentDto);
                JpegUtil.convertJfifDataToExifFile(jpegData, outFile, imageSize.first, imageSize.second, metaData);

            } catch (IllegalArgumentException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.INVALID_ARG;
            } catch (IOException e) { 

                // An IOException from the image path is reported as DISK_FULL, while the video
                // path reports IO_ERROR for the same exception type.
                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.DISK_FULL;
            } catch (InterruptedException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.CANCELED;
            } catch (ImageWriteException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.UNKNOWN;
            } catch (ImageReadException e) {

                PmoLog.e(TAG, e);
                resultCode = FileDownloadResultCode.UNKNOWN;
            }
            return resultCode;
        }

        /**
         * Called only from onProgressUpdate, so the callback runs on the UI thread; a null
         * callback is skipped.
         */
        private void notifyProgress(int progressPercent) {

            if (mCallback != null) {

                mCallback.onProgress(progressPercent);
            }
        }

        /**
         * Called from onPostExecute and onCancelled, so the callback runs on the UI thread exactly
         * once per task.
         */
        private void notifyResult(FileDownloadResultCode resultCode, String downloadedFilePath) {

            if (mCallback != null) {

                mCallback.onFinished(resultCode, downloadedFilePath);
            }
        }

        /**
         * mkdir creates only the last directory level and its result is ignored, so a missing
         * directory shows up later as a failure when the output file is opened.
         */
        private String prepareDownloadDirectory() {

            File dlDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String outDir = dlDir.toString();
            dlDir = new File(outDir);
            dlDir.mkdir();
            return outDir;
        }
    }

    /**
     * Carries the code and path from doInBackground to onPostExecute; the path is null unless the
     * code is SUCCEEDED.
     */
    private static class Result {

        public FileDownloadResultCode mResultCode;

        public String mDownloadedFilePath;

        public Result(FileDownloadResultCode resultCode, String downloadFilePath) {

            mResultCode = resultCode;
            mDownloadedFilePath = downloadFilePath;
        }
    }
}
