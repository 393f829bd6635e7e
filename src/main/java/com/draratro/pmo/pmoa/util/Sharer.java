/*
 * Downloads a list of content IDs one at a time, then hands the local files to another app through
 * a share intent. shareFile checks its arguments and resets the per-run state. It shows a one-time
 * confirmation if needed, and startShareFile then opens a progress dialog with a Cancel button.
 * runShareProcess is the loop: each download callback appends a path and re-enters it, and once
 * every ID is downloaded, shareContents registers the files with the media store and starts the
 * intent. Any error or cancel sets mErrorOccurred, deletes the files downloaded so far and ends
 * the loop at its next step.
 */
package com.draratro.pmo.pmoa.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.download.FileDownloadCallback;
import com.draratro.pmo.pmoa.util.download.FileDownloadResultCode;
import com.draratro.pmo.pmoa.util.download.ProxyFileDownloader;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.File;
import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class Sharer {

    private static final String TAG = Sharer.class.getSimpleName();

    /**
     * A new downloader is created for each item, so a cancel reaches only the download currently
     * in flight.
     */
    private ProxyFileDownloader mFileDownloader;

    /**
     * Non-null while a run is showing progress; it is dismissed and cleared when the loop ends.
     */
    private AlertDialog mShareCancelDialog;
    /**
     * Local paths of finished downloads, in the same order as mContentIdList; its size is also the
     * index of the next ID to fetch.
     */
    private ArrayList<String> mDownloadedContents;

    private Context mContext;
    private PmoWebImageCache mWebConnect;
    private ArrayList<String> mContentIdList;

    /**
     * Once set, the next runShareProcess call stops the loop instead of downloading further.
     */
    private boolean mErrorOccurred = false;

    public interface ShareStatusListener {
        void onFinished();

        void onCancelled();
    }

    /**
     * Throws IllegalArgumentException for a null context or webConnect, or for a null or empty
     * list (both report the same message). The fields are overwritten on each call, so the
     * instance can be reused for a new run.
     */
    public void shareFile(Context context, PmoWebImageCache webConnect, ArrayList<String> contentIdList,
            ShareStatusListener listener) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (webConnect == null) {
            throw new IllegalArgumentException("webConnect == null");
        }
        if (contentIdList == null || contentIdList.isEmpty()) {
            throw new IllegalArgumentException("contentIdList == null");
        }

        mContext = context;
        mWebConnect = webConnect;
        mContentIdList = contentIdList;
        mFileDownloader = null;
        mShareCancelDialog = null;
        mDownloadedContents = new ArrayList<String>();
        mErrorOccurred = false;

        // The confirmation appears only until the user accepts it once, because OK stores the
        // flag.
        boolean isConfirmed = AppSettingStore.getInstance(context).hasShareConfirmDialogDisplayed();
        if (!isConfirmed) {
            showShareConfirmDialog(context, listener);
        }
        else {
            startShareFile(listener);
        }
    }

    private void showShareConfirmDialog(final Context context, final ShareStatusListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.str_notetitle_general_sharemediafiles)
                .setMessage(R.string.str_note_general_sharemediafiles)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppSettingStore.getInstance(context).setShareConfirmDialogDisplayed();
                        startShareFile(listener);
                    }
                }).setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                    // Cancel here only reports onCancelled, since no download has started yet.
                    // Dismissing with Back, which setCancelable(true) allows, calls no listener
                    // method.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        dialog.show();
    }

    private void startShareFile(final ShareStatusListener listener) {

        SiteCatalystHelper.sendPageName("UI-DL-ITEM_PROGRESS");

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(R.string.str_status_preparingshare)
                .setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelFileDownload();
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });

        mShareCancelDialog = builder.create();
        mShareCancelDialog.setCanceledOnTouchOutside(false);
        // Back and outside touches are ignored, so the Cancel button is the only way to stop. It
        // sets the error flag, stops the current download and deletes the finished files.
        mShareCancelDialog.setCancelable(false);
        mShareCancelDialog.show();

        // This first call starts item 0; later calls come from the download callbacks.
        runShareProcess(listener);
    }

    private void cancelFileDownload() {
        // The flag is set before anything else, so any later callback into runShareProcess ends
        // the loop instead of fetching the next ID.
        mErrorOccurred = true;

        if (mFileDownloader != null) {
            mFileDownloader.cancelFileDownload();
        }

        // Only files that have already finished are deleted; the list itself is not cleared.
        deleteDownloadedFiles();
    }

    private void deleteDownloadedFiles() {
        for (String filePath : mDownloadedContents) {
            File failedFile = new File(filePath);
            failedFile.delete();
        }
    }

    /**
     * Every error path also runs cancelFileDownload, so the files downloaded so far are deleted
     * before the toast appears.
     */
    private void showError(int stringId) {
        mErrorOccurred = true;
        cancelFileDownload();
        if (mContext != null) {
            Toast.makeText(mContext, stringId, Toast.LENGTH_LONG).show();
        }
    }

    private void runShareProcess(final ShareStatusListener listener) {

        // The error path only dismisses the progress dialog; the listener is not called here.
        if (mErrorOccurred) {
            if (mShareCancelDialog != null) {
                mShareCancelDialog.dismiss();
                mShareCancelDialog = null;
            }
        }
        else {
            // With 3 IDs and 2 paths stored, targetIndex is 2 and the third ID is fetched; with 3
            // paths stored, the files are shared instead.
            if (mDownloadedContents.size() < mContentIdList.size()) {
                int targetIndex = mDownloadedContents.size();
                String contentId = mContentIdList.get(targetIndex);
                startFileDownload(contentId, listener);
            }
            else {
                // shareContents may complete in its scan callback, but the dialog is dismissed as
                // soon as this call returns.
                shareContents(mDownloadedContents, listener);

                if (mShareCancelDialog != null) {
                    mShareCancelDialog.dismiss();
                    mShareCancelDialog = null;
                }
            }
        }
    }

    private void shareContents(ArrayList<String> filePathList, final ShareStatusListener listener) {
        SiteCatalystHelper.sendEvent("ShareItemToOtherApp", "ShareItemToOtherApp", "Finish");

        try {
            // A failed cast or a null application context falls into the catch below.
            PmoApplication pmoApp = (PmoApplication) mContext.getApplicationContext();
            if (pmoApp == null) {
                throw new IllegalStateException("pmoApp == null");
            }

            UploadModelHelper.addIgnoreItemsBySharer(pmoApp, filePathList);

            // Scanning the files gives content URIs and one MIME type, and the stream intent is
            // built from those.
            MediaStoreUtil.registerContentByScanningFileList(pmoApp, filePathList,
                    new MediaStoreUtil.OnRegisterFileListCompletedListener() {
                        @Override
                        public void onRegisterFileListCompleted(ArrayList<String> filePathList,
                                ArrayList<Uri> uriList, String mimeType) {

                            Intent intent = ShareUtil.createIntentToShareBinaryFromUriList(uriList, mimeType);
                            if (intent != null) {
                                mContext.startActivity(intent);
                            }
                            else {
                                // A null intent (no URIs or no type) is treated as an error, which
                                // deletes the downloaded files; onFinished follows in either case.
                                showError(R.string.str_error_general_tryagainlater);
                            }

                            if (listener != null) {
                                listener.onFinished();
                            }
                        }
                    });
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            showError(R.string.str_error_general_tryagainlater);
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    private void startFileDownload(String contentId, final ShareStatusListener listener) {

        // An empty ID counts as a failure: showError sets the flag, so the immediate
        // runShareProcess call just dismisses the dialog.
        if (TextUtils.isEmpty(contentId)) {
            showError(R.string.str_error_general_tryagainlater);
            runShareProcess(listener);
        }
        else {
            FileDownloadCallback fileDownloadListener = new FileDownloadCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinished(FileDownloadResultCode result, String filePath) {
                    onFinishDownloadProcess(result, filePath, listener);
                }
            };

            mFileDownloader = new ProxyFileDownloader(mWebConnect);
            mFileDownloader.startFileDownload(contentId, fileDownloadListener);
        }
    }

    private void onFinishDownloadProcess(FileDownloadResultCode result, String filePath,
            final ShareStatusListener listener) {

        // showFileDownloadError returns true only for SUCCEEDED with a non-empty path, and only
        // then is the path appended. On failure the flag is already set, so runShareProcess ends
        // the loop.
        if (showFileDownloadError(result, filePath)) {
            mDownloadedContents.add(filePath);
        }
        runShareProcess(listener);
    }

    private boolean showFileDownloadError(FileDownloadResultCode result, String filePath) {

        boolean res = false;

        if (FileDownloadResultCode.SUCCEEDED == result && !TextUtils.isEmpty(filePath)) {
            res = true;
        }
        else if (FileDownloadResultCode.CANCELED == result) {
            // A cancelled download shows the Cancel button label as its toast text.
            showError(R.string.str_btn_cancel);
        }
        else if (FileDownloadResultCode.DISK_NOT_FOUND == result) {
            showError(R.string.str_error_general_nosdcard);
        }
        else if (FileDownloadResultCode.DISK_FULL == result) {
            showError(R.string.str_error_general_devicelimit);
        }
        else {
            // Any result code not listed above is reported with the no-network message.
            showError(R.string.str_error_general_nonetwork);
        }

        return res;
    }
}
