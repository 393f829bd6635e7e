/*
 * Downloads one library item by content ID into the public Downloads directory on a background
 * AsyncTask, then reports the outcome to a listener. The task first asks the web request manager
 * for the item's details. A video (type 2) is then streamed over HTTP from the item's video URL;
 * any other type is fetched as a thumbnail through the image cache and written as a JPEG file with
 * EXIF metadata built from the content. Failures are mapped to a FileDownloadResultCode, and the
 * output file is deleted whenever the code is not SUCCEEDED. A successful file is handed to the
 * MediaStore before the listener hears of it.
 */
package com.draratro.pmo.pmoa.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.jpeg.ExifMeta;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class FileDownloader {

    private static final String TAG = "FileDownloader";

    /**
     * Output names are this prefix, the current time in milliseconds and an extension; at time
     * 1000 an image becomes "playmemoriesonline_1000.jpg".
     */
    private static final String FILE_PREFIX = "playmemoriesonline_";
    private static final String IMAGE_FILE_EXT = ".jpg";
    private static final String VIDEO_FILE_EXT = ".3gp";

    /**
     * Network codes mirror the WebRequestException status. DISK_FULL is reported for any
     * IOException while writing or closing, DISK_NOT_FOUND when external storage is not mounted,
     * and UNKNOWN for state or image-encoding failures.
     */
    public enum FileDownloadResultCode {
        UNKNOWN,
        SUCCEEDED,
        CANCELED,
        CONNECTION_ERROR,
        CLIENT_ERROR,
        NOT_FOUND,
        SERVER_ERROR,
        SERVICE_UNAVAILABLE,
        UNKNOWN_NETWORK_ERROR,
        INVALID_ARG,
        DISK_FULL,
        DISK_NOT_FOUND
    }

    /**
     * Both callbacks are reached through AsyncTask's main-thread hooks. onFinishDownload receives
     * a null path unless the code is SUCCEEDED.
     */
    public interface FileDownloadListener {
        void onProgress(int percent);
        void onFinishDownload(FileDownloadResultCode result, String filePath);
    }

    /**
     * Holds only the most recently started task. A new start replaces it without cancelling the
     * older one, which keeps running and still reports to its own listener.
     */
    private FileDownloadTask mDownloadTask;

    private PmoWebImageCache mImageCache;

    public FileDownloader(PmoWebImageCache cache) throws IllegalArgumentException {
        if (null == cache) {
            throw new IllegalArgumentException("imageCache == null");
        }

        mImageCache = cache;
    }

    /**
     * A fresh task is built on each call because an AsyncTask instance can be executed only once.
     * execute() is expected to be called from the main thread.
     */
    public void startFileDownload(String contentId, FileDownloadListener callback) throws IllegalArgumentException {
        if (TextUtils.isEmpty(contentId)) {
            throw new IllegalArgumentException("contentId == emtpy");
        }

        if (null == callback) {
            throw new IllegalArgumentException("listener == null");
        }

        mDownloadTask = new FileDownloadTask(mImageCache, contentId, callback);
        mDownloadTask.execute();
    }

    /**
     * cancel(false) does not interrupt the worker thread. The download loops notice the request
     * through isCancelled(), and the listener then gets CANCELED through onCancelled instead of
     * onPostExecute. Before any start this does nothing.
     */
    public void cancelFileDownload() {
        if (null == mDownloadTask) {
            // Nothing to do.
        } else {
            mDownloadTask.cancel(false);
        }
    }

    private static class FileDownloadTask extends AsyncTask<Void, Integer, FileDownloadResult> {

        /**
         * Used as the size of both stream buffers and of each copied chunk.
         */
        private static final int BUFFER_SIZE = 1024;
        /**
         * Applied only as the HTTP connection timeout for the video request, not to reading the
         * body.
         */
        private static final int CONNECTION_TIME_OUT_MSEC = 30 * 1000;

        /**
         * Request timeout (seconds) for the library item request.
         */
        private static final int REQUEST_TIMEOUT_SECONDS = 40;

        private PmoWebImageCache mWebImageCache;

        /** content ID */
        private String mContentId;

        /** callback */
        private FileDownloadListener mCallback;

        public FileDownloadTask(PmoWebImageCache cache, String contentId, FileDownloadListener callback) {
            mWebImageCache = cache;
            mContentId = contentId;
            mCallback = callback;
        }

        /**
         * A null result is only logged and the listener is not called. MediaStore registration
         * runs with an empty completion callback, so the listener is notified right away without
         * waiting for the scan to finish.
         */
        @Override
        protected void onPostExecute(FileDownloadResult result) {

            if (null == result) {
                PmoLog.e(TAG, "result == null");
                return;
            }

            // Register the downloaded file to the MediaStore.
            if (result.mResultCode == FileDownloadResultCode.SUCCEEDED) {
                PmoApplication application = PmoApplication.getApplication();
                MediaStoreUtil.registerContentByScanningFile(application, result.mDownloadedFilePath, new MediaStoreUtil.OnRegisterFileCompletedListener() {
                    @Override
                    public void onRegisterCompleted(String filePath, Uri contentUri) {
                    }
                });
            }
            notifyResult(result.mResultCode, result.mDownloadedFilePath);
        }

        /**
         * Runs in place of onPostExecute once cancel() was requested, whatever code doInBackground
         * produced. The listener therefore gets CANCELED with a null path, and MediaStore
         * registration is skipped.
         */
        @Override
        protected void onCancelled(){
            notifyResult(FileDownloadResultCode.CANCELED, null);
        }

        @Override
        protected void onProgressUpdate(Integer... progressPercent) {
            // The only shown progress path; doInBackground never publishes progress, so onProgress
            // is not reached from this code.
            if (progressPercent != null && progressPercent.length >= 1) {
                notifyProgress(progressPercent[0]);
            } else {
                PmoLog.e(TAG, "progressPercent == null");
            }
        }

        /**
         * result starts as SUCCEEDED. Steps that know their failure set a specific code before
         * throwing, so the catch blocks keep it. An IllegalStateException thrown without a preset
         * code becomes UNKNOWN.
         */
        @Override
        protected FileDownloadResult doInBackground(Void... params) {
            String downloadedFilePath = null;
            ContentDto content = null;
            FileDownloadResultCode result = FileDownloadResultCode.SUCCEEDED;

            try {
                if (TextUtils.isEmpty(mContentId)) {
                    result = FileDownloadResultCode.INVALID_ARG;
                    throw new IllegalStateException("mContentId == empty");
                }
                if (null == mWebImageCache) {
                    result = FileDownloadResultCode.INVALID_ARG;
                    throw new IllegalStateException("mWebImageCache == null");
                }

                // Step 1: Get detail information about this content.
                Pair<ContentDto, String> pair = getContentInfo(mWebImageCache.getRequestManager(), mContentId);
                // getContentInfo returns only on success, so these guards just protect against a
                // null pair or content; both cases end as UNKNOWN.
                if (null == pair) {
                    throw new IllegalStateException("result == null");
                } else if (null == pair.first) {
                    throw new IllegalStateException("result == null");
                }
                content = pair.first;

                // Step 2: Create file name for download the image/video content.
                String filePath = "";
                String fileName = FILE_PREFIX + new Date().getTime();
                // Type 2 is treated as video here and again at the download step; every other type
                // goes through the image path.
                if (content.mType == 2) {
                    fileName += FileDownloader.VIDEO_FILE_EXT;
                } else {
                    fileName += FileDownloader.IMAGE_FILE_EXT;
                }

                // Step 3: Download the content
                String outDir = resolveSavedDirectory();
                if (TextUtils.isEmpty(outDir)) {
                    result = FileDownloadResultCode.DISK_NOT_FOUND;
                    throw new IllegalStateException("outDir == null");
                }

                File outFile = new File(outDir, fileName);
                // The path is recorded before any bytes are written so the finally block can
                // remove a partial file.
                downloadedFilePath = outFile.getPath();

                if (content.mType == 2) {
                    // pair.second is the item's video URL from getContentInfo; an empty URL makes
                    // downloadVideoFile return INVALID_ARG.
                    filePath = pair.second;
                    result = downloadVideoFile(filePath, outFile);
                } else {
                    result = downloadImageFile(mWebImageCache, content, outFile);
                }
            } catch (IllegalStateException e) {
                PmoLog.e(TAG, e);
                if (FileDownloadResultCode.SUCCEEDED == result) {
                    result = FileDownloadResultCode.UNKNOWN;
                }
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException leaves result as it was, so a failure here before a
                // code was set would still report SUCCEEDED.
                PmoLog.e(TAG, e);
            } catch (WebRequestException e) {
                // Every status from getContentInfo maps one-to-one onto a result code. Anything
                // else, including UNKNOWN from a timeout or interruption, becomes
                // UNKNOWN_NETWORK_ERROR.
                switch (e.getResponseStatus()) {
                    case CONNECTION_ERROR:
                        result = FileDownloadResultCode.CONNECTION_ERROR;
                        break;
                    case CLIENT_ERROR:
                        result = FileDownloadResultCode.CLIENT_ERROR;
                        break;
                    case NOT_FOUND:
                        result = FileDownloadResultCode.NOT_FOUND;
                        break;
                    case SERVER_ERROR:
                        result = FileDownloadResultCode.SERVER_ERROR;
                        break;
                    case SERVICE_UNAVAILABLE:
                        result = FileDownloadResultCode.SERVICE_UNAVAILABLE;
                        break;
                    default:
                        result = FileDownloadResultCode.UNKNOWN_NETWORK_ERROR;
                        break;
                }
            } finally {
                // On any non-success code the file is deleted and the path is cleared, so the
                // listener never receives a path to a failed download.
                if (FileDownloadResultCode.SUCCEEDED != result) {
                    if (!TextUtils.isEmpty(downloadedFilePath)) {
                        File file = new File(downloadedFilePath);
                        file.delete();
                        downloadedFilePath = null;
                    }
                }
            }

            return new FileDownloadResult(result, downloadedFilePath);
        }

        /**
         * Blocks for up to REQUEST_TIMEOUT_SECONDS and turns every failure into a
         * WebRequestException. Its status is UNKNOWN unless an ExecutionException wraps a
         * WebRequestException, whose own status is then passed on. Returning normally means the
         * item, its ID and the ContentDto are all non-null.
         */
        private Pair<ContentDto, String> getContentInfo(WebRequestManager webReqMan, String contentId)
                throws WebRequestException {

            WebRequestFuture<LibraryItemResult> future = null;
            ContentDto content = null;
            String videoUrl = null;
            WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
            try {
                future = webReqMan.postLibraryItemRequest(contentId, null, null, null);
                LibraryItemResult libraryItemResult = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (null == libraryItemResult) {
                    throw new IllegalStateException("libraryItemResult == null");
                }
                if (null == libraryItemResult.mItem) {
                    throw new IllegalStateException("libraryItemResult.mItem == null");
                }
                if (TextUtils.isEmpty(libraryItemResult.mItem.mId)) {
                    throw new IllegalStateException("libraryItemResult.mItem.mId == empty");
                }
                content = new ContentDto(libraryItemResult.mItem);
                videoUrl = libraryItemResult.mItem.mVideoUrl;
                status = WebRequestManager.ResponseStatus.SUCCEEDED;
            } catch (IllegalStateException e) {
                PmoLog.e(TAG, e);
            } catch (InterruptedException e) {
                PmoLog.e(TAG, e);
            } catch (TimeoutException e) {
                // The future is cancelled on timeout so the abandoned request does not keep
                // running.
                PmoLog.e(TAG, e);
                if (null != future) {
                    future.cancel();
                }
            } catch (ExecutionException e) {
                PmoLog.e(TAG, e);
                // Only a WebRequestException cause carries a status. Any other cause leaves the
                // status at UNKNOWN and is rethrown as UNKNOWN below.
                Throwable cause = e.getCause();
                if (null == cause) {
                    // Nothing to do. Use default error.
                } else if (cause instanceof WebRequestException) {
                    WebRequestException wre = (WebRequestException) cause;
                    status = wre.getResponseStatus();
                    PmoLog.e(TAG, "WebRequestException: " + status);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            } catch (OutOfMemoryError e) {
                PmoLog.e(TAG, e);
            }

            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new WebRequestException(status);
            }

            return new Pair<ContentDto, String>(content, videoUrl);
        }

        /**
         * Streams the HTTP body to outFile in BUFFER_SIZE chunks. IOExceptions during reading from
         * the network and during writing both map to DISK_FULL. An unknown or zero Content-Length
         * is rejected as INVALID_ARG before the output file is opened.
         */
        protected FileDownloadResultCode downloadVideoFile(String videoFilePath, File outFile) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            FileDownloadResultCode result = FileDownloadResultCode.SUCCEEDED;
            long contentSize = 0;

            try {
                if (TextUtils.isEmpty(videoFilePath)) {
                    throw new IllegalArgumentException("videoUrl == empty");
                }

                if (null == outFile) {
                    throw new IllegalArgumentException("outFile == null");
                }

                Pair<InputStream, Long> pair = createInputStreamFromUrl(videoFilePath);
                if ((null == pair) || (null == pair.first) || (null == pair.second)) {
                    throw new IllegalArgumentException("result == null");
                } else {
                    inputStream = pair.first;
                    contentSize = pair.second.longValue();
                }
                // The input is wrapped before the size check so the finally block can close the
                // HTTP stream even when the size is rejected.
                bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

                // A response without Content-Length reports -1 here, for example a chunked reply,
                // and ends as INVALID_ARG.
                if (0 >= contentSize) {
                    throw new IllegalArgumentException("0 >= contentSize:" + contentSize);
                }

                outputStream = new FileOutputStream(outFile);
                bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER_SIZE);

                int size = 0;
                byte[] data = new byte[BUFFER_SIZE];
                // Cancellation is polled after each chunk of at most 1024 bytes, so a cancel stops
                // the copy within one chunk and the caller deletes the partial file.
                while ((size = bufferedInputStream.read(data)) != -1) {
                    bufferedOutputStream.write(data, 0, size);

                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                }

                bufferedOutputStream.flush();
            } catch (IllegalArgumentException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.INVALID_ARG;
            } catch (IOException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.DISK_FULL;
            } catch (InterruptedException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.CANCELED;
            } finally {
                // Output is closed before input. A failing close overwrites any earlier code,
                // including CANCELED, with DISK_FULL.
                if (null != bufferedOutputStream) {
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        result = FileDownloadResultCode.DISK_FULL;
                    }
                }
                if (null != bufferedInputStream) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        result = FileDownloadResultCode.DISK_FULL;
                    }
                }

            }

            return result;
        }

        /**
         * Fetches the thumbnail bytes through the image cache, reads their width and height, and
         * hands both with an ExifMeta built from the content to JpegUtil, which writes outFile.
         * Cancellation is checked once, after the fetch. IllegalStateException is not caught here,
         * so it reaches doInBackground and ends as UNKNOWN.
         */
        protected FileDownloadResultCode downloadImageFile(PmoWebImageCache imageFetcher, ContentDto content, File outFile) {
            FileDownloadResultCode result = FileDownloadResultCode.SUCCEEDED;
            try {
                if (null == imageFetcher) {
                    throw new IllegalArgumentException("imageFetcher == null");
                }

                if (null == content) {
                    throw new IllegalArgumentException("content == null");
                }

                if (TextUtils.isEmpty(content.mId)) {
                    throw new IllegalArgumentException("content.mId == empty");
                }

                if (null == outFile) {
                    throw new IllegalArgumentException("outFile == null");
                }

                byte[] imgData = imageFetcher.downloadThumbnailImage(content.mId, false);
                if (null == imgData) {
                    throw new IllegalStateException("PmoWebImageFetcher#downloadThumbnailImage() failed");
                }

                if (isCancelled()) {
                    throw new InterruptedException();
                }

                // The decoded width and height come from the image data itself and are passed to
                // the EXIF writer as first and second.
                Pair<Integer, Integer> size = BitmapUtil.getImageSize(imgData);
                if (null == size) {
                    throw new IllegalStateException("BitmapUtil#getImageSize() failed");
                }

                ExifMeta exifData = new ExifMeta(content);
                JpegUtil.convertJfifDataToExifFile(imgData, outFile, size.first.intValue(), size.second.intValue(), exifData);
            } catch (IllegalArgumentException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.INVALID_ARG;
            } catch (IOException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.DISK_FULL;
            } catch (InterruptedException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.CANCELED;
            } catch (ImageWriteException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.UNKNOWN;
            } catch (ImageReadException e) {
                PmoLog.e(TAG, e);
                result = FileDownloadResultCode.UNKNOWN;
            }

            return result;
        }

        /**
         * Both notify helpers guard against a null callback, though the public entry point already
         * rejects one.
         */
        private void notifyResult(FileDownloadResultCode result, String filePath) {
            if (null != mCallback) {
                mCallback.onFinishDownload(result, filePath);
            }
        }

        private void notifyProgress(int percent) {
            if (null != mCallback) {
                mCallback.onProgress(percent);
            }
        }

        /**
         * Returns null on a malformed URL, on a transport failure, on a status other than 200 OK,
         * or when the entity stream cannot be opened. The caller turns null into INVALID_ARG.
         */
        private Pair<InputStream, Long> createInputStreamFromUrl(String videoUrl) {
            URI videoUri = null;
            try {
                videoUri = new URI(videoUrl);
            } catch (URISyntaxException e) {
                return null;
            }

            // A new client is created for every call, and its 30-second limit applies only to
            // establishing the connection.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT_MSEC);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(videoUri);

            HttpResponse httpRes = null;
            try {
                httpRes = httpClient.execute(httpGet);
            } catch (ClientProtocolException e1) {
                return null;
            } catch (IOException e1) {
                return null;
            }

            // Only 200 OK is accepted; redirects or partial-content replies left by the client
            // also produce null.
            if (HttpStatus.SC_OK != httpRes.getStatusLine().getStatusCode()) {
                return null;
            }

            InputStream inputStream;
            try {
                inputStream = httpRes.getEntity().getContent();
            } catch (IllegalStateException e) {
                return null;
            } catch (IOException e) {
                return null;
            }

            // The caller owns the returned stream and must close it. The length is negative when
            // the entity does not declare one.
            long contentSize = httpRes.getEntity().getContentLength();
            return new Pair<InputStream, Long>(inputStream, Long.valueOf(contentSize));
        }

        /**
         * Only MEDIA_MOUNTED counts, compared without regard to case, so read-only or unmounted
         * storage returns false.
         */
        private boolean canUseExternalStorage() {
            boolean canUse = false;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
                canUse = true;
            }

            return canUse;
        }

        /**
         * Returns null when external storage cannot be used, which the caller reports as
         * DISK_NOT_FOUND. The result of mkdir() is ignored; if the directory is still missing,
         * writing the file fails later.
         */
        private String resolveSavedDirectory() {
            String outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

            if (!canUseExternalStorage()) {
                outDir = null;
            } else {
                File dir = new File(outDir);
                dir.mkdir();
            }

            return outDir;
        }
    }

    /**
     * Carries the final code and the path, if any, from the worker thread to onPostExecute.
     */
    private static class FileDownloadResult {
        public FileDownloadResultCode mResultCode;
        public String mDownloadedFilePath;

        public FileDownloadResult(FileDownloadResultCode result, String filePath) {
            mResultCode = result;
            mDownloadedFilePath = filePath;
        }
    }

}
