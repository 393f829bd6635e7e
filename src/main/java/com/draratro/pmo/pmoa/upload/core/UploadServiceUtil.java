/*
 * Static helpers that an upload service uses to decide whether automatic upload may run, to
 * prepare each local item, to send it to the server and to turn the outcome into a result code.
 * Gating, the change-list checkpoint and saved dates all go through the per-user AppSettingStore.
 * An item passes through these helpers as one UploadItemDto: hashing, the EXIF date and an
 * optional proxy file fill it in, then uploadOneItemRequest posts the file, polls its progress and
 * hands the future to checkUploadFileRequestResult. Every failure path writes the item's mResult
 * before throwing UploadIntentServiceException, so callers can read the outcome from the item even
 * when an exception is thrown. An expired token clears the stored access token, sets a preference
 * flag and shows a notification.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.exception.NotSupportedException;
import com.draratro.pmo.pmoa.application.exception.UploadIntentServiceException;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.api.exception.UploadFileException;
import com.draratro.pmo.pmoa.pmolib.api.future.UploadFileFuture;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.upload.model.ManualUploadModel;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.upload.model.UploadModelBase;
import com.draratro.pmo.pmoa.util.NetworkUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;
import com.draratro.sqhash.SonyQuickHashException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Holds only static methods and the log tag; the private constructor keeps it from being
 * instantiated.
 */
public final class UploadServiceUtil {

    private static final String TAG = UploadServiceUtil.class.getSimpleName();

    private UploadServiceUtil() {
        super();
    }

    /**
     * The result is true only when every enabled restriction is met. An empty userId is the only
     * case that throws; everything inside the try, including a null store and errors from the
     * network or battery helpers, is logged at debug level and becomes false. Example: auto upload
     * on, mobile data not allowed, Wi-Fi off gives false.
     */
    public static boolean canAutoUploadBySetting(
            @NonNull final Context appContext,
            @NonNull final String userId)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId == empty");
        }

        // Starts as true and is set to false only by the catch block, so the early checks exit by
        // throwing rather than by returning.
        boolean bresult = true;

        try {
            final AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
            if (settings == null) {
                throw new IllegalStateException("settings == null");
            }

            // 理由が設定で自動アップロードOFFだった場合はリトライしない
            if (!settings.isAutoUploadEnbled()) {
                // NotSupportedException only moves control to the catch below, which turns it into
                // false.
                throw new NotSupportedException("Auto Upload Setting is Off");
            }

            // モバイルデータ通信可否
            if (!settings.canAutoUploadByMobileNetwork()) {
                // Wi-Fi is checked only when the setting forbids mobile data. If mobile upload is
                // allowed, any connection passes.
                final boolean isWifiEnabled = NetworkUtil.isWifiEnabled(appContext);
                if (!isWifiEnabled) {
                    throw new NotSupportedException("isWifiEnabled() == false");
                }
            }

            // 充電可否
            if (!settings.canAutoUploadIfNotCharging()) {
                // Charging is checked only when the setting forbids uploading on battery.
                boolean isCharging = UploadServiceBatteryStatus.isCharging(appContext);
                if (!isCharging) {
                    throw new NotSupportedException("isCharging() == false");
                }
            }
        } catch (Exception e) {
            PmoLog.d(TAG, e.getMessage());
            bresult = false;
        }

        return bresult;
    }

    /**
     * Pages through the server's updated-item list, 100 per request, starting from the stored
     * checkpoint. index counts the items received so far, and the loop repeats while total >
     * index. Example: a total of 250 gives pages of 100, 100 and 50, then index is 250 and the
     * loop ends. Returns null after a second out-of-range reply. On an expired token it returns
     * whatever was collected before it.
     */
    public static ArrayList<UpdatedItem> getUpdatedItemsList(
            @NonNull final Context appContext,
            @NonNull final String pmoUserId,
            @NonNull final UploadModelBase modelBase)
            throws IllegalArgumentException, UploadIntentServiceException {
        WebRequestManager requestMgr = modelBase.getRequestManager(appContext);
        if (requestMgr == null) {
            throw new IllegalArgumentException("requestMgr is null.");
        }
        if (TextUtils.isEmpty(pmoUserId)) {
            throw new IllegalArgumentException("pmoUserId is empty.");
        }

        // updatedList is cleared on an out-of-range reply so a full refetch does not repeat items.
        ArrayList<UpdatedItem> updatedList = new ArrayList<UpdatedItem>();
        int total = 0;
        int index = 0;

        // 初回は前回日時を引き継いでリクエストする
        String since = getLastUpdateCheckedDate(appContext, pmoUserId);
        String until = null;

        boolean bAlreadyRetired = false;
        do {
            // Runs before every page, so a cancel throws between requests and no new checkpoint is
            // saved.
            checkCancelOrThrow(modelBase);

            UpdatedItemsResult result = postUpdatedItemsRequestHelper(since, until, index, requestMgr);

            // The helper returns null on timeout or any exception, so all transport failures end
            // up here.
            if (result == null) {
                // HTTP失敗等、getResult()からはerrorが取れない
                throw new UploadIntentServiceException("ERROR: get updated item list.");
            } else if (result.mTokenExpired) {
                // Tokenの再発行が必要です。
                onTokenExpired(appContext);
                notifyUploadFailedByTokenExpired(appContext);
                // Leaves the loop with the counters as they were. If this is the first page, total
                // and index are both 0 and the list is empty, so the count check below passes but
                // no checkpoint is saved because until is still null.
                break;
            } else if (result.mOutOfRange) {
                // 範囲外のため、すべての写真を取得し直す
                if (bAlreadyRetired) {
                    PmoLog.e(TAG, "bAlreadyRetired.");
                    // Clearing the checkpoint makes the next call start from a full fetch.
                    setLastUpdateCheckedDate(appContext, pmoUserId, null);
                    return null;
                } else {
                    since = null;
                    until = null;
                    index = 0;
                    // With index reset to 0, total = 1 keeps the while condition true, so the loop
                    // runs again with no since or until.
                    total = 1;      // 再度、ループするための仕掛け
                    updatedList.clear();
                    bAlreadyRetired = true;
                }
            } else {
                total = result.mTotalUpdatedItemCount;
                // The page size is added to index rather than assigned, so the next request starts
                // after the items already received.
                index += result.mUpdatedItemList.size();
                updatedList.addAll(result.mUpdatedItemList);
                // Overwritten on every page, so only the last page's value is saved as the new
                // checkpoint.
                until = result.mLastUpdatedData;
                PmoLog.d(TAG, "total: " + total + " index: " + index);
            }
        } while (total > index);

        // The checkpoint moves forward only when the server total, the received count and the list
        // size all agree. Otherwise the mismatch is only logged and the list is still returned.
        if (total == index && total == updatedList.size()) {
            if (until != null) {
                setLastUpdateCheckedDate(appContext, pmoUserId, until);
            }
        } else {
            PmoLog.e(TAG, "count is invalid.");
        }

        return updatedList;
    }

    /**
     * Requests one page of up to 100 items starting at index and waits up to 30 seconds for it.
     * Any exception, including the timeout, is logged and gives null.
     */
    private static UpdatedItemsResult postUpdatedItemsRequestHelper(
            @Nullable final String since,
            @Nullable final String until,
            final int index,
            @NonNull final WebRequestManager requestMgr) {
        // 取得情報調整
        int[] expandIds = {162, 161, 163, 122, 171, 174, 176};

        UpdatedItemsResult result = null;

        try {
            WebRequestFuture<UpdatedItemsResult> future =
                    requestMgr.postUpdatedItemsRequest(since, until, index, 100, expandIds, null, null);
            result = future.getResult(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            result = null;
        }

        return result;
    }

    /**
     * Unlike the setter, a missing store is only logged and gives null, so paging starts with no
     * since value.
     */
    private static String getLastUpdateCheckedDate(
            final Context appContext,
            final String userId
    ) throws IllegalArgumentException {
        final AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
        String lastUpdateCheckedDate = null;
        if (settings == null) {
            PmoLog.e(TAG, "settings == null");
        } else {
            lastUpdateCheckedDate = settings.getLastUpdateCheckedDateForAutoUplod();
        }

        return lastUpdateCheckedDate;
    }

    /**
     * A null date clears the stored checkpoint, which is how an out-of-range reply forces a full
     * fetch next time. A missing store throws here.
     */
    private static void setLastUpdateCheckedDate(
            @NonNull final Context appContext,
            @NonNull final String userId,
            @Nullable final String lastUpdateCheckedDate
    ) throws IllegalArgumentException {
        final AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
        if (settings == null) {
            throw new IllegalArgumentException("settings == nul");
        }

        settings.setLastUpdateCheckedDateForAutoUplod(lastUpdateCheckedDate);
    }

    /**
     * Stores when automatic upload last succeeded. An empty userId and a missing store both throw
     * IllegalArgumentException.
     */
    public static void saveLastAutoUploadSucceededDate(
            @NonNull final Context appContext,
            @NonNull final String userId,
            @NonNull final Date lastAutoUploadSucceededDate)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId is empty.");
        }

        AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
        if (settings == null) {
            throw new IllegalArgumentException("settings == null");
        }

        settings.setLastAutoUploadedDate(lastAutoUploadSucceededDate);
    }

    /**
     * Both values are written even when null, so passing null clears what was stored for that
     * user.
     */
    public static void saveLastCheckedInfo(
            @NonNull final Context appContext,
            @NonNull final String userId,
            @Nullable final Long lastAddedDate,
            @Nullable final Integer lastItemCount)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId is empty。");
        }

        AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
        if (settings == null) {
            throw new IllegalArgumentException("settings == null");
        }

        settings.setLastItemAdeedDateInDevice(lastAddedDate);
        settings.setLastItemCountInDevice(lastItemCount);
    }

    /**
     * Checks run in a fixed order: path present, regular file exists, length above zero, then
     * hashing. Each failure sets mResult before throwing. LIBRARY_NOT_FOUND is the only one thrown
     * with the flag set to true. On success the hash, its type, its algorithm version and the
     * library version are stored on the item.
     */
    public static void generateHashValues(
            @NonNull final UploadItemDto uploadItem)
            throws UploadIntentServiceException {
        String filePath = uploadItem.mSrcPath;
        if (TextUtils.isEmpty(filePath)) {
            uploadItem.mResult = UploadItemResult.FILE_NOT_FOUND;
            throw new UploadIntentServiceException("FILE_NOT_FOUND", false);
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            uploadItem.mResult = UploadItemResult.FILE_NOT_FOUND;
            throw new UploadIntentServiceException("FILE_NOT_FOUND", false);
        }

        // An existing but empty file is reported as FORMAT_NOT_SUPPORTED, not FILE_NOT_FOUND.
        if (file.length() <= 0) {
            uploadItem.mResult = UploadItemResult.FORMAT_NOT_SUPPORTED;
            throw new UploadIntentServiceException("FORMAT_NOT_SUPPORTED", false);
        }

        // ハッシュ作成
        String hash = null;
        try {
            // Can raise UnsatisfiedLinkError, an Error rather than an Exception, so it has its own
            // catch clause below.
            hash = SQHashUtil.createHash(filePath);
        } catch (FileNotFoundException e) {
            uploadItem.mResult = UploadItemResult.FILE_NOT_FOUND;
            throw new UploadIntentServiceException("FILE_NOT_FOUND", false);
        } catch (SonyQuickHashException e) {
            uploadItem.mResult = UploadItemResult.CREATE_HASH_FAILED;
            throw new UploadIntentServiceException("CREATE_HASH_FAILED", false);
        } catch (UnsatisfiedLinkError e) {
            // SQ-Hash native library could not be loaded
            uploadItem.mResult = UploadItemResult.LIBRARY_NOT_FOUND;
            throw new UploadIntentServiceException("LIBRARY_NOT_FOUND", true);
        }

        // An empty hash without an exception is treated the same as a hashing failure.
        if (TextUtils.isEmpty(hash)) {
            uploadItem.mResult = UploadItemResult.CREATE_HASH_FAILED;
            throw new UploadIntentServiceException("CREATE_HASH_FAILED", false);
        } else {
            uploadItem.mHash = hash;
            uploadItem.mHashType = "SQ-Hash";

            // The algorithm version is read from the produced hash itself, not passed in
            // separately.
            uploadItem.mHashVer = SQHashUtil.getAlgorithmVersionFromHash(hash);
            uploadItem.mHashLibVersion = SQHashUtil.getLibraryVersion();
        }
    }

    /**
     * A path with no known MIME type fails as FORMAT_NOT_SUPPORTED. A non-JPEG file, or a JPEG
     * without an EXIF original date, leaves mCreatedDate unchanged. When a date is found, it is
     * stored in epoch milliseconds.
     */
    public static void updateCreatedDateIfJpegFile(
            @NonNull final UploadItemDto uploadItem)
            throws IllegalArgumentException, UploadIntentServiceException {

        if (TextUtils.isEmpty(uploadItem.mSrcPath)) {
            throw new IllegalArgumentException("uploadItem.mSrcPath is empty.");
        }

        String strMimeType = ContentTypes.getMimeType(uploadItem.mSrcPath);
        if (strMimeType == null) {
            uploadItem.mResult = UploadItemResult.FORMAT_NOT_SUPPORTED;
            throw new UploadIntentServiceException("FORMAT_NOT_SUPPORTED", false);
        }
        if (MimeTypeUtil.isJpegImage(strMimeType)) {
            Date dateTime = JpegUtil.getExifDateTimeOriginal(new File(uploadItem.mSrcPath));
            if (dateTime != null) {
                uploadItem.mCreatedDate = dateTime.getTime();
            }
        }
    }

    // Low-quality image encoding if needed
    public static String resizeImageIfNeed(
            final boolean isManual,
            @NonNull final Context appContext,
            @NonNull final UploadProxyFileManager proxyFileMgr,
            @NonNull final AccountInfoDto accountInfo,
            @NonNull final UploadItemDto uploadItem)
            throws IllegalArgumentException, UploadIntentServiceException {
        // Returns the path of a smaller proxy file to upload instead of the source, or null to
        // upload the source itself. Null is returned for non-image items, for files within the
        // threshold, and for manual uploads when the original-upload setting is on, the item is a
        // sound photo, or the file is a GIF. Automatic uploads skip those three checks. Empty
        // userId or source path throws IllegalArgumentException before the try, so those are not
        // turned into RESIZE_IMAGE_FAILED.
        String userId = accountInfo.mUserId;
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId == empty");
        }

        String srcFilePath = uploadItem.mSrcPath;
        if (TextUtils.isEmpty(srcFilePath)) {
            throw new IllegalArgumentException("srcFilePath is empty");
        }

        String proxyFilePath = null;
        try {
            // 1: image content
            if ((uploadItem.mContentType == 1)) {
                final File srcFile = new File(srcFilePath);
                long fileSize = srcFile.length();
                // The Long threshold is narrowed with intValue and compared as a long. Example: a
                // 3145728-byte file with a threshold of 2097152 goes on to proxy creation; a
                // 2097152-byte file returns null.
                long threshold = accountInfo.mImageContentThreshold.intValue();

                if (fileSize <= threshold) {
                    PmoLog.d(TAG, "FileSize: " + fileSize + " <= Threshold: " + threshold);
                } else {
                    // 設定判断
                    if (isManual) {
                        final AppSettingStore settings = AppSettingStore.getInstance(appContext, userId);
                        if (settings == null) {
                            throw new IllegalStateException("settings == null");
                        }
                        if (settings.isOriginalUploadEnbledIfManual()) {
                            // These returns are inside the try but throw nothing, so they give
                            // null to the caller without touching mResult.
                            return null;
                        }

                        // サウンドフォトは対象外とする。
                        if (uploadItem.mIsSoundPhoto) {
                            return null;
                        }

                        // GIFは対象外とする。
                        String mimeType = ContentTypes.getMimeType(srcFilePath);
                        if (MimeTypeUtil.isGifImage(mimeType)) {
                            return null;
                        }
                    }

                    // プロキシファイル生成
                    proxyFilePath = proxyFileMgr.createProxyFile(
                            srcFilePath, accountInfo.mImageContentThreshold.intValue());
                    // An empty proxy path counts as a failure; the IllegalStateException is caught
                    // below like any other.
                    if (TextUtils.isEmpty(proxyFilePath)) {
                        throw new IllegalStateException("resizedPath is empty.");
                    }
                }
            }
        } catch (Exception e) {
            // Every exception raised in the try, including a missing settings store, is logged and
            // reported as RESIZE_IMAGE_FAILED with the flag set to false.
            PmoLog.e(TAG, e);
            uploadItem.mResult = UploadItemResult.RESIZE_IMAGE_FAILED;
            throw new UploadIntentServiceException("RESIZE_IMAGE_FAILED", false);
        }

        return proxyFilePath;
    }

    // proxyFile is deleted
    public static void clearProxyFile(
            @NonNull final UploadProxyFileManager proxyFileManager,
            @Nullable final String proxyFilePath) {
        // With no path, the whole proxy cache directory is cleared; otherwise only the named proxy
        // file is deleted.
        if (TextUtils.isEmpty(proxyFilePath)) {
            proxyFileManager.clearCacheDir();
        } else {
            proxyFileManager.deleteProxyFile(proxyFilePath);
        }
    }

    /**
     * Type 1 shows uploading, 2 shows uploaded and 3 shows failed. Any other value is logged and
     * shows nothing. Only the uploaded notice is dismissed when tapped. All three use ID_UPLOAD,
     * so each replaces the previous one and also the sign-out failure notice.
     */
    public static void showNotificationForUploadProgress(
            @NonNull final Context appContext, int type) {
        final int stringResId;
        final boolean isAutoCancel;

        // Because default returns, the final locals are definitely assigned on every path that
        // reaches the builder.
        switch (type) {
            default:
                PmoLog.e(TAG, "invalid type: " + type);
                return;

            case 1:
                stringResId = R.string.str_status_uploading;
                isAutoCancel = false;
                break;

            case 2:
                stringResId = R.string.str_status_uploaded;
                isAutoCancel = true;
                break;

            case 3:
                stringResId = R.string.str_status_failed;
                isAutoCancel = false;
                break;
        }

        CharSequence title = NotificationHelper.getAppName(appContext);
        CharSequence text = appContext.getText(stringResId);
        // Tapping opens StartupActivity with this action and FLAG_ACTIVITY_CLEAR_TOP, using
        // request code 1.
        Intent contentIntent = new Intent(
                appContext, StartupActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = NotificationHelper.getPendingIntentForActivity(
                appContext, 1, contentIntent);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)                                                                // message
                .setSmallIcon(R.drawable.img_status_uploading)
                .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                .setContentIntent(pendingIntent)
                .setAutoCancel(isAutoCancel);

        Notification.show(appContext, Notification.ID_UPLOAD, builder.build());
    }

    /**
     * Posts one file and polls it once a second, pushing progress to the model until progress
     * reaches 100 or the future fails. The result is then checked and written to tmpItem. Manual
     * uploads use mode "manual"; all others use "all_sync" and are sent with isForeground true.
     */
    public static void uploadOneItemRequest(
            @NonNull final WebRequestManager reqMgr,
            @NonNull final UploadModelBase modelBase,
            @NonNull final UploadItemDto tmpItem,
            @NonNull final String uploadFilePath,
            @Nullable final Object userData)
            throws UploadIntentServiceException {
        boolean isUploadForManual
                = modelBase instanceof ManualUploadModel;

        if (TextUtils.isEmpty(tmpItem.mSrcPath)) {
            throw new IllegalArgumentException("tmpItem.mSrcPath is empty.");
        }

        if (TextUtils.isEmpty(uploadFilePath)) {
            throw new IllegalArgumentException("uploadFilePath is empty.");
        }

        // A negative created date is logged and sent as 0.
        if (tmpItem.mCreatedDate < 0) {
            PmoLog.e(TAG, "invalid recordedDate: " + tmpItem.mCreatedDate);
            tmpItem.mCreatedDate = 0;
        }

        // uploadRequest
        boolean isForeground = (!isUploadForManual);
        // True when the caller passes the source path itself, for example when resizeImageIfNeed
        // returned null; a proxy path makes it false.
        boolean isOriginal = (tmpItem.mSrcPath.equals(uploadFilePath));
        String uploadMode = (isUploadForManual) ? "manual" : "all_sync";
        UploadFileFuture future = reqMgr.postUploadFileRequest(
                uploadFilePath, tmpItem.mSrcPath, null, null,
                tmpItem.mCreatedDate, tmpItem.mHash, tmpItem.mHashType,
                tmpItem.mHashVer, tmpItem.mHashLibVersion,
                isForeground, isOriginal, uploadMode, userData, null);

        int progress;
        do {
            try {
                // The sleep comes before the first poll, so every upload spends at least one
                // second in this loop.
                Thread.sleep(1000);

                // A cancel throws with mResult set to CANCELLED; the catch below cancels the
                // request before rethrowing.
                checkExecuteUploadOneItemOrThrow(modelBase, tmpItem);
                // A failed future ends polling without reading progress; the result check after
                // the loop maps its error.
                if (future.isFailed()) {
                    future.cancel();
                    break;
                }

                progress = future.getProgress();
                modelBase.updateUploadOneItemStatus_UploadProgress(tmpItem.mSrcPath, progress);
                PmoLog.d(TAG, "UploadProgress: " + progress);
            } catch (InterruptedException e) {
                // An interrupt cancels the request, marks the item CANCELLED and throws with the
                // flag set to true.
                future.cancel();
                tmpItem.mResult = UploadItemResult.CANCELLED;
                throw new UploadIntentServiceException("upload item is canceled.", true);
            } catch (UploadIntentServiceException e) {
                PmoLog.e(TAG, e);

                // The request is cancelled before the exception is rethrown, so it does not keep
                // running after the caller stops.
                future.cancel();
                throw e;
            }
        } while (progress < 100);

        checkUploadFileRequestResult(reqMgr, future, tmpItem);
    }

    /**
     * Waits up to 30 seconds for the result; each kind of exception leaves result null and records
     * a matching mResult. Example: an ExecutionException wrapping an UploadFileException with
     * STORAGE_FULL sets STORAGE_FULL and then throws below. A successful result becomes
     * SKIPPED_BY_CONFLICT, SKIPPED_BY_SERVER_BUSY or SUCCEEDED.
     */
    private static void checkUploadFileRequestResult(
            @NonNull final WebRequestManager reqMgr,
            @NonNull final UploadFileFuture future,
            @NonNull final UploadItemDto tmpItem)
            throws UploadIntentServiceException {
        UploadFileResult result = null;
        try {
            final long timeout = 30;
            result = future.getResult(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException | CancellationException e) {
            PmoLog.d(TAG, e);
            tmpItem.mResult = UploadItemResult.CANCELLED;
        } catch (ExecutionException e) {
            PmoLog.d(TAG, e);
            tmpItem.mResult = convertFromExecException(e);
        } catch (TimeoutException e) {
            PmoLog.d(TAG, e);
            tmpItem.mResult = UploadItemResult.SERVER_ERROR;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            tmpItem.mResult = UploadItemResult.UNKNOWN_ERROR;
        }

        // アップロード失敗時にもPMOItemIDが発行されていた場合
        // fail-safeとしてPMOから削除する。
        String uploadedId = future.getPmoItemId();
        // Runs only when the upload failed but the server still assigned an item id. The delete
        // waits with no timeout, its errors are only logged, and result is forced to null so the
        // method always throws in this case.
        if (future.isFailed() && !TextUtils.isEmpty(uploadedId)) {
            PmoLog.w(TAG, "delete uploaded item for fail safe.");
            try {
                List<String> itemIds = new ArrayList<String>(1);
                itemIds.add(uploadedId);

                WebRequestFuture<DeleteItemsResult> deleteFuture =
                        reqMgr.postDeleteItemsRequest(itemIds, null, null);
                deleteFuture.getResult();
                PmoLog.w(TAG, "delete success.");
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }

            result = null;
        }

        if (result == null) {
            // The message carries mResult so the logged failure shows which mapping was chosen.
            throw new UploadIntentServiceException("result is null. tmpItem.mResult = " + tmpItem.mResult);
        }

        // The Boolean may be null, and null counts as not skipped. A conflict takes priority over
        // a server wait time.
        if (result.mSkipByConfricted != null && result.mSkipByConfricted) {
            PmoLog.d(TAG, "ItemResult.SKIPPED_BY_CONFLICT");
            tmpItem.mResult = UploadItemResult.SKIPPED_BY_CONFLICT;
        } else if (result.mAutoUploadWaitTime != null) {
            PmoLog.d(TAG, "ItemResult.SKIPPED_BY_SERVER_BUSY");
            tmpItem.mResult = UploadItemResult.SKIPPED_BY_SERVER_BUSY;
            // The wait time is copied only for the server-busy case, so callers know how long to
            // hold off.
            tmpItem.mWaitTime = result.mAutoUploadWaitTime;
        } else {
            tmpItem.mResult = UploadItemResult.SUCCEEDED;
        }

        // Set for every non-null result, including skipped ones, and may itself be null.
        tmpItem.mPmoItemId = result.mUploadedItemId;
    }

    /**
     * A missing cause, or a cause other than UploadFileException, gives UNKNOWN_ERROR; otherwise
     * the upload error code is mapped one to one.
     */
    private static UploadItemResult convertFromExecException(
            @NonNull final ExecutionException execException) {
        final Throwable th = execException.getCause();
        final UploadItemResult uploadItemResult;
        if (th == null || !(th instanceof UploadFileException)) {
            PmoLog.e(TAG, "throwable is invalid.");
            uploadItemResult = UploadItemResult.UNKNOWN_ERROR;
        } else {
            final UploadFileException ufe = (UploadFileException) th;
            final UploadFileResult.UploadError errorCode = ufe.getUploadError();
            PmoLog.d(TAG, "UploadError: " + errorCode);
            uploadItemResult = convertFromUploadRequestResult(errorCode);
        }

        return uploadItemResult;
    }

    /**
     * Maps each listed error to the result of the same name, except NONE, which becomes SUCCEEDED.
     * An unlisted value throws IllegalStateException. That exception is raised inside a catch
     * block of checkUploadFileRequestResult, so the sibling catch clauses there do not handle it.
     */
    private static UploadItemResult convertFromUploadRequestResult(
            @NonNull final UploadFileResult.UploadError errorCode)
            throws IllegalStateException {
        UploadItemResult resultCode;
        switch (errorCode) {
            case UNKNOWN:
                resultCode = UploadItemResult.UNKNOWN_ERROR;
                break;
            case NONE:
                resultCode = UploadItemResult.SUCCEEDED;
                break;
            case CANCELLED:
                resultCode = UploadItemResult.CANCELLED;
                break;
            case FILE_NOT_FOUND:
                resultCode = UploadItemResult.FILE_NOT_FOUND;
                break;
            case FORMAT_NOT_SUPPORTED:
                resultCode = UploadItemResult.FORMAT_NOT_SUPPORTED;
                break;
            case CONNECTION_ERROR:
                resultCode = UploadItemResult.CONNECTION_ERROR;
                break;
            case CLIENT_ERROR:
                resultCode = UploadItemResult.CLIENT_ERROR;
                break;
            case STORAGE_FULL:
                resultCode = UploadItemResult.STORAGE_FULL;
                break;
            case SERVER_ERROR:
                resultCode = UploadItemResult.SERVER_ERROR;
                break;
            case TOKEN_EXPIRED:
                resultCode = UploadItemResult.TOKEN_EXPIRED;
                break;
            case BAD_GATEWAY:
                resultCode = UploadItemResult.BAD_GATEWAY;
                break;
            case SERVICE_UNAVAILABLE:
                resultCode = UploadItemResult.SERVICE_UNAVAILABLE;
                break;
            default:
                throw new IllegalStateException("unknown errorCode = " + errorCode);
        }

        return resultCode;
    }

    /**
     * Only TOKEN_EXPIRED and LIBRARY_NOT_FOUND stop the run with UploadIntentServiceException
     * (flag true), and TOKEN_EXPIRED first clears the token and notifies. NONE throws
     * IllegalStateException because a finished item must have a result. Every other listed result
     * returns normally so the caller can go on to the next item.
     */
    public static void checkFatalErrorOrThrow(
            @NonNull final Context appContext,
            @NonNull final UploadItemResult itemResult)
            throws UploadIntentServiceException {
        switch (itemResult) {
            case NONE:
                throw new IllegalStateException("uploadResult is NONE.");
            case CANCELLED:
                // no-op
                break;
            case TOKEN_EXPIRED:
                onTokenExpired(appContext);
                throw new UploadIntentServiceException("TOKEN_EXPIRED", true);
            case LIBRARY_NOT_FOUND:
                PmoLog.e(TAG, "slept by LIBRARY_NOT_FOUND");
                throw new UploadIntentServiceException(
                        "LIBRARY_NOT_FOUND", true);

            // no-op
            case SUCCEEDED:
            case FILE_NOT_FOUND:
            case FORMAT_NOT_SUPPORTED:
            case CLIENT_ERROR:
            case RESIZE_IMAGE_FAILED:
            case CREATE_HASH_FAILED:
            case CONNECTION_ERROR:
            case STORAGE_FULL:
            case SERVER_ERROR:
            case BAD_GATEWAY:
            case SERVICE_UNAVAILABLE:
            case OPEN_ALBUM_NOT_FOUND:
            case OPEN_ALBUM_ITEM_FULL:
            case SKIPPED_BY_CONFLICT:
            case SKIPPED_BY_IGNORE_DB:
            case SKIPPED_BY_SERVER_BUSY:
            case UNKNOWN_ERROR:
                break;

            default:
                // Reached only by enum constants not listed above, so a new UploadItemResult must
                // be added to one of the groups or it throws here.
                throw new IllegalStateException("not impl.");
        }
    }

    /**
     * Both checks set CANCELLED. Cancelling the whole upload throws with the flag set to true,
     * while cancelling only this item's source path throws with it set to false.
     */
    public static void checkExecuteUploadOneItemOrThrow(
            @NonNull final UploadModelBase modelBase,
            @NonNull final UploadItemDto tmpItem)
            throws UploadIntentServiceException {
        // アップロード全体が中断された場合
        if (modelBase.isUploadCanceled()) {
            tmpItem.mResult = UploadItemResult.CANCELLED;
            throw new UploadIntentServiceException(
                    "upload is canceled.", true);
        }
        // 1件のアップロードが中断された場合
        if (modelBase.isOneItemUploadCanceled(tmpItem.mSrcPath)) {
            tmpItem.mResult = UploadItemResult.CANCELLED;
            throw new UploadIntentServiceException(
                    "upload one item is CANCELLED.", false);
        }
    }

    /**
     * The token is cleared only if an AccountManager instance exists, but the preference flag and
     * the notification are set in every case.
     */
    private static void onTokenExpired(final Context appContext) {
        // Tokenの再発行が必要です。
        {
            final AccountManager accountManager = AccountManager.getInstance(appContext);
            if (accountManager != null) {
                accountManager.clearAccessToken();
            }
            PreferenceStore.setNeedToShowTokenExpiredError(appContext, true);
        }

        notifyUploadFailedByTokenExpired(appContext);
    }

    /**
     * Uses its own notification id and request code 2, so it does not replace the progress notice.
     * Tapping opens StartupActivity and dismisses it.
     */
    private static void notifyUploadFailedByTokenExpired(
            final Context appContext) throws IllegalArgumentException {
        CharSequence title = NotificationHelper.getAppName(appContext);
        CharSequence text = appContext.getText(R.string.str_error_upload_uploadfailed);

        Intent contentIntent = new Intent(appContext, StartupActivity.class);
        PendingIntent pendingIntent = NotificationHelper.getPendingIntentForActivity(
                appContext, 2, contentIntent);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)                                           // message
                .setSmallIcon(NotificationHelper.getSmallAppIconResId())
                .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification.show(appContext, Notification.ID_UPLOAD_TOKEN_EXPIRED, builder.build());
    }

    /**
     * Has no content intent, so tapping only dismisses it. It shares ID_UPLOAD and so replaces any
     * progress notice.
     */
    public static void notifyUploadFailedBySignOut(
            @NonNull final Context appContext) {
        PmoLog.v(TAG);

        CharSequence title = NotificationHelper.getAppName(appContext);
        CharSequence text = appContext.getText(R.string.str_status_failed);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)                               // message
                .setSmallIcon(R.drawable.img_status_uploading)
                .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                .setAutoCancel(true);

        Notification.show(appContext, Notification.ID_UPLOAD, builder.build());
    }

    /**
     * Unlike checkExecuteUploadOneItemOrThrow it does not touch any item and ignores per-item
     * cancels; it is used between page requests of the updated-item list.
     */
    private static void checkCancelOrThrow(
            @NonNull final UploadModelBase modelBase)
            throws IllegalArgumentException, UploadIntentServiceException {

        if (modelBase.isUploadCanceled()) {
            throw new UploadIntentServiceException(
                    "canceled upload.", true);
        }
    }
}
