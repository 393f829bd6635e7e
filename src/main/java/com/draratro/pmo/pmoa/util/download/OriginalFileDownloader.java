/*
 * Downloads one content item's original file from the service into the public Downloads directory
 * and reports the outcome through a FileDownloadCallback. startFileDownload checks its arguments
 * and the stored access token, then runs download on a new single-thread executor. On that worker,
 * doInBackground fetches the item's metadata, streams the file into a timestamped temp file and
 * renames it to the server's file name. The Result is posted through a Handler to the starting
 * thread, where onPostExecute registers the file with the media store before onFinished is called.
 * cancelFileDownload stops the executor and sets a shared flag that doInBackground reads at its
 * end to turn a failure into CANCELED.
 */
package com.draratro.pmo.pmoa.util.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.exception.NotEnoughSpaceException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoSourceFileFetcher;
import com.draratro.pmo.pmoa.util.FileUtil;
import com.draratro.pmo.pmoa.util.MediaStoreUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * オリジナルファイルをサービスからダウンロードします。
 *
 */
public class OriginalFileDownloader {

    /**
     * Tag passed to every PmoLog call in this class.
     */
    private static final String TAG = "OriginalFileDownloader";

    /**
     * Executor of the most recently started download, read and written under the lock on this;
     * shutdown clears it only while it still holds the executor being stopped.
     */
    private ExecutorService mExecutor;

    /**
     * The executor that runs the current worker thread, so its shutdown() leaves later executors alone.
     */
    private final ThreadLocal<ExecutorService> mWorkerExecutor = new ThreadLocal<ExecutorService>();

    /**
     * Limit handed to FileUtil.getAvailableFilePath each time a temp, destination or fallback path
     * is picked.
     */
    private static final int MAX_FILE_NUM = 100;

    /**
     * Bounds only the wait for the library item response in getContentInfo; the file transfer in
     * downloadSourceFile is not limited by it.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 40;

    /**
     * Written by cancelFileDownload on the caller's thread and read by the worker in
     * doInBackground's finally block, hence volatile. There is one flag per instance, so a new
     * start clears it for any download still running.
     */
    private volatile boolean mIsCanceled;


    /**
     * マルチメディアファイルダウンロードの開始
     *
     * @param context
     *            Context
     * @param contentId
     *            ファイルID
     * @param listener
     *            FileDownloadCallback
     */
    public void startFileDownload(
            Context context,
            final String contentId,
            final FileDownloadCallback listener) throws IllegalArgumentException {

        if (TextUtils.isEmpty(contentId)) {
            throw new IllegalArgumentException("contentId == empty");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // A new request manager is built for every download, and download shuts it down in its
        // finally block once the worker is done with it.
        final WebRequestManager requestManager = new WebRequestManager(
                                                            PmoApplication.API_SERVER_URL,
                                                            PmoUserAgent.getPmoUserAgent(context),
                                                            1);

        AccountManager accountManager = AccountManager.getInstance(context);
        AccessTokenDto accessToken = accountManager.getAccessToken();

        // A missing or empty token is thrown on the calling thread before any worker starts,
        // unlike later failures, which reach the listener as result codes.
        if ((accessToken == null) || accessToken.isEmpty()) {
            throw new IllegalStateException("token == empty");
        }

        requestManager.setAccessToken(accessToken.getAccessToken(), accessToken.getAccessTokenSecret());

        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called on a thread that has one; onPostExecute runs on that thread.
        final Handler handler = new Handler();

        // Cleared on every start so that a cancel of an earlier download does not mark this one as
        // canceled.
        mIsCanceled = false;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Published under the lock so that shutdown, running on another thread, reads and compares
        // the same reference.
        synchronized (this) {
            mExecutor = executor;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Recorded on the worker thread itself, so the shutdown in download's finally
                // block stops this executor even if a later start has already replaced mExecutor.
                mWorkerExecutor.set(executor);
                download(requestManager, contentId, handler, listener);
            }
        });
    }

    /**
     * マルチメディアファイルダウンロードのキャンセル
     */
    public void cancelFileDownload() {
        // The flag is set before the executor is stopped, so if the interrupted worker then fails,
        // doInBackground reports CANCELED instead of that failure's code. The shutdown call can
        // block this thread for up to one second.
        mIsCanceled = true;
        shutdown();
    }

    /**
     * マルチメディアファイルダウンロードの終了
     */
    private void shutdown() {
        PmoLog.v(TAG);
        // On a worker thread this returns that worker's own executor; on any other thread, such as
        // one calling cancelFileDownload, it is null and the current mExecutor is used instead.
        ExecutorService executor = mWorkerExecutor.get();
        synchronized (this) {
            if (executor == null) {
                executor = mExecutor;
            }
            // mExecutor is cleared only when it is the executor being stopped, so a newer
            // download's executor stays reachable for its own cancel.
            if (executor == mExecutor) {
                mExecutor = null;
            }
        }
        if (executor != null) {
            executor.shutdown();
            try {
                // The running task gets up to one second to finish after shutdown; after that,
                // shutdownNow interrupts it.
                if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * マルチメディアファイルダウンロード
     *
     * @param requestManager
     * @param contentId
     * @param handler
     * @param listener
     */
    private void download(
            final WebRequestManager requestManager,
            final String contentId,
            final Handler handler,
            final FileDownloadCallback listener) {
        try {
            // doInBackground catches its own exceptions and encodes them in the Result, which is
            // then handed to the starting thread's Looper while this worker goes on to its
            // cleanup.
            final Result result = doInBackground(requestManager, contentId, listener);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result, listener);
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            // Cleanup runs whether or not the post happened: the request manager first, then this
            // worker's own executor.
            if (requestManager != null) {
                requestManager.shutdown();
            }
            shutdown();
        }
    }

    /**
     * マルチメディアファイルダウンロード
     *
     * @param requestManager
     * @param contentId
     * @param listener
     * @return 結果
     */
    private Result doInBackground(
            WebRequestManager requestManager,
            String contentId,
            FileDownloadCallback listener) {

        FileDownloadResultCode resultCode = FileDownloadResultCode.UNKNOWN;
        File tmpFile = null;
        File dstFile = null;
        String dstFilePath = null;

        try {

            if (requestManager == null) {
                throw new IllegalArgumentException("requestManager == null");
            }

            if (TextUtils.isEmpty(contentId)) {
                throw new IllegalArgumentException("contentId == empty");
            }

            // コンテンツ情報を取得
            ContentDto content = getContentInfo(requestManager, contentId);
            // getContentInfo returns null only when a wrapped WebRequestException carried
            // SUCCEEDED; this check reports that case as UNKNOWN.
            if (content == null) {
                throw new IllegalStateException("content == null");
            }

            if (TextUtils.isEmpty(content.mId)) {
                throw new IllegalStateException("content.mId == empty");
            }

            if (TextUtils.isEmpty(content.mFileName)) {
                throw new IllegalStateException("content.mFileName == empty");
            }

            // A size of zero or less is rejected here because getTmpFilePath compares it with free
            // space and downloadSourceFile passes it to the fetcher.
            if (content.mFileSize <= 0) {
                throw new IllegalStateException("content.mFileSize == " + content.mFileSize);
            }

            // テンポラリーファイルのパスを取得
            tmpFile = getTmpFilePath(content.mFileSize);

            // テンポラリーファイルに保存
            resultCode = downloadSourceFile(requestManager, content, tmpFile, listener);

            // Only a fully successful fetch is renamed; any other code leaves tmpFile set, so the
            // finally block deletes it.
            if (FileDownloadResultCode.SUCCEEDED == resultCode) {
                // 保存先ファイルのパスを取得
                dstFile = getDstFilePath(content.mFileName);
                if (dstFile == null) {
                    throw new IllegalStateException("dstFile == null");
                }

                // テンポラリーファイルを正式なファイル名に変更
                boolean result = tmpFile.renameTo(dstFile);
                // Temp and destination paths both come from getDownloadDirectory, so this rename
                // stays within one directory.
                if (!result) {
                    throw new IOException("src: " + tmpFile + " dst:" + dstFile);
                }
                // After a successful rename the temp path no longer names the data, so it is
                // dropped from cleanup and only dstFile remains a candidate for deletion.
                tmpFile = null;

                // dstFilePath is set only on this success path, so Result carries a null path for
                // every other code.
                dstFilePath = dstFile.getPath();
            }

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.INVALID_ARG;

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.UNKNOWN;

        } catch (IOException e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.IO_ERROR;

        } catch (NotEnoughSpaceException e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.DISK_FULL;

        } catch (WebRequestException e) {
            // This case is not logged; its status is mapped through the ResponseStatus overload.
            // Example: a timeout in getContentInfo throws with UNKNOWN, which becomes
            // UNKNOWN_NETWORK_ERROR.
            WebRequestManager.ResponseStatus status = e.getResponseStatus();
            resultCode = getFileDownloadError(status);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.UNKNOWN;

        } finally {
            // On any non-success both candidate files are deleted. A success is kept even when
            // cancel was requested, because the file is by then under its final name.
            if (FileDownloadResultCode.SUCCEEDED != resultCode) {
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                if (dstFile != null) {
                    dstFile.delete();
                }
                // A pending cancel replaces whatever failure code the interrupted work produced.
                if (mIsCanceled) {
                    resultCode = FileDownloadResultCode.CANCELED;
                }
            }
        }

        return new Result(resultCode, dstFilePath);
    }

    /**
     * Maps a network response status by name. Any status not listed, including UNKNOWN, becomes
     * UNKNOWN_NETWORK_ERROR.
     */
    private FileDownloadResultCode getFileDownloadError(WebRequestManager.ResponseStatus responseStatus) {
        FileDownloadResultCode resultCode;

        switch (responseStatus) {
        case SUCCEEDED:
            resultCode = FileDownloadResultCode.SUCCEEDED;
            break;
        case CONNECTION_ERROR:
            resultCode = FileDownloadResultCode.CONNECTION_ERROR;
            break;
        case CLIENT_ERROR:
            resultCode = FileDownloadResultCode.CLIENT_ERROR;
            break;
        case NOT_FOUND:
            resultCode = FileDownloadResultCode.NOT_FOUND;
            break;
        case SERVER_ERROR:
            resultCode = FileDownloadResultCode.SERVER_ERROR;
            break;
        case SERVICE_UNAVAILABLE:
            resultCode = FileDownloadResultCode.SERVICE_UNAVAILABLE;
            break;
        default:
            resultCode = FileDownloadResultCode.UNKNOWN_NETWORK_ERROR;
            break;
        }

        return resultCode;
    }

    /**
     * Maps a file fetch status, with unlisted statuses becoming UNKNOWN. downloadSourceFile uses
     * it when the response status gives no usable error.
     */
    private FileDownloadResultCode getFileDownloadError(FetchFileResult.FetchStatus fetchStatus) {
        FileDownloadResultCode resultCode;

        switch (fetchStatus) {
        case SUCCEEDED:
            resultCode = FileDownloadResultCode.SUCCEEDED;
            break;
        case CANCELED:
            resultCode = FileDownloadResultCode.CANCELED;
            break;
        case FILE_NOT_FOUND:
            resultCode = FileDownloadResultCode.FILE_NOT_FOUND;
            break;
        case IO_ERROR:
            resultCode = FileDownloadResultCode.IO_ERROR;
            break;
        default:
            resultCode = FileDownloadResultCode.UNKNOWN;
            break;
        }

        return resultCode;
    }

    /**
     * コンテンツ情報の取得
     *
     * @param requestManager
     * @param contentId
     * @return ContentDto
     * @throws WebRequestException
     */
    private ContentDto getContentInfo(WebRequestManager requestManager, String contentId) throws WebRequestException {
        // Stays UNKNOWN unless the request succeeds or a wrapped WebRequestException supplies its
        // own status; anything other than SUCCEEDED is rethrown as WebRequestException below.
        WebRequestManager.ResponseStatus responseStatus = WebRequestManager.ResponseStatus.UNKNOWN;
        WebRequestFuture<LibraryItemResult> future = null;
        ContentDto content = null;

        try {
            future = requestManager.postLibraryItemRequest(contentId, null, null, null);

            // Blocks this worker for at most REQUEST_TIMEOUT_SECONDS.
            LibraryItemResult result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            if (result.mItem == null) {
                throw new IllegalStateException("result.mItem == null");
            }

            if (TextUtils.isEmpty(result.mItem.mId)) {
                throw new IllegalStateException("result.mItem.mId == empty");
            }

            content = new ContentDto(result.mItem);
            responseStatus = WebRequestManager.ResponseStatus.SUCCEEDED;

        } catch (IllegalStateException e) {
            // A malformed response is only logged and leaves the status UNKNOWN.
            PmoLog.e(TAG, e);

        } catch (TimeoutException e) {
            PmoLog.e(TAG, e);
            // future is non-null here, because only getResult can throw TimeoutException.
            future.cancel();

        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);
            Throwable cause = e.getCause();
            // A failed request keeps its own status. Example: NOT_FOUND is rethrown and later
            // becomes FileDownloadResultCode.NOT_FOUND.
            if ((cause != null) && (cause instanceof WebRequestException)) {
                WebRequestException requestException = (WebRequestException) cause;
                responseStatus = requestException.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException: " + responseStatus);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // If a wrapped exception carried SUCCEEDED, nothing is thrown and a null content is
        // returned, which doInBackground rejects.
        if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
            throw new WebRequestException(responseStatus);
        }

        return content;
    }

    /**
     * テンポラリーファイルパスの取得
     *
     * @param srcFileSize クラウドから取得される元コンテンツファイルのサイズ[byte]
     * @return ファイル
     * @throws IOException
     * @throws NotEnoughSpaceException
     * @throws IllegalStateException
     */
    private File getTmpFilePath(long srcFileSize)
            throws IOException, NotEnoughSpaceException, IllegalStateException {

        if (srcFileSize <= 0) {
            throw new IllegalStateException("illegal srcFileSize" + ": " + srcFileSize);
        }

        File dirPath = getDownloadDirectory();

        if (dirPath == null || !dirPath.isDirectory()) {
            throw new IllegalStateException("illegal dirPath" + ": " + dirPath);
        }

        // getFreeSpace counts all unallocated bytes, and a size equal to the free space passes.
        // Example: 500 bytes needed with 400 free throws NotEnoughSpaceException, which
        // doInBackground reports as DISK_FULL.
        long dirSize = dirPath.getFreeSpace();
        if (srcFileSize > dirSize) {
            throw new NotEnoughSpaceException("file: " + srcFileSize + " space: " + dirSize);
        }

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. Names are to the
        // second, so two downloads started in the same second ask FileUtil for the same base name.
        String dateString = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = dateString + ".tmp";
        File path = FileUtil.getAvailableFilePath(dirPath, fileName, MAX_FILE_NUM);

        return path;
    }

    private File getDownloadDirectory() throws IOException {
        String directoryType = Environment.DIRECTORY_DOWNLOADS;

        // This is the shared public Downloads directory on external storage;
        // FileUtil.createDirectory is called on it before callers check that it is a directory.
        File dirPath = Environment.getExternalStoragePublicDirectory(directoryType);
        FileUtil.createDirectory(dirPath);

        return dirPath;
    }

    /**
     * 保存ファイルパスの取得
     *
     * @param srcFileName クラウドから取得される元コンテンツファイル名
     * @return ファイル
     * @throws IOException
     * @throws NotEnoughSpaceException
     * @throws IllegalStateException
     */
    private File getDstFilePath(String srcFileName)
            throws IOException, NotEnoughSpaceException, IllegalStateException {

        if (TextUtils.isEmpty(srcFileName)) {
            throw new IllegalStateException("srcFileName == empty");
        }

        File dirPath = getDownloadDirectory();

        if (dirPath == null || !dirPath.isDirectory()) {
            throw new IllegalStateException("illegal dirPath" + ": " + dirPath);
        }

        // The server's file name is used as the base name exactly as received.
        File path = FileUtil.getAvailableFilePath(dirPath, srcFileName, MAX_FILE_NUM);

        return path;
    }

    /**
     * Builds a fallback path in the Downloads directory from the current timestamp plus the
     * extension of dstFilePath. Example: a path ending in .jpg gives a name of the form
     * yyyy-MM-dd-HHmmss.jpg, while a path with no extension throws IllegalStateException.
     */
    private File getAnotherFilePath(String dstFilePath)
            throws IOException, NotEnoughSpaceException, IllegalStateException {

        if (TextUtils.isEmpty(dstFilePath)) {
            throw new IllegalStateException("dstFilePath == empty");
        }

        File dirPath = getDownloadDirectory();
        if (dirPath == null || !dirPath.isDirectory()) {
            throw new IllegalStateException("illegal dirPath" + ": " + dirPath);
        }

        String fileExt = FileUtil.getFileExt(dstFilePath);
        if (TextUtils.isEmpty(fileExt)) {
            throw new IllegalStateException("fileExt == empty");
        }

        String dateString = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = dateString + "." + fileExt;

        File path = FileUtil.getAvailableFilePath(dirPath, fileName, MAX_FILE_NUM);

        return path;
    }

    /**
     * メインファイルの取得
     *
     * @param requestManager
     * @param content
     * @param outFile
     * @param listener
     * @return 結果
     */
    private FileDownloadResultCode downloadSourceFile(
            WebRequestManager requestManager,
            ContentDto content,
            File outFile,
            final FileDownloadCallback listener) {

        FileDownloadResultCode resultCode = FileDownloadResultCode.UNKNOWN;

        try {

            // Arguments are checked again here, and each failed check is returned as INVALID_ARG
            // rather than thrown.
            if (requestManager == null) {
                throw new IllegalArgumentException("requestManager == null");
            }

            if (content == null) {
                throw new IllegalArgumentException("content == null");
            }

            if (TextUtils.isEmpty(content.mId)) {
                throw new IllegalArgumentException("content.mId == empty");
            }

            if (outFile == null) {
                throw new IllegalArgumentException("outFile == null");
             }

            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }

            PmoSourceFileFetcher fileFetcher = new PmoSourceFileFetcher();

            FetchFileResult result = fileFetcher.fetchSourceFile(
                                                    requestManager,
                                                    content.mId,
                                                    content.mFileSize,
                                                    outFile,
                                                    new PmoSourceFileFetcher.OnFetchListener() {
                // Progress goes straight to the listener without passing through the Handler.
                public void onProgress(int percentage) {
                    listener.onProgress(percentage);
                }
            });

            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // Success requires both the response status and the fetch status to be SUCCEEDED.
            if ((result.responseStatus == WebRequestManager.ResponseStatus.SUCCEEDED)
                    && (result.fetchStatus == FetchFileResult.FetchStatus.SUCCEEDED)) {
                resultCode = FileDownloadResultCode.SUCCEEDED;
            } else {
                // Example: response SUCCEEDED with fetch IO_ERROR first maps to SUCCEEDED and is
                // then replaced by IO_ERROR, while response NOT_FOUND stays NOT_FOUND whatever the
                // fetch status.
                resultCode = getFileDownloadError(result.responseStatus);
                // A failure without an HTTP status, or with a succeeded one, takes its code from the
                // fetch status.
                if ((result.responseStatus == WebRequestManager.ResponseStatus.UNKNOWN)
                        || (resultCode == FileDownloadResultCode.SUCCEEDED)) {
                    resultCode = getFileDownloadError(result.fetchStatus);
                }
            }

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.INVALID_ARG;

        } catch (IllegalStateException e) {
            // Other runtime exceptions are not caught here; they reach doInBackground's generic
            // handler and become UNKNOWN.
            PmoLog.e(TAG, e);
            resultCode = FileDownloadResultCode.UNKNOWN;
        }

        return resultCode;
    }

    private void notifyResult(
            FileDownloadResultCode resuntCode,
            String downloadedFilePath,
            FileDownloadCallback listener) {

        // Exceptions thrown by the listener are logged and swallowed so they do not propagate into
        // the caller.
        if (listener != null) {
            try {
                listener.onFinished(resuntCode, downloadedFilePath);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * Runs on the Handler's thread. A success is reported only from the media store registration
     * callback, with the registered path, while every failure, including a failed registration, is
     * reported here with a null path.
     */
    protected void onPostExecute(final Result result, final FileDownloadCallback listener) {

        FileDownloadResultCode resultCode = FileDownloadResultCode.UNKNOWN;

        try {
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            resultCode = result.mResultCode;
            String filePath = result.mDownloadedFilePath;

            // A non-success code is sent to the outer catch, which keeps that code and notifies
            // with it.
            if (resultCode != FileDownloadResultCode.SUCCEEDED) {
                throw new IllegalStateException("resultCode: " + resultCode);
            }

            if (TextUtils.isEmpty(filePath)) {
                throw new IllegalStateException("filePath == empty");
            }

            try {
                final String registeredPath = filePath;
                MediaStoreUtil.registerContentByScanningFile(
                        PmoApplication.getApplication(),
                        filePath,
                        new MediaStoreUtil.OnRegisterFileCompletedListener() {
                    @Override
                    public void onRegisterCompleted(String path, Uri mediaUri) {
                        // result.mResultCode is SUCCEEDED here because the checks above passed.
                        notifyResult(result.mResultCode, registeredPath, listener);
                    }
                });

            } catch (Exception e) {
                PmoLog.e(TAG, e);

                // If the first registration throws, the file is renamed to a timestamped name with
                // the same extension and registered under that new path, which is also the path
                // the listener receives.
                File file = getAnotherFilePath(filePath);
                if (!new File(filePath).renameTo(file)) {
                    throw new IOException("src: " + filePath + " dst:" + file);
                }
                final String registeredPath = file.getPath();
                MediaStoreUtil.registerContentByScanningFile(
                        PmoApplication.getApplication(),
                        registeredPath,
                        new MediaStoreUtil.OnRegisterFileCompletedListener() {
                    @Override
                    public void onRegisterCompleted(String path, Uri mediaUri) {
                        notifyResult(result.mResultCode, registeredPath, listener);
                    }
                });
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A failure after the checks passed turns SUCCEEDED into UNKNOWN so the listener still
            // hears of it; an earlier non-success keeps its own code.
            if (resultCode == FileDownloadResultCode.SUCCEEDED) {
                resultCode = FileDownloadResultCode.UNKNOWN;
            }
        }

        // Skipped on success, because the registration callback sends onFinished for that case.
        if (resultCode != FileDownloadResultCode.SUCCEEDED) {
            notifyResult(resultCode, null, listener);
        }
    }

    /**
     * Carries doInBackground's outcome to onPostExecute; the path is null unless the code is
     * SUCCEEDED.
     */
    private static class Result {
        public FileDownloadResultCode mResultCode;
        public String mDownloadedFilePath;

        public Result(FileDownloadResultCode resuntCode, String downloadedFilePath) {
            mResultCode = resuntCode;
            mDownloadedFilePath = downloadedFilePath;
        }
    }
}
