/*
 * Runs a queued manual upload on the IntentService worker thread, taking items one at a time from
 * the queue in ManualUploadModel. For each item it hashes the file, updates the JPEG created date,
 * resizes it into a proxy file when needed, uploads it, and adds the new item to an album or
 * shared collection. The outcome is then recorded back in the model. The model's reply decides
 * whether the thread pauses ten seconds, with the status set to pause, before taking the next
 * item. A fatal item error or any other exception ends the whole run, and the model's upload
 * status is closed on every exit.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.exception.UploadIntentServiceException;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.upload.model.ManualUploadModel;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ManualUploadIntentService extends IntentService {
    private static final String TAG = ManualUploadIntentService.class.getSimpleName();
    /**
     * Holds resized proxy copies and is used for resizing, for per-item cleanup and for clearing
     * before a retry pause; if its constructor throws IOException the field stays null and the
     * error is only logged.
     */
    private UploadProxyFileManager mProxyFileManager;

    /**
     * Each call queues one more intent, and IntentService handles queued intents one after another
     * on a single worker thread, so a second start during a run causes another full pass after the
     * first ends.
     */
    public static void startUploadService(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        Intent serviceIntent = new Intent(context, ManualUploadIntentService.class);
        context.startService(serviceIntent);
    }

    public ManualUploadIntentService() {
        // The class's simple name becomes the name of the worker thread.
        super(ManualUploadIntentService.class.getSimpleName());
        try {
            mProxyFileManager = new UploadProxyFileManager();
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PmoLog.d(TAG, "start");
        try {
            // Any exception escaping execUpload is only logged, so a failed run does not crash the
            // service; "end" is logged on every path.
            execUpload();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            PmoLog.d(TAG, "end");
        }
    }

    private void execUpload() {
        ManualUploadModel model = ManualUploadModel.getInstance(this);
        try {
            //--------------------------
            // check and Update status
            //--------------------------
            if (!model.hasUploadableItem()) {
                // An empty queue at the start is treated as an error: the catch below shows
                // progress notification 3, and the finally still calls updateUploadStatus_End.
                throw new IllegalStateException("manual upload queue is empty.");

            } else {
                model.updateUploadStatus_Start();
            }

            //------------------------------
            // exec upload each upload item
            //------------------------------
            UploadItemDto tmpUploadItem;
            //----- exec while ----------------------------------
            while (true) {
                //----- get next item ---------------
                tmpUploadItem = model.cloneNextUploadItem();
                // A null item is the only normal exit from the loop; results for non-null items
                // are written into tmpUploadItem's fields and reported to the model in
                // uploadOneItem's finally.
                if (tmpUploadItem == null) {
                    PmoLog.d(TAG, "manual upload queue is empty.");
                    // When the queue is drained, progress notification 2 is shown and the recall
                    // widget is told the upload finished before the loop breaks.
                    UploadServiceUtil.showNotificationForUploadProgress(getApplicationContext(), 2);
                    RecallWidgetControlService.sendActionUploadFinish(getApplicationContext());
                    break;

                } else {
                    UploadServiceUtil.showNotificationForUploadProgress(getApplicationContext(), 1);
                }

                //----- exec upload 1 item ------------
                boolean isNeedRetrySleep;
                // True is the model's verdict from updateUploadOneItemStatus_UploadFinished; the
                // loop then logs the item result as a retry and pauses before fetching the next
                // item.
                isNeedRetrySleep = uploadOneItem(model, tmpUploadItem);

                //----- sleep ------------------------
                if (isNeedRetrySleep) {
                    PmoLog.e(TAG, "retry! uploadResult = " + tmpUploadItem.mResult);
                    pauseThreadForRetry(model);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            UploadServiceUtil.showNotificationForUploadProgress(getApplicationContext(), 3);

        } finally {
            // Runs on every exit from the try, including the empty-queue and fatal-error paths.
            model.updateUploadStatus_End();
        }
    }

    private boolean uploadOneItem(@NonNull ManualUploadModel model,
                                  @NonNull UploadItemDto tmpItem) throws UploadIntentServiceException {
        boolean isNeedRetrySleep;
        try {
            // The item is marked as started by its source path before any check, so the finally
            // can report a result for that same path.
            model.updateUploadOneItemStatus_StartUpload(tmpItem.mSrcPath);

            // Throws UploadIntentServiceException when the model refuses this item; its
            // mIsFatalError flag decides below whether the run stops.
            UploadServiceUtil.checkExecuteUploadOneItemOrThrow(model, tmpItem);

            uploadOneItemCore(model, tmpItem);

            afterUploadOneItem(model, tmpItem);

        } catch (UploadIntentServiceException e) {
            PmoLog.e(TAG, "file path : " + tmpItem.mSrcPath + ", item result : " + tmpItem.mResult);
            // A non-fatal UploadIntentServiceException is swallowed: the item's mResult as set so
            // far is recorded, and the loop moves on. A fatal one propagates to execUpload, which
            // ends the run.
            if (e.mIsFatalError) {
                PmoLog.e(TAG, "mIsStopUploadProcess is true.");
                throw e;
            }

        } catch (Exception e) {
            PmoLog.e(TAG, "file path : " + tmpItem.mSrcPath + ", item result : " + tmpItem.mResult);
            // Other exceptions also end the run, but only after the finally has recorded the item.
            throw e;

        } finally {
            // Runs whether the item succeeded, failed softly or threw; when an exception leaves
            // the method, the retry flag computed here is discarded.
            isNeedRetrySleep = model.updateUploadOneItemStatus_UploadFinished(
                    tmpItem.mSrcPath, tmpItem.mResult, tmpItem.mPmoItemId, null, tmpItem.mHash, tmpItem.mHashVer, this);
        }

        return isNeedRetrySleep;
    }

    private void uploadOneItemCore(@NonNull ManualUploadModel model, @NonNull UploadItemDto tmpItem) throws UploadIntentServiceException {
        // Declared outside the try so the finally can delete the proxy even when the upload or the
        // collection step throws.
        String resizedImagePath = null;
        try {
            // Hash values
            UploadServiceUtil.generateHashValues(tmpItem);

            // Created date (JPEG only)
            UploadServiceUtil.updateCreatedDateIfJpegFile(tmpItem);

            // Resize
            AccountInfoDto accountInfo = AccountManager.getMyAccountInfo(this);
            if (accountInfo == null) {
                // This is a plain IllegalStateException rather than an
                // UploadIntentServiceException, so it ends the whole run, not just this item.
                throw new IllegalStateException("accountInfo is null");
            }
            resizedImagePath = UploadServiceUtil.resizeImageIfNeed(
                    true, this, mProxyFileManager, accountInfo, tmpItem);
            // An empty or null result means no resize happened, and the original file at mSrcPath
            // is sent; otherwise the proxy path is sent.
            String uploadPath = TextUtils.isEmpty(resizedImagePath) ? tmpItem.mSrcPath : resizedImagePath;

            // Upload
            WebRequestManager reqMgr = model.getRequestManager(this);
            // addToCollectionIfNeeded requires tmpItem.mPmoItemId to be non-empty after this call;
            // otherwise it throws IllegalStateException and the run ends.
            UploadServiceUtil.uploadOneItemRequest(reqMgr, model, tmpItem, uploadPath, null);

            // Add To Collection
            addToCollectionIfNeeded(reqMgr, tmpItem);

        } finally {
            // Only a proxy created for this item is deleted here; mSrcPath is never passed.
            if (!TextUtils.isEmpty(resizedImagePath)) {
                UploadServiceUtil.clearProxyFile(mProxyFileManager, resizedImagePath);
            }
        }
    }

    private void afterUploadOneItem(@NonNull ManualUploadModel model, @NonNull UploadItemDto tmpItem) throws UploadIntentServiceException {
        //===== check fatal error ==============================
        //----- model --------------------------
        UploadServiceUtil.checkExecuteUploadOneItemOrThrow(model, tmpItem);
        //----- item result --------------------
        UploadServiceUtil.checkFatalErrorOrThrow(this, tmpItem.mResult);

        //======= Send Broadcast ================================
        if (tmpItem.mResult == UploadItemResult.SUCCEEDED) {
            Intent intent = new Intent();
            intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_A_MANUAL_UPLOAD_SUCCEEDED");
            intent.putExtra("INTENT_KEY_UPLOAD_NEW_ITEM_ID", tmpItem.mPmoItemId);
            intent.putExtra("INTENT_KEY_UPLOAD_MY_COLLECTION_ID", (tmpItem.mAlbumId == null) ? "" : tmpItem.mAlbumId);
            intent.putExtra("INTENT_KEY_UPLOAD_SS_COLLECTION_ID", (tmpItem.mSsCollectionId == null) ? "" : tmpItem.mSsCollectionId);
            this.getBaseContext().sendBroadcast(intent);
        }
    }

    // Adds the uploaded item to its album or shared collection, if one is set
    private void addToCollectionIfNeeded(
            @NonNull WebRequestManager reqMgr, @NonNull UploadItemDto tmpItem) throws UploadIntentServiceException {
        //===== check =================================
        String uploadedPmoItemId = tmpItem.mPmoItemId;
        // Like the missing account info, this IllegalStateException ends the whole run rather than
        // just this item.
        if (TextUtils.isEmpty(uploadedPmoItemId)) {
            throw new IllegalStateException("uploadedItemId is empty.");
        }

        String myCollectionId = tmpItem.mAlbumId;
        String ssCollectionId = tmpItem.mSsCollectionId;
        // An item may target at most one collection: both ids set is rejected, and neither set
        // skips the adding step.
        if (!TextUtils.isEmpty(myCollectionId) && !TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalStateException("!isEmpty(albumId && ssCollectionId)");
        }

        //===== add =====================================
        if (!TextUtils.isEmpty(myCollectionId)) {
            addToAlbum(reqMgr, myCollectionId, uploadedPmoItemId);

        } else if (!TextUtils.isEmpty(ssCollectionId)) {
            addToSsCollection(reqMgr, tmpItem, ssCollectionId, uploadedPmoItemId);
        }
    }

    private void addToAlbum(@NonNull WebRequestManager reqMgr,
                            @NonNull String albumId, @NonNull String addingPmoItemId) {
        List<String> contents = new ArrayList<>();
        contents.add(addingPmoItemId);
        try {
            WebRequestFuture<AddAlbumItemsResult> future = reqMgr.postAddAlbumItemsRequest(
                    albumId, contents, null, null);
            // Waits up to 30 seconds. A timeout, an error or the result itself is only logged, so
            // an album failure never changes the item's result.
            future.getResult(30L, TimeUnit.SECONDS);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void addToSsCollection(@NonNull WebRequestManager reqMgr, @NonNull UploadItemDto tmpItem,
                                   @NonNull String ssCollectionId, @NonNull String addingPmoItemId)
            throws UploadIntentServiceException {
        // UNKNOWN remains on timeout, on interrupt, or when the failure cause is not a
        // WebRequestException; those cases reach default and are only logged.
        WebRequestManager.ResponseStatus response = WebRequestManager.ResponseStatus.UNKNOWN;
        try {
            List<String> contents = new ArrayList<>();
            contents.add(addingPmoItemId);

            WebRequestFuture<AddSsCollectionItemsResult> future =
                    reqMgr.postAddSsCollectionItemsRequest(ssCollectionId, contents, null, null);
            future.getResult(30L, TimeUnit.SECONDS);
            response = WebRequestManager.ResponseStatus.SUCCEEDED;

        } catch (TimeoutException | InterruptedException e) {
            PmoLog.e(TAG, e);

        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);
            Throwable throwable = e.getCause();
            if ((throwable != null) && (throwable instanceof WebRequestException)) {
                WebRequestException wre = (WebRequestException) throwable;
                response = wre.getResponseStatus();
            }
        }

        // Only LIMIT_REACHED and NOT_FOUND change the item: mResult is set and an exception is
        // thrown, and uploadOneItem then decides by mIsFatalError whether the run stops.
        switch (response) {
            case SUCCEEDED:
                break;

            case LIMIT_REACHED:
                tmpItem.mResult = UploadItemResult.OPEN_ALBUM_ITEM_FULL;
                throw new UploadIntentServiceException("OPEN_ALBUM_ITEM_FULL");

            case NOT_FOUND:
                tmpItem.mResult = UploadItemResult.OPEN_ALBUM_NOT_FOUND;
                throw new UploadIntentServiceException("OPEN_ALBUM_NOT_FOUND");

            default:
                PmoLog.e(TAG, "ResponseStatus: " + response);
                break;
        }
    }

    // Pauses the upload before the next retry unless the upload was canceled
    private void pauseThreadForRetry(@NonNull ManualUploadModel model) {
        // When the upload is canceled, the method returns at once and the loop goes straight back
        // to the queue without sleeping.
        if (model.isUploadCanceled()) {
            PmoLog.e(TAG, "is canceled. not pause.");
        } else {
            model.updateUploadStatus_Pause();
            try {
                PmoLog.i(TAG, "pause.");
                // Proxy files are cleared before waiting, while the status reads pause.
                UploadServiceUtil.clearProxyFile(mProxyFileManager, null);
                // 10000 ms is 10 seconds. An interrupt is only logged, and the finally restores
                // the start status, so the loop continues either way.
                Thread.sleep(10000L);//10 sec

            } catch (InterruptedException e) {
                PmoLog.e(TAG, e);

            } finally {
                PmoLog.i(TAG, "resume.");
                model.updateUploadStatus_Start();
            }
        }
    }
}
