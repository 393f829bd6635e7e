/*
 * Keeps a per-user database of items that automatic upload should skip, and runs device image
 * scans through a single AutoUploadLocalItemLoader. setPmoUserId must succeed first: the add
 * methods, isIgnoreItemByHash and getLastEnumeratedLocalItemInfo throw IllegalStateException while
 * no helper is set. The add methods turn upload results, server updated items, shared file paths
 * or deleted-item hashes into AutoUploadIgnoreItemDto records, each with a reason. Entries that
 * fail conversion are dropped, and the rest are written in one batch. getLocalItemList starts a
 * scan under the object lock, then waits for it outside the lock, so postStopEnumLocalItem can
 * cancel it meanwhile.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.upload.model.AutoUploadModel;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AutoUploadItemResolver {
	private static final String TAG = AutoUploadItemResolver.class.getSimpleName();

	/**
	 * Null until setPmoUserId succeeds, and reset to null when opening fails, so the guarded
	 * methods refuse to run against a half-opened database.
	 */
	private AutoUploadIgnoreDbHelper mIgnoreDbHelper;
	/**
	 * One loader for the object's lifetime; its loading flag and last scan info are shared by
	 * getLocalItemList, postStopEnumLocalItem and getLastEnumeratedLocalItemInfo.
	 */
	private final AutoUploadLocalItemLoader mLocalItemLoader = new AutoUploadLocalItemLoader();


	/** 呼び出し順
	 * setPmoUserId (1) addIgnoreItemsByUploadIfNeeded (*) 
	 * (1) addIgnoreItemsByUpdatedList (*)
	 * (1) addIgnoreItemsBySharer (*) 
	 * (1) addIgnoreItemsByDeletedItems (*) 
	 * (1) isIgnoreItemByHash (*)
	 */

	public synchronized void setPmoUserId(@NonNull final Context context,
			@NonNull final String userId) throws IllegalArgumentException {
		// Checked before the old helper is closed, so an empty id leaves the previous user's
		// database in place.
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId == empty");
		}
		
		SQLiteDatabase ignoreDb = null;
		try {
			if (mIgnoreDbHelper != null) {
				mIgnoreDbHelper.close();
				mIgnoreDbHelper = null;
			}

			mIgnoreDbHelper = new AutoUploadIgnoreDbHelper(context, userId);
			// Opening the database here makes open or creation errors surface now instead of in a
			// later add call. The handle is closed in finally, while the helper stays open for
			// later calls.
			ignoreDb = mIgnoreDbHelper.getWritableDatabase();
			if (null == ignoreDb) {
				return;
			}
		} catch (final Exception e) {
			// The error is logged, not rethrown; dropping the helper makes later guarded calls
			// throw IllegalStateException.
			PmoLog.e(TAG, e);
			if (null != mIgnoreDbHelper) {
				mIgnoreDbHelper.close();
				mIgnoreDbHelper = null;
			}
		} finally {
			if (null != ignoreDb) {
				ignoreDb.close();
			}
		}
	}

	private synchronized boolean isRunningEnumLocalItem() {
		return mLocalItemLoader.isLoading();
	}

	/**
	 * 端末内画像リスト取得
	 * @param context
	 * @param userId
	 * @param autoModel
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public List<UploadItemDto> getLocalItemList(@NonNull final Context context,
			@NonNull final String userId, @NonNull final AutoUploadModel autoModel) 
					throws IllegalArgumentException, IllegalStateException {
		// throw IllegalStateException, IllegalArgumentException
		Long lastAddedDate = null;
		Integer lastTotalItemCount = null;

		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId is null.");
		}

		// Filled by listener callbacks on the loader's worker thread and read by the caller only
		// after future.get() returns.
		final List<UploadItemDto> localItems = new ArrayList<>();
		final Future<?> future;
		// The check and the start are synchronized together. The scan below blocks the caller
		// without holding the lock.
		synchronized (this) {
			// A second call while a scan is running fails here instead of starting another loader
			// run.
			if (isRunningEnumLocalItem()) {
				throw new IllegalStateException("already started.");
			}

			// 前回情報を取得
			final AppSettingStore settingStore = AppSettingStore.getInstance(context, userId);
			// Without a store both values stay null, so the loader cannot treat the device as
			// unchanged and scans every row.
			if (null != settingStore) {
				lastAddedDate = settingStore.getLastItemAdeedDateInDevice();
				lastTotalItemCount = settingStore.getLastItemCountInDevice();
			}

			// 読み込み
			future = mLocalItemLoader.startLoadingItems(lastAddedDate, lastTotalItemCount,
					context, new AutoUploadLocalItemLoader.LoadItemListener() {
						@Override
						public void onProgressUpdate(List<UploadItemDto> items) {
							// Cancelling stops the loader, but the batch that reported the cancel
							// is still added below.
							if (autoModel.isUploadCanceled()){
								mLocalItemLoader.stopLoadingItems();
							}
							localItems.addAll(items);
						}
					});
		}

		// The loader returns null when it could not submit the task; the caller then gets an empty
		// list.
		if (null != future) {
			try {
				// Blocks until the scan ends or is cancelled; interruption or a task failure is
				// logged and the items gathered so far are returned.
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				PmoLog.e(TAG, e);
			}
		}
		return localItems;
	}

	/**
	 * 画像検索キャンセル
	 */
	public synchronized void postStopEnumLocalItem() {
		// Can run while getLocalItemList is waiting, because that wait happens outside the lock.
		mLocalItemLoader.stopLoadingItems();
	}


	public synchronized void addIgnoreItemsByUploadIfNeeded(@NonNull Context context,
			@NonNull UploadItemDto uploadItem) throws IllegalStateException, IllegalArgumentException {
		if (null == mIgnoreDbHelper) {
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}

		AutoUploadIgnoreItemDto ignoreItem;
		try {
			final List<AutoUploadIgnoreItemDto> list = new ArrayList<AutoUploadIgnoreItemDto>();

			// SUCCEEDED and SKIPPED_BY_CONFLICT map to ADDED, RESIZE_IMAGE_FAILED to
			// ERROR_CREATE_THUMB, and any other result to a null reason.
			ignoreItem = getIgnoreItemDtoByUploadState(uploadItem);
			if (null != ignoreItem) {
				list.add(ignoreItem);
				mIgnoreDbHelper.addIgnoreDbRecord(context, list);
			}
		} catch (Exception | Error e) {
			// Exceptions and Errors from conversion or the write are logged and swallowed; only
			// the missing-helper check reaches the caller.
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * UpdatedList追加
	 * @param context
	 * @param updatedItemList
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	public synchronized void addIgnoreItemsByUpdatedList(@NonNull Context context,
			@NonNull List<UpdatedItem> updatedItemList) throws IllegalStateException, IllegalArgumentException {
		if (null == mIgnoreDbHelper) {
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}

		// An empty list is a caller error, unlike single unconvertible items, which are only
		// skipped.
		if (updatedItemList.isEmpty()) {
			throw new IllegalArgumentException("updatedItemList == empty");
		}

		AutoUploadIgnoreItemDto ignoreItem;
		try {
			final List<AutoUploadIgnoreItemDto> list = new ArrayList<>();

			for (final UpdatedItem updatedItem : updatedItemList) {
				try {
					// Converted one at a time, so a failing item is logged and skipped without
					// losing the rest of the batch.
					ignoreItem = getIgnoreItemDtoByUpdatedItemList(updatedItem);
					if (null != ignoreItem) {
						list.add(ignoreItem);
					}
				} catch (final Exception e) {
					PmoLog.e(TAG, e);
				}
			}

			// All collected records go to the database in a single call; nothing is written if
			// every item was skipped.
			if (!list.isEmpty()) {
				mIgnoreDbHelper.addIgnoreDbRecord(context, list);
			}
		} catch (final Exception | Error e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * ソーシャル連携アップロード追加
	 * @param context
	 * @param filePathList ソーシャル連携アップロード画像のリスト
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	public synchronized void addIgnoreItemsBySharer(@NonNull Context context,
			@NonNull ArrayList<String> filePathList) throws IllegalStateException, IllegalArgumentException {
		if (null == mIgnoreDbHelper) {
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}

		if (filePathList.isEmpty()) {
			throw new IllegalArgumentException("filePathList == empty");
		}

		AutoUploadIgnoreItemDto ignoreItem;
		try {
			final List<AutoUploadIgnoreItemDto> list = new ArrayList<>();

			for (final String filePath: filePathList) {
				try {
					// An empty path or a missing file throws IllegalArgumentException, which is
					// caught here; that path is logged and skipped.
					ignoreItem = getIgnoreItemDtoBySharer(filePath);
					if (null != ignoreItem) {
						list.add(ignoreItem);
					}
				} catch (Exception e) {
					PmoLog.e(TAG, e);
				}
			}

			if (!list.isEmpty()) {
				mIgnoreDbHelper.addIgnoreDbRecord(context, list);
			}
		} catch (final Exception | Error e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
     * 削除アイテムの除外DB追加
     * hashからhashVerを求めてDBに入れる
	 * @param context
     * @param hashList 削除アイテムのhash一覧
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
	public synchronized void addIgnoreItemsByDeletedItems(@NonNull Context context,
			@NonNull ArrayList<String> hashList) throws IllegalStateException, IllegalArgumentException {
		if (null == mIgnoreDbHelper) {
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}

		if (hashList.isEmpty()) {
			throw new IllegalArgumentException("hashList == empty");
		}

		AutoUploadIgnoreItemDto ignoreItem;
		try {
			final List<AutoUploadIgnoreItemDto> list = new ArrayList<>();

			for (final String hash: hashList) {
				try {
					// The hash version is derived from the hash itself, because deleted items
					// arrive as bare hashes.
					ignoreItem = getIgnoreItemDtoByDeletedItems(hash);
					if (null != ignoreItem) {
						list.add(ignoreItem);
					}
				} catch (final Exception e) {
					PmoLog.e(TAG, e);
				}
			}

			if (!list.isEmpty()) {
				mIgnoreDbHelper.addIgnoreDbRecord(context, list);
			}
		} catch (Exception | Error e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * 除外DBに存在するか?
	 * @param hash
	 * @param hashVer
	 * @return
	 * @throws IllegalStateException
	 */
	public synchronized boolean isIgnoreItemByHash(@NonNull String hash,
			@NonNull String hashVer) throws IllegalStateException {
		// throw IllegalStateException
		if (null == mIgnoreDbHelper) {
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}
		// Reads from the database of the user last given to setPmoUserId.
		return mIgnoreDbHelper.hasHashInIgnoreDb(hash, hashVer);
	}

	/**
	 * 画像スキャン情報を取得
	 * @return
	 * @throws IllegalStateException
	 */
	public synchronized Pair<Long, Integer> getLastEnumeratedLocalItemInfo() 
			throws IllegalStateException {
		//throw IllegalStateException
		if (null == mIgnoreDbHelper) {
			// The helper is required even though only loader state is read.
			throw new IllegalStateException("mIgnoreDbHelper == null");
		}

		// Null unless the last scan finished with both an added date and a row count recorded.
		return mLocalItemLoader.getCurrentLoadingInfo();
	}

	/**
	 * 除外DB追加（UploadItemListから）
	 * @param uploadItem
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static AutoUploadIgnoreItemDto getIgnoreItemDtoByUploadState(@NonNull UploadItemDto uploadItem) 
			throws IllegalArgumentException {
		AutoUploadIgnoreDbHelper.IgnoreReason reason = null;
		AutoUploadIgnoreItemDto ignoreItem = null;

		final UploadItemResult result = uploadItem.mResult;
		// A null mResult throws NullPointerException here, outside the try;
		// addIgnoreItemsByUploadIfNeeded catches and logs it.
		switch (result) {
		case SUCCEEDED:
		case SKIPPED_BY_CONFLICT:
			reason = AutoUploadIgnoreDbHelper.IgnoreReason.ADDED;
			break;
		case RESIZE_IMAGE_FAILED:
			reason = AutoUploadIgnoreDbHelper.IgnoreReason.ERROR_CREATE_THUMB;
			break;
		default:
			break;
		}

		try {
			// If the constructor throws, null is returned and the caller writes nothing.
			ignoreItem = new AutoUploadIgnoreItemDto(uploadItem.mHash,
					uploadItem.mHashVer, uploadItem.mPmoItemId, reason);
		} catch (final Exception e) {
			/* NoOP */
		}
		return ignoreItem;
	}

	/**
	 * 除外DB追加
	 * 除外対象: UpdatedItem
	 * @param updatedItem
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static AutoUploadIgnoreItemDto getIgnoreItemDtoByUpdatedItemList(@NonNull UpdatedItem updatedItem) 
			throws IllegalArgumentException {
		AutoUploadIgnoreItemDto ignoreItem = null;

		// Deleted items yield no record; the try block below is the body of the else branch.
		if (updatedItem.mIsDeleted) {
			/* NoOP */
		} else 

			try {
				// An empty version is thrown and caught just below, so the item is logged and null
				// is returned.
				final String hashVer = SQHashUtil.getAlgorithmVersionFromHash(updatedItem.mHash);
				if (!TextUtils.isEmpty(hashVer)) {
					ignoreItem = new AutoUploadIgnoreItemDto(updatedItem.mHash,
							hashVer, updatedItem.mId, AutoUploadIgnoreDbHelper.IgnoreReason.ADDED);
				} else {
					throw new IllegalStateException("hashVer == empty");
				}
			} catch (Exception | Error e) {
				PmoLog.e(TAG, e);
			}
		return ignoreItem;
	}

	/**
	 * 除外DB追加
	 * 除外対象: ソーシャル連携アップロード
	 * @param path
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static AutoUploadIgnoreItemDto getIgnoreItemDtoBySharer(@NonNull String path)
			throws IllegalArgumentException {
		AutoUploadIgnoreItemDto ignoreItem = null;

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("path == empty");
		}

		final File file = new File(path);
		// A path with no file behind it is rejected before any hashing is attempted.
		if (!file.exists()) {
			throw new IllegalArgumentException("file not found");
		}

		try {
			// Shared files have no item id, so the record carries only the hash computed from the
			// path, its version and the SHARED reason.
			final String hash = SQHashUtil.createHash(path);
			if (!TextUtils.isEmpty(hash)) {
				final String hashVer = SQHashUtil.getAlgorithmVersionFromHash(hash);
				if (!TextUtils.isEmpty(hashVer)) {
					ignoreItem = new AutoUploadIgnoreItemDto(hash, hashVer, null,
							AutoUploadIgnoreDbHelper.IgnoreReason.SHARED);
				} else {
					throw new IllegalStateException("hashVer == empty");
				}
			} else {
				throw new IllegalStateException("hash == empty");
			}
		} catch (final Exception | Error e) {
			PmoLog.e(TAG, e);
		}

		return ignoreItem;
	}

	/**
	 * 除外DB追加
	 * 除外対象: 削除アイテム
	 * @param hash
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static AutoUploadIgnoreItemDto getIgnoreItemDtoByDeletedItems(@NonNull String hash)
			throws IllegalArgumentException {
		AutoUploadIgnoreItemDto ignoreItem = null;

		if (TextUtils.isEmpty(hash)) {
			throw new IllegalArgumentException("hash == empty");
		}

		try {
				// Same derivation as for updated items, but stored with the DELETED reason and no
				// item id.
				final String hashVer = SQHashUtil.getAlgorithmVersionFromHash(hash);
				if (!TextUtils.isEmpty(hashVer)) {
					ignoreItem = new AutoUploadIgnoreItemDto(hash, hashVer, null,
							AutoUploadIgnoreDbHelper.IgnoreReason.DELETED);
				} else {
					throw new IllegalStateException("hashVer == empty");
				}
		} catch (final Exception | Error e) {
			PmoLog.e(TAG, e);
		}

		return ignoreItem;
	}

}
