/*
 * Decides whether auto upload may run and prepares it, and gives the upload service helpers for
 * hashing, image resizing, album and collection requests, notifications and the per-user settings
 * store. startAutoUpload checks the account's conditions, pages through server-side updated items
 * into the resolver's ignore list, then resets the mediator's queues and asks the resolver to
 * enumerate local items. One instance-level cancel flag is checked between those steps and while
 * paging; a token-expiry response sets that flag itself. Writes to the ignore list from deleted
 * items and sharer paths go through one static single-thread executor, so those writes run one at
 * a time in the order they were submitted.
 */
package com.draratro.pmo.pmoa.uploader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.R;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.exception.NotSupportedException;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.NetworkUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;
import com.draratro.sqhash.SonyQuickHashException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UploadServiceHelper {

	private static final String TAG = "UploadServiceHelper";

	private static final String SQ_HASH_LIBRARY_NAME = "SQ-Hash";
	/**
	 * Page size sent with each updated-items request; getUpdatedItemsList advances its start index
	 * by the number of items each page actually returns.
	 */
	private static final int UPDATED_ITEMS_REQUEST_LIMIT = 100;
	/**
	 * Upper bound on each blocking wait for a web request future in this class.
	 */
	private static final int REQUEST_TIMEOUT_SECONDS = 30;
	/**
	 * Static, so every instance queues its ignore-list writes on the same single worker thread,
	 * which runs them in submission order.
	 */
	private static final ExecutorService sIgnoreDbExecutor = Executors.newSingleThreadExecutor();

	private Context mAppContext;
	private boolean mIsCancel = false;
	/**
	 * True only while startAutoUpload runs; the finally block resets it even on early return or
	 * cancellation.
	 */
	private Boolean mStartingAutoUpload = false;

	private static final Object mIsCancelCS = new Object();
	private static final Object mStartingAutoUploadCS = new Object();

	public UploadServiceHelper(Context context) {
		if (context == null) PmoLog.e(TAG, "UploadServiceHelper() : invalid arg.");

		mAppContext = context.getApplicationContext();
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	/**
	 * Returns true only when every enabled restriction passes. For example, if mobile upload is
	 * disallowed and the device is on a mobile network, the Wi-Fi check fails and false is
	 * returned. NotSupportedException marks an expected refusal and is logged at debug level. Any
	 * other exception, such as an empty user id or missing settings, is logged as an error and
	 * also gives false.
	 */
	public boolean canAutoUpload(String userId) {

		boolean bResult = false;

		try {
			if (TextUtils.isEmpty(userId)) {
				throw new IllegalStateException("userId == empty");
			}

			AppSettingStore settings = AppSettingStore.getInstance(mAppContext, userId);
			if (settings == null) {
				throw new IllegalStateException("settings == null");
			}

			if ( !settings.isAutoUploadEnbled() ) {
				throw new NotSupportedException("!isAutoUploadEnbled");
			}
			// When mobile upload is disallowed, only a Wi-Fi connection passes; every other
			// network type is refused.
			if ( !settings.canAutoUploadByMobileNetwork() ) {
				NetworkUtil networkUtil = new NetworkUtil(mAppContext);
				int currentNetwork = networkUtil.getCurrentNetworkType();
				if (currentNetwork != ConnectivityManager.TYPE_WIFI) { // Wi-Fi以外（WiMAX、USB等）は非対応
					throw new NotSupportedException("currentNetwork: " + currentNetwork);
				}
			}
			// The charging state is read only when the user requires charging, and a missing
			// battery status counts as a refusal.
			if ( !settings.canAutoUploadIfNotCharging() ) {

				UploadServiceBatteryStatus batteryStatus = UploadServiceBatteryStatus.getInstance();
				if (batteryStatus == null) {
					throw new NotSupportedException("batteryStatus is null");
				}

				if ( !batteryStatus.isCharging() ) {
					throw new NotSupportedException("!isCharging()");
				}
			}

			bResult = true;
		}
		catch (NotSupportedException e1) {
			PmoLog.d(TAG, e1.getMessage());
		}
		catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return bResult;
	}

	public boolean isAutoUploadStarting() {
		synchronized (mStartingAutoUploadCS) {
			return mStartingAutoUpload;
		}
	}

	/**
	 * Returns false at once for any null argument, without touching the starting flag. Otherwise
	 * each stage is followed by a cancel check that throws InterruptedException, so a cancel
	 * during paging or ignore-list updates stops before the next stage, and the method returns
	 * false.
	 */
	public boolean startAutoUpload(WebRequestManager requestMgr, AccountInfoDto accountInfo,
								   AutoUploadItemResolver resolver, UploadServiceItemMediator mediator) {

		Boolean bResult = false;

		if (requestMgr == null) {
			PmoLog.e(TAG, "requestMgr is null.");
			return bResult;
		}
		else if (accountInfo == null) {
			PmoLog.e(TAG, "accountInfo is null.");
			return bResult;
		}
		else if (resolver == null) {
			PmoLog.e(TAG, "resolver is null.");
			return bResult;
		}
		else if (mediator == null) {
			PmoLog.e(TAG, "mediator is null.");
			return bResult;
		}

		try {
			synchronized (mStartingAutoUploadCS) {
				mStartingAutoUpload = true;
			}

			// コンディション確認
			boolean bCanExecuteAutoUploadProcess = canAutoUpload(accountInfo.mUserId);
			// The return here still runs the finally block, so the starting flag is cleared.
			if (! bCanExecuteAutoUploadProcess) {
				PmoLog.d(TAG, "bCanExecuteAutoUploadProcess is false.");
				return bResult;
			}

			isCancelThrow();

			// 更新済みアイテム一覧を取得
			ArrayList<UpdatedItem> updatedList = getUpdatedItemsList(requestMgr, accountInfo);

			isCancelThrow();

			// 無視リストに追加
			if (updatedList != null && updatedList.size() > 0) {
				resolver.addIgnoreItemsByUpdatedList(updatedList);
			}

			isCancelThrow();

			autoUploadPreProcessStartEnumLocalItem(mediator, resolver, accountInfo.mUserId);

			isCancelThrow();

			bResult = true;
		}
		catch (InterruptedException ex) {
			PmoLog.e(TAG, "InterruptedException occured.");
		}
		finally {
			synchronized (mStartingAutoUploadCS) {
				mStartingAutoUpload = false;
			}
		}

		return bResult;
	}

	/**
	 * Any queued auto-upload items are cleared before all queues are refreshed and the manual
	 * queue is saved. After that, enumeration of local items is requested without forcing it, so a
	 * fresh auto-upload queue can be built.
	 */
	private void autoUploadPreProcessStartEnumLocalItem(UploadServiceItemMediator mediator, AutoUploadItemResolver resolver, String userId) {

		if (mediator != null) {
			if (mediator.hasUploadItemInAuto()) {
				mediator.clearAutoUploadQueue();
			}
			mediator.refreshAllQueues();
			mediator.saveManualUploadQueue();
		} else {
			PmoLog.e(TAG, "mUploadItemMediator is null.");
		}

		boolean forceStartEnumLocalItem = false;
		if (resolver != null) {
			resolver.postStartEnumLocalItem(forceStartEnumLocalItem, userId);
		} else {
			PmoLog.e(TAG, "mAutoUploadItemResolver is null.");
		}
	}

	/**
	 * Pages through updated items starting from the date saved by the previous successful run.
	 * With 250 items in total, pages of 100, 100 and 50 move startIndex to 100, 200 and 250, and
	 * the loop stops. The until value from the last page is saved as the next start date only when
	 * startIndex and the list size both equal the total.
	 */
	private ArrayList<UpdatedItem> getUpdatedItemsList(WebRequestManager requestMgr, AccountInfoDto accountInfo) throws InterruptedException {

		ArrayList<UpdatedItem> updatedList = null;
		if (requestMgr != null) {
			updatedList = new ArrayList<UpdatedItem>();

			int total = 0;
			int startIndex = 0;
			String pastRequestSince = getLastUpdateCheckedDate(mAppContext, accountInfo.mUserId); // 設定値を取得
			String pastResponseUntil = null;
			boolean bAlreadyRetired = false;

			// A do-while, so at least one request is sent even though total starts at 0. A first
			// page reporting 0 items ends the loop with an empty list.
			do {
				isCancelThrow();

				PmoLog.d(TAG, "total: " + total + " index: " + startIndex);
				UpdatedItemsResult updatedItemsResult = postUpdatedItemsRequest(pastRequestSince, pastResponseUntil, startIndex, requestMgr);
				// A failed or timed-out request ends paging. The partial list is still returned,
				// but the count check below then keeps the saved date unchanged.
				if (updatedItemsResult == null) { // タイムアウト等で処理できない時
					PmoLog.e(TAG, "invalid sequence.");
					break;
				}
				else if (updatedItemsResult.mTokenExpired) { // アクセストークンが切れた場合
					UploadServiceHelper.onTokenExpired(mAppContext); // アクセストークンを破棄する
					UploadServiceHelper.notifyUploadFailedByTokenExpired(mAppContext); // トークン切れを通知する
					// The cancel flag set here makes the caller's next cancel check throw. Within
					// this class only setCancelFlag changes the flag, so it stays set until it is
					// explicitly cleared.
					setCancelFlag(true); // キャンセルする
					break;
				}
				else if (updatedItemsResult.mOutOfRange) { // Out of Rangeの場合は、日付を指定せずに一回だけ再実行する。
					// A second out-of-range response also clears the saved date, so the next run
					// starts with no start date, and null is returned.
					if (bAlreadyRetired) { // 既に再実行済みの場合は中断する
						PmoLog.e(TAG, "bAlreadyRetired.");
						setLastUpdateCheckedDate(mAppContext, accountInfo.mUserId, null); // 前回確認日時をクリアする
						return null;
					}
					// Setting total to 1 while startIndex is 0 keeps the loop condition true for
					// the retry.
					total = 1; // ループを継続させる
					startIndex = 0; // From 0
					pastRequestSince = null; // Nullに変更して、全更新を取得する。
					pastResponseUntil = null;
					updatedList.clear(); // 取得済みのリストを破棄する。
					bAlreadyRetired = true;
					continue;
				}

				total = updatedItemsResult.mTotalUpdatedItemCount;
				startIndex += updatedItemsResult.mUpdatedItemList.size();
				updatedList.addAll(updatedItemsResult.mUpdatedItemList);

				pastResponseUntil = updatedItemsResult.mLastUpdatedData;
			}
			while (total > startIndex);

			if (total != startIndex || total != updatedList.size()) {
				PmoLog.e(TAG, "count is invalid.");
			}
			else if (pastResponseUntil != null) {
				setLastUpdateCheckedDate(mAppContext, accountInfo.mUserId, pastResponseUntil); // 最終更新日時を保存する。
			}
		}
		else {
			PmoLog.e(TAG, "requestMgr is null.");
		}

		return updatedList;
	}

	/**
	 * Sends one page request with a fixed resource-class array and the page size limit, then
	 * blocks for up to the timeout. Every exception, including timeout and cancellation, is logged
	 * and turns into a null result, which the caller treats as a stop.
	 */
	private UpdatedItemsResult postUpdatedItemsRequest(String pastRequestSince, String pastResponseUntil, int startIndex, WebRequestManager requestMgr) {

		int resourceClass[] = { 162, 161, 163, 122, 171, 174, 176 };

		UpdatedItemsResult updatedItemsResult = null;

		try {
			WebRequestFuture<UpdatedItemsResult> future = requestMgr.postUpdatedItemsRequest(
					pastRequestSince,
					pastResponseUntil,
					startIndex, UPDATED_ITEMS_REQUEST_LIMIT, resourceClass, null, null);

			updatedItemsResult = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (CancellationException e) {
			PmoLog.e(TAG, e);
		}
		catch (ExecutionException ex) {
			PmoLog.e(TAG, ex);
		}
		catch (TimeoutException et) {
			PmoLog.e(TAG, et);
		}
		catch (InterruptedException exx) {
			PmoLog.e(TAG, exx);
		}
		catch (Exception ex1) {
			PmoLog.e(TAG, ex1);
		}

		return updatedItemsResult;
	}

	/**
	 * Returns null both when no date has been saved and when the settings store is unavailable,
	 * and the caller treats either as a request with no start date.
	 */
	private static String getLastUpdateCheckedDate(Context context, String userId) {
		String date = null;

		AppSettingStore settings = AppSettingStore.getInstance(context, userId);
		if (settings == null) {
			PmoLog.e(TAG, "settings == null");
		}
		else {
			date = settings.getLastUpdateCheckedDateForAutoUplod();
		}

		return date;
	}

	private static void setLastUpdateCheckedDate(Context context, String userId, String date) {
		AppSettingStore settings = AppSettingStore.getInstance(context, userId);
		if (settings == null) {
			PmoLog.e(TAG, "settings == null");
		}
		else {
			settings.setLastUpdateCheckedDateForAutoUplod(date);
		}
	}

	/**
	 * Preconditions: the item's path names an existing regular file with a size above zero. An
	 * empty path or a missing file throws FileNotFoundException; a zero-size file or an empty hash
	 * throws IllegalStateException. The hash version is read back from the hash string itself, and
	 * the library version is stored next to it.
	 */
	public static void generateHashValues(UploadServiceItem uploadItem) throws FileNotFoundException, UnsatisfiedLinkError, SonyQuickHashException {
		String filePath = uploadItem.getPath();

		if ( TextUtils.isEmpty(filePath) ) {
			throw new FileNotFoundException("filePath == empty");
		}
		File file = new File(filePath);
		if ( !file.exists() || !file.isFile() ) {
			throw new FileNotFoundException("file: " + filePath);
		}
		long fileSize = file.length();
		if ( fileSize <= 0 ) {
			throw new IllegalStateException("size <= 0 | file: " + filePath);
		}

		String hash = SQHashUtil.createHash(filePath);
		if ( TextUtils.isEmpty(hash) ) {
			throw new IllegalStateException("hash == empty | file: " + filePath);
		}

		uploadItem.setHash(hash);
		uploadItem.setHashType(SQ_HASH_LIBRARY_NAME);
		uploadItem.setHashVer(SQHashUtil.getAlgorithmVersionFromHash(hash));
		uploadItem.setHashLibraryVer(SQHashUtil.getLibraryVersion());
	}

	/**
	 * Returns the path to upload: the source path when no resize is needed, the proxy file path
	 * after a resize, or null when the resize fails or any check throws. Callers must treat null
	 * as a failure.
	 */
	public final String resizeImageIfNeed(Context context, UploadServiceItem uploadItem, AccountInfoDto accountInfo, ProxyFileManager proxyFileMgr) {

		String resultFilePath = null;
		String srcFilePath = null;

		try {
			if (uploadItem == null) {
				throw new IllegalStateException("uploadItem == null");
			}
			srcFilePath = uploadItem.getPath();
			if (TextUtils.isEmpty(srcFilePath)) {
				throw new IllegalStateException("srcFilePath == empty");
			}
			if (accountInfo == null) {
				throw new IllegalStateException("accountInfo == null");
			}
			String userId = accountInfo.mUserId;
			if (TextUtils.isEmpty(userId)) {
				throw new IllegalStateException("userId == empty");
			}

			// Content types other than 1 are returned unchanged before any size check.
			int contentType = uploadItem.getContentType();
			if (contentType != 1) { // 画像以外はそのまま
				return srcFilePath;
			}
			File file = new File(srcFilePath);
			// Files at or below the account's image threshold are never resized. For example, with
			// a threshold of 2000000, a file of 1500000 bytes is returned as is.
			if( file.length() <= accountInfo.mImageContentThreshold.intValue()) {
				PmoLog.d(TAG , "FileSize: " + file.length() + "<= Threshold: " + accountInfo.mImageContentThreshold);
				return srcFilePath;
			}

			AppSettingStore settings = AppSettingStore.getInstance(context, userId);
			if (settings == null) {
				throw new IllegalStateException("settings == null");
			}

			// Only manual items can keep their original file, through the original-upload setting,
			// a sound photo or a GIF MIME type. Auto items above the threshold are always resized.
			if ( !uploadItem.isAutoUploadItem() ) {
				if ( settings.isOriginalUploadEnbledIfManual() || uploadItem.isSoundPhoto() ) {
					return srcFilePath;
				}

				String mimeType = uploadItem.getMimeType();
				if ( MimeTypeUtil.isGifImage(mimeType) ) {
					return srcFilePath;
				}
			}

			String resizedFilePath = proxyFileMgr.createProxyFile(srcFilePath, accountInfo.mImageContentThreshold.intValue());
			if ( ! TextUtils.isEmpty(resizedFilePath) ) {
				uploadItem.setIsOriginal(false); // リサイズ後は isOriginalなフラグはfalseにする
				resultFilePath = resizedFilePath;
			}
			else {
				PmoLog.e(TAG, "failed!!! resizeImageCore().");
			}
		}
		catch (Exception e) {
			PmoLog.e(TAG, e);

			resultFilePath = null;
		}

		return resultFilePath;
	}

	/**
	 * Only items in FAILED status have their retry count raised; other statuses are left as they
	 * are.
	 */
	public void setRetryIfNeed(UploadServiceItem uploadItem) {
		if (uploadItem == null) {
			PmoLog.e(TAG, "setRetryIfNeed() : uploadItem is null.");
			return;
		}

		boolean isFailedStatus = (uploadItem.getStatus() == UploadServiceItem.UploadStatus.FAILED);
		if (isFailedStatus) {
			uploadItem.addRetryCount();
		}
	}

	/**
	 * Adds one content id and blocks for up to the timeout. The result is discarded and every
	 * exception is only logged, so the caller cannot tell whether the add succeeded.
	 */
	public void addToAlbum(WebRequestManager requestMgr, String albumId, String pmoaContentsId) {

		if (requestMgr == null) {
			PmoLog.e(TAG, "addToAlbum() : requestMgr is null.");
			return;
		}

		List<String> contentsIdList = new ArrayList<String>();
		contentsIdList.add(pmoaContentsId);

		try {
			WebRequestFuture<AddAlbumItemsResult> future = requestMgr.postAddAlbumItemsRequest(albumId, contentsIdList, null, null);
			future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			PmoLog.e(TAG, e);
		} catch (ExecutionException e) {
			PmoLog.e(TAG, e);
		} catch (TimeoutException e) {
			PmoLog.e(TAG, e);
		} catch (Exception e2) {
			PmoLog.e(TAG, e2);
		}
	}

	/**
	 * Unlike addToAlbum, request errors and timeouts are thrown to the caller. A null request
	 * manager gives a null result without sending anything.
	 */
	public AddSsCollectionItemsResult addToSsCollection(WebRequestManager requestMgr, String ssCollectionId, String pmoaContentsId) throws InterruptedException, ExecutionException, TimeoutException {
		AddSsCollectionItemsResult result = null;

		if (requestMgr == null) {
			PmoLog.e(TAG, "addToAlbum() : requestMgr is null.");
			return result;
		}

		List<String> contentsIdList = new ArrayList<String>();
		contentsIdList.add(pmoaContentsId);

		WebRequestFuture<AddSsCollectionItemsResult> future = requestMgr.postAddSsCollectionItemsRequest(ssCollectionId, contentsIdList, null, null);
		result = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

		return result;
	}

	// 処理完了後の共通処理
	public void afterAutoUploadItem(Context context, AccountInfoDto accountInfoDto, AutoUploadItemResolver autoUploaditemResolver) {

		if(accountInfoDto == null) {
			PmoLog.e(TAG, "accountInfoDto is null.");
			return;
		}

		// The success date is stored even if the resolver is null below, so it is written before
		// the resolver check.
		String userId = accountInfoDto.mUserId;

		// 最終自動アップロード成功日の保存
		Date lastAutoUploadSucceededDate = new Date();
		saveLastAutoUploadSucceededDate(context, userId, lastAutoUploadSucceededDate);

		if (autoUploaditemResolver == null) {
			PmoLog.e(TAG, "autoUploaditemResolver is null.");
			return;
		}

		// 列挙した最新アイテム追加日付＆アイテム数の保存
		Pair<Long, Integer> lastEnumedLocalItemInfo = autoUploaditemResolver.getLastEnumedLocalItemInfo();
		// Saved when either the last-added date is above 0 or the item count is above 0. For
		// example, (0, 5) is saved but (0, 0) is not.
		if (lastEnumedLocalItemInfo != null) {
			boolean bValid = false;
			if (lastEnumedLocalItemInfo.first != null) {
				if (0 < lastEnumedLocalItemInfo.first) {
					bValid = true;
				}
			}
			if (lastEnumedLocalItemInfo.second != null) {
				if (lastEnumedLocalItemInfo.second > 0) {
					bValid = true;
				}
			}
			if (bValid) {
				saveLastCheckedInfo(context, userId, lastEnumedLocalItemInfo.first, lastEnumedLocalItemInfo.second);
			}
		}
		else {
			PmoLog.e(TAG, "invalid sequence.");
		}
	}

	/**
	 * State 1 posts an ongoing message, 2 a completed one and 3 a failed one, and any other value
	 * returns without posting. Auto items are skipped entirely while the service's progress flag
	 * is off, and otherwise their title gets a prefix. Only the completed state is cancelled when
	 * tapped.
	 */
	public static void notifyUploadProgress(Context context, int state, boolean isAutoUploadItem) {
		PmoLog.v(TAG);

		Context appContext = context.getApplicationContext();

		// アプリ名の取得
		CharSequence mTitle = NotificationHelper.getAppName(appContext);

		// アナウンス文字列の取得
		CharSequence announce = null;
		boolean autoCancel = false;

		String TitleCustomIndicator = "";

		if (isAutoUploadItem) {
			if (UploadService.IS_AUTO_UPLOAD_PROGRESS_ENABLED == false) {
				PmoLog.d(TAG, "isAutoUpload is true.");
				return;
			}

			TitleCustomIndicator = "【AUTO】 ";
		}

		// 1: アップロード中, 2: 完了, 3: 失敗
		switch (state) {
			case 1:
				announce = appContext.getText(R.string.str_status_uploading);
				autoCancel = false;
				break;
			case 2:
				announce = appContext.getText(R.string.str_status_uploaded);
				autoCancel = true;
				break;
			case 3:
				announce = appContext.getText(R.string.str_status_failed);
				autoCancel = false;
				break;
			default:
				PmoLog.e(TAG, "invalid type: " + state);
				return;
		}

		// 通知情報の生成
		Intent intent = new Intent(appContext.getApplicationContext(), StartupActivity.class)
				.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS")
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = NotificationHelper.getPendingIntentForActivity(appContext, 1, intent);

		NotificationCompat.Builder builder
			= new NotificationCompat.Builder(appContext)
				.setTicker(announce)
				.setContentTitle(TitleCustomIndicator + mTitle)
				.setContentText(announce)
				.setSmallIcon(R.drawable.img_status_uploading)
				.setColor(NotificationHelper.getLargeIconBgColor(appContext))
				.setContentIntent(pendingIntent)
				.setAutoCancel(autoCancel);

		// Passes 1 to Notification.show, the same value notifyUploadFailedBySignOut passes.
		Notification.show(appContext, 1, builder.build());
	}

	/**
	 * Clears the failure notice on tap, and its pending intent opens the startup activity; it
	 * passes 2 both as the request code and to Notification.show.
	 */
	public static void notifyUploadFailedByTokenExpired(Context context) {
		PmoLog.v(TAG);

		Context appContext = context.getApplicationContext();

		// アプリ名の取得
		CharSequence contentTitle = NotificationHelper.getAppName(appContext);
		CharSequence contentText = appContext.getText(R.string.str_error_upload_uploadfailed);

		// 通知情報の生成
		Intent intent = new Intent(appContext, StartupActivity.class);
		PendingIntent pendingIntent =
				NotificationHelper.getPendingIntentForActivity(appContext, 2, intent);

		NotificationCompat.Builder builder
				= new NotificationCompat.Builder(appContext)
				.setTicker(contentText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(NotificationHelper.getSmallAppIconResId())
				.setColor(NotificationHelper.getLargeIconBgColor(appContext))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		Notification.show(appContext, 2, builder.build());
	}

	/**
	 * Sets no content intent, unlike the other two notifications.
	 */
	public static void notifyUploadFailedBySignOut(Context context) {
		PmoLog.v(TAG);

		Context appContext = context.getApplicationContext();

		// アプリ名の取得
		CharSequence contentTitle = NotificationHelper.getAppName(appContext);

		CharSequence contentText = appContext.getText(R.string.str_status_failed);

		// 通知情報の生成
		NotificationCompat.Builder builder
				= new NotificationCompat.Builder(appContext)
				.setTicker(contentText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.img_status_uploading)
				.setColor(NotificationHelper.getLargeIconBgColor(appContext))
				.setAutoCancel(true);

		Notification.show(appContext, 1, builder.build());
	}

	/**
	 * Any failure, including an empty user id or missing settings, is logged and ignored, so the
	 * caller never sees an error.
	 */
	public void saveLastAutoUploadSucceededDate(Context context, String userId, Date lastAutoUploadSucceededDate) {
		try {
			if ( TextUtils.isEmpty(userId) ) {
				throw new IllegalStateException("userId == empty");
			}
			AppSettingStore settings = AppSettingStore.getInstance(context, userId);
			if (settings == null) {
				throw new IllegalStateException("settings == null");
			}

			settings.setLastAutoUploadedDate(lastAutoUploadSucceededDate);
		} catch (Exception e) {
			PmoLog.e(TAG, e);

		}
	}

	/**
	 * Either value may be null and is passed to the settings store as it is. Failures are logged
	 * and ignored.
	 */
	public void saveLastCheckedInfo(Context context, String userId, Long lastItemAddedDateInDevice, Integer lastItemCountInDevice) {
		try {
			if ( TextUtils.isEmpty(userId) ) {
				throw new IllegalStateException("userId == empty");
			}
			AppSettingStore settings = AppSettingStore.getInstance(context, userId);
			if (settings == null) {
				throw new IllegalStateException("settings == null");
			}

			settings.setLastItemAdeedDateInDevice(lastItemAddedDateInDevice);
			settings.setLastItemCountInDevice(lastItemCountInDevice);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Clears the access token when an account manager exists, and always sets the stored
	 * token-expired error flag.
	 */
	public static void onTokenExpired(Context context) {
		AccountManager accountManager = AccountManager.getInstance(context);

		if (accountManager != null) {
			accountManager.clearAccessToken(); // トークン破棄まで行う
		}

		PreferenceStore.setNeedToShowTokenExpiredError(context, true);
	}

	/**
	 * Runs on the caller's thread, unlike the executor-based ignore-list methods below.
	 */
	public void addIgnoreItemsByUploadedItemState(AutoUploadItemResolver autoUploadItemResolver, UploadServiceItem uploadItem) {
		if (autoUploadItemResolver == null) {
			PmoLog.e(TAG, "autoUploadItemResolver is null.");
			return;
		}
		if (uploadItem == null) {
			PmoLog.e(TAG, "uploadItem is null.");
			return;
		}

		ArrayList<UploadServiceItem> items = new ArrayList<UploadServiceItem>();
		items.add(uploadItem);
		autoUploadItemResolver.addIgnoreItemsByUploadedItemState(items);
	}

	/**
	 * Returns before the work runs, because the resolver call is queued on the shared executor.
	 * The task keeps a reference to the same list, so the caller should not change it afterwards.
	 * Null or empty input is logged and nothing is queued.
	 */
	public void addIgnoreItemsByDeletedItems(final AutoUploadItemResolver autoUploadItemResolver, final ArrayList<String> hashList) {
		try {
			if (autoUploadItemResolver == null) {
				throw new IllegalArgumentException("autoUploadItemResolver == null");
			}
			if (hashList == null || hashList.isEmpty()) {
				throw new IllegalArgumentException("hashList == empty");
			}
			if (sIgnoreDbExecutor == null) {
				throw new IllegalStateException("sIgnoreDbExecutor == null");
			}

			sIgnoreDbExecutor.submit(new Runnable() {
				@Override
				public void run() {
					autoUploadItemResolver.addIgnoreItemsByDeletedItems(hashList);
				}
			});
		}
		catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Queued on the same single worker as deleted-item hashes, so the two kinds of write never
	 * overlap. The path list is captured by reference.
	 */
	public void addIgnoreItemsBySharer(final AutoUploadItemResolver autoUploadItemResolver, final ArrayList<String> filePaths) {
		try {
			if (autoUploadItemResolver == null) {
				throw new IllegalArgumentException("autoUploadItemResolver == null");
			}
			if (filePaths == null || filePaths.isEmpty()) {
				throw new IllegalArgumentException("filePaths == empty");
			}
			if (sIgnoreDbExecutor == null) {
				throw new IllegalStateException("sIgnoreDbExecutor == null");
			}

			sIgnoreDbExecutor.submit(new Runnable() {
				@Override
				public void run() {
					autoUploadItemResolver.addIgnoreItemsBySharer(filePaths);
				}
			});
		}
		catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Locked so that the service thread can set the flag while the paging loop reads it.
	 */
	public void setCancelFlag(Boolean isCancel) {

		synchronized (mIsCancelCS) {
			mIsCancel = isCancel;
		}
	}

	private boolean isCancel() {
		boolean isCancel = false;
		synchronized (mIsCancelCS) {
			isCancel = mIsCancel;
		}

		return isCancel;
	}

	/**
	 * Turns a set cancel flag into InterruptedException, which startAutoUpload catches to end the
	 * current run.
	 */
	private void isCancelThrow() throws InterruptedException {
		if (isCancel()) {
			throw new InterruptedException();
		}
	}
}
