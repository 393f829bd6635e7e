/*
 * Reads every image row from MediaStore's external images table, newest DATE_TAKEN first, on a
 * single worker thread, and delivers kept rows as UploadItemDto batches to a LoadItemListener.
 * Rows whose path contains a blacklisted directory, and JPEGs that JpegUtil.isSpfFile reports, are
 * skipped. The first kept row's added date in milliseconds and the table's row count form the scan
 * info; if both equal the previous scan's values, the scan stops without reporting items.
 * stopLoadingItems sets a flag the loop checks on every row, clears the scan info, and shuts the
 * executor down.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class AutoUploadLocalItemLoader {
	private static final String TAG = AutoUploadLocalItemLoader.class.getSimpleName();

	/** プログレス間隔 */
	private static final int PROGRESS_INTERVAL_COUNT = 50;

	/** データベース取得カラム */
	private static final Uri DB_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String DB_COLUMN_CR_ID         = MediaStore.Images.Media._ID;
	private static final String DB_COLUMN_MIME_TYPE     = MediaStore.Images.Media.MIME_TYPE;
	private static final String DB_COLUMN_MODIFIED_DATE = MediaStore.Images.Media.DATE_MODIFIED;
	private static final String DB_COLUMN_FILEPATH      = MediaStore.Images.Media.DATA;
	private static final String DB_COLUMN_SIZE          = MediaStore.Images.Media.SIZE;
	private static final String DB_COLUMN_ADDED_DATE    = MediaStore.Images.Media.DATE_ADDED;
	private static final String DB_COLUMN_RECORDED_DATE = MediaStore.Images.Media.DATE_TAKEN;

	/**
	 * Projection only; no selection is passed, so every external image row is read.
	 */
	private static final String[] DB_QUERY_COLUMN_LIST = {
		DB_COLUMN_FILEPATH,
		DB_COLUMN_CR_ID,
		DB_COLUMN_MIME_TYPE,
		DB_COLUMN_MODIFIED_DATE,
		DB_COLUMN_SIZE,
		DB_COLUMN_ADDED_DATE,
		DB_COLUMN_RECORDED_DATE
	};

	/** データベースクエリ 並び順 */
	private static final String DB_QUERY_SORT_ORDER = DB_COLUMN_RECORDED_DATE + " DESC";

	/** 自動アップロードブラックリスト */
	private static final String DIR_XPERIA_BURST = "/DCIM/XPERIA/BURST/";
	private static final String DIR_XPERIA_TIMESHIFT = "/DCIM/XPERIA/TIMESHIFT/";
	private static final String DIR_SCREENSHOTS = "/SCREENSHOTS/";

	/**
	 * Entries match as case-insensitive substrings of the file path, so "/SCREENSHOTS/" also
	 * matches ".../Pictures/Screenshots/a.png".
	 */
	private static final String[] sAutoUploadBlackList;
	static {
		final List<String> list = new ArrayList<String>();
		list.add(DIR_XPERIA_BURST);
		list.add(DIR_XPERIA_TIMESHIFT);
		list.add(DIR_SCREENSHOTS);

		// ダウンロードディレクトリ
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The trailing slash keeps sibling directories out of the match: "/sdcard/Download/" does
		// not match "/sdcard/Downloads2/x.jpg".
		String dirPath = getDirPath(dir);

		if (!TextUtils.isEmpty(dirPath)) {
			list.add(dirPath);
		}

		// ダウンロードキャッシュディレクトリ
		dir = Environment.getDownloadCacheDirectory();
		dirPath = getDirPath(dir);

		if (!TextUtils.isEmpty(dirPath)) {
			list.add(dirPath);
		}
		sAutoUploadBlackList = list.toArray(new String[list.size()]);
	}

	/**
	 * An empty path becomes null, which the static block leaves out; "/cache" becomes "/cache/".
	 */
	private static String getDirPath(@NonNull final File dir) {
		String dirPath = dir.getPath();
		if (TextUtils.isEmpty(dirPath)) {
			dirPath = null;
		} else if (!dirPath.endsWith("/")){
			dirPath += "/";
		}
		return dirPath;
	}

	/**
	 * 読み込み完了ライナー
	 */
	public interface LoadItemListener {
		/**
		 * 更新を通知
		 * @param list フェーズ中間のアイテムリスト
		 */
		public void onProgressUpdate(List<UploadItemDto> list);
	}


	/**
	 * Added date, in milliseconds, of the first non-blacklisted row; null before it is found and
	 * after a stop or cancel.
	 */
	private Long mCurrentAddedDate;
	/**
	 * Row count of the whole query, blacklisted rows included.
	 */
	private Integer mCurrentTotalItemCount;
	private boolean mIsLoading;
	private ExecutorService mExecutor;
	private boolean mIsCanceled;

	/**
	 * アイテム読み込み
	 * @param listener 読み込み完了ライナー
	 */
	public Future<?> startLoadingItems(@Nullable final Long lastAddedDate, @Nullable final Integer lastTotalItemCount,
			@NonNull final Context context, @NonNull final LoadItemListener listener) 
					throws IllegalArgumentException {
		try {
			// Ends any previous scan, so each call leaves only one worker running.
			stopLoadingItems();
			mIsLoading = true;

			final Context appConxtext = context.getApplicationContext();
			mIsCanceled = false;

			mCurrentAddedDate = null;
			mCurrentTotalItemCount = null;
			// A fresh pool each time, because the previous one has been shut down.
			mExecutor = Executors.newCachedThreadPool();

			return mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					loadLocalItems(lastAddedDate, lastTotalItemCount, appConxtext, listener);
					// Cleared only by the worker, after loadLocalItems returns.
					mIsLoading = false;
				}
			});

		} catch (final Exception e) {
			PmoLog.e(TAG);

		} finally {
			// Shutting down right after submit lets the submitted task run but refuses any further
			// tasks.
			if (null != mExecutor) {
				mExecutor.shutdown();
			}
		}

		return null;
	}

	/**
	 * アイテム読み込みキャンセル
	 */
	public void stopLoadingItems() {
		// Clearing the info makes getCurrentLoadingInfo return null after a stop.
		mCurrentAddedDate = null;
		mCurrentTotalItemCount = null;
		mIsCanceled = true;

		if (null != mExecutor) {
			mExecutor.shutdown();
			try {
				// Gives the worker up to one second to see the cancel flag; shutdownNow then
				// interrupts it.
				mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				PmoLog.e(TAG, e);
			}
			mExecutor.shutdownNow();
		}
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * ブラックリストと比較
	 * @param filePath
	 * @return
	 * @throws IllegalStateException
	 */
	private boolean isInBlackList(@NonNull final String filePath)
			throws IllegalStateException {
		if (TextUtils.isEmpty(filePath)) {
			// An empty path throws IllegalArgumentException; loadLocalItems's per-row catch logs
			// it and skips that row.
			throw new IllegalArgumentException("filePath == empty");
		}

		boolean result = false;
		for (final String listItem: sAutoUploadBlackList) {
			if (!TextUtils.isEmpty(listItem)
					&& filePath.toLowerCase(Locale.ENGLISH).contains(listItem.toLowerCase(Locale.ENGLISH))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 画像スキャン
	 * @param lastTotalItemCount
	 * @param context
	 * @param listener
	 */
	private void loadLocalItems(@Nullable Long lastAddedDate, @Nullable final Integer lastTotalItemCount, 
			@NonNull final Context context, @NonNull final LoadItemListener listener) {

		Cursor cursor = null;

		try {
			final ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(DB_CONTENT_URI, DB_QUERY_COLUMN_LIST, null, null, DB_QUERY_SORT_ORDER);

			if (null == cursor) {
				throw new IllegalStateException("cursor == null");
			}

			//イテレーター初期化
			cursor.move(-1);

			// Compared with the previous count below, so adding or removing any image, blacklisted
			// or not, forces a full scan.
			mCurrentTotalItemCount = cursor.getCount();
			PmoLog.d(TAG, "allcount: " + mCurrentTotalItemCount);

			final List<UploadItemDto> tmpList = new ArrayList<UploadItemDto>();

			// Counts every row, skipped ones included. If row 50 is blacklisted, no batch is sent
			// there, and the next flush comes at row 100.
			int i = -1;
			while (cursor.moveToNext()) {
				// Thread.interrupted() also clears the interrupt status.
				if (Thread.interrupted() || mIsCanceled) {
					throw new InterruptedException();
				}
				++i;

				try {
					final String filePath = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_FILEPATH));
					final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MIME_TYPE));
					final Long addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(DB_COLUMN_ADDED_DATE));
					final Long recordedDate = cursor.getLong(cursor.getColumnIndexOrThrow(DB_COLUMN_RECORDED_DATE));
					final int type = MimeTypeUtil.getContentType(mimeType);

					if (isInBlackList(filePath)) {
						PmoLog.d(TAG, "BlackList: " + filePath);
						continue;
					}

					if (null == mCurrentAddedDate) {
						// DATE_ADDED is in seconds; 1500 becomes 1500000 ms. Only the first kept
						// row sets it, and that row is the newest by DATE_TAKEN, not necessarily
						// by DATE_ADDED.
						mCurrentAddedDate = (addedDate * 1000); // 秒数からミリ秒に変換
						// 前回スキャン時の情報と比較
						if (null != mCurrentTotalItemCount 
								&& null != lastAddedDate && null != lastTotalItemCount
								&& lastAddedDate.equals(mCurrentAddedDate) 
								&& lastTotalItemCount.equals(mCurrentTotalItemCount)) {
							PmoLog.d(TAG, "on device item is not changed from last enum Localitem.");
							// Leaves the loop with no items collected, but keeps the info for
							// getCurrentLoadingInfo.
							break;
						}
					}

					//SoundPhotoの画像 除外
					boolean isSoundPhoto = false;
					// Only JPEGs are checked; if the check throws, it is logged and the image is
					// kept.
					if (MimeTypeUtil.isJpegImage(mimeType)) {
						try {
							isSoundPhoto = JpegUtil.isSpfFile(new File(filePath));
						} catch (Exception e1) {
							PmoLog.e(TAG, e1);
						}
					}
					if (isSoundPhoto) {
						PmoLog.d(TAG, "SoundPhoto: " + filePath);
						continue;
					}

					//撮影日のない画像は作成日時(Timestamp)の日付をセット
					Long recordedDatetime = addedDate * 1000; // 秒数からミリ秒に変換

					// DATE_TAKEN is already in milliseconds; 0 or a negative value falls back to
					// the added date.
					if (recordedDate > 0) {
						recordedDatetime = recordedDate;
					}

					UploadItemDto item = new UploadItemDto(filePath, recordedDatetime, 
							type, false, null, null);
					tmpList.add(item);

					// This InterruptedException is caught by the per-row catch below. It skips
					// only this row's progress notification; the check at the top of the next row
					// ends the loop.
					if (Thread.interrupted() || mIsCanceled) {
						throw new InterruptedException();
					}

					// 一定件数ごとに途中経過を通知
					if ((i + 1) % PROGRESS_INTERVAL_COUNT == 0) {
						listener.onProgressUpdate(new ArrayList<UploadItemDto>(tmpList));
						tmpList.clear();
					}
				} catch (Exception | InternalError e) {
					PmoLog.e(TAG, e);
				}
			}

			// The last partial batch is sent only when the scan was not cancelled.
			if (!mIsCanceled && !tmpList.isEmpty()) {
				listener.onProgressUpdate(new ArrayList<UploadItemDto>(tmpList));
			}

		} catch (InterruptedException e) {
			// A cancelled scan records no info, so the caller cannot save a partial scan as the
			// new baseline.
			mCurrentAddedDate = null;
			mCurrentTotalItemCount = null;

		} catch (Exception e) {
			// Other failures, such as a null cursor, are logged; any info set so far is kept.
			PmoLog.e(TAG, e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 画像スキャン情報を取得
	 * @return
	 */
	public Pair<Long, Integer> getCurrentLoadingInfo() {
		Pair<Long, Integer> info = null;
		// Null also after a completed scan that kept no row, for example when every image is
		// blacklisted, because the added date is never set.
		if (null == mCurrentAddedDate) {
			PmoLog.e(TAG, "mCurrentAddedDate == null");
		} else if (null == mCurrentTotalItemCount) {
			PmoLog.e(TAG, "mCurrentTotalItemCount == null");
		} else {
			info = new Pair<>(mCurrentAddedDate, mCurrentTotalItemCount);
		}

		return info;
	}
}
