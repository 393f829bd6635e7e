package com.draratro.pmo.pmoa.uploader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Scans MediaStore images newest-taken first on a background thread. It skips blacklisted folders
 * and sound photos and hands items to the listener in batches. It also keeps the newest date and
 * the total row count so the next scan can stop early when nothing changed.
 */
public class AutoUploadLocalItemLoader {

    private static final String TAG = "AutoUploadLocalItemLoader";

    private static final String DIR_XPERIA_BURST = "/DCIM/XPERIA/BURST/";
    private static final String DIR_XPERIA_TIMESHIFT = "/DCIM/XPERIA/TIMESHIFT/";
    private static final String DIR_SCREENSHOTS = "/SCREENSHOTS/";
    /**
     * Batches are flushed when cursorIndex + 1 is a multiple of 50. The index counts every row,
     * including skipped ones, and the check runs only after a row is added. So if the row at a
     * multiple of 50 is skipped, the flush waits for the next multiple, and batch sizes vary.
     */
    private static final int PROGRESS_INTERVAL_COUNT = 50;

    private static final Uri DB_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static final String DB_COLUMN_CR_ID = MediaStore.Images.Media._ID;
    private static final String DB_COLUMN_FILEPATH = MediaStore.Images.Media.DATA;
    private static final String DB_COLUMN_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
    private static final String DB_COLUMN_MODIFIED_DATE = MediaStore.Images.Media.DATE_MODIFIED;
    private static final String DB_COLUMN_SIZE = MediaStore.Images.Media.SIZE;
    private static final String DB_COLUMN_ADDED_DATE = MediaStore.Images.Media.DATE_ADDED;
    private static final String DB_COLUMN_RECORDED_DATE = MediaStore.Images.Media.DATE_TAKEN;
    private static final String[] DB_QUERY_COLUMN_LIST = {DB_COLUMN_FILEPATH, DB_COLUMN_CR_ID,
            DB_COLUMN_MIME_TYPE, DB_COLUMN_MODIFIED_DATE, DB_COLUMN_SIZE, DB_COLUMN_ADDED_DATE, DB_COLUMN_RECORDED_DATE};
    /**
     * Newest DATE_TAKEN comes first. The early-exit check in loadLocalItems relies on the first
     * accepted row being the newest one.
     */
    private static final String DB_QUERY_SORT_ORDER = DB_COLUMN_RECORDED_DATE + " DESC";

    private boolean mIsCanceled;
    private boolean mIsLoading;
    private Long mCurrentAddedDate;
    private Integer mCurrentTotalItemCount;
    private ExecutorService mExecutor;

    /**
     * Entries match as case-insensitive substrings anywhere in the file path. The fixed entries
     * are folder fragments; the directory entries are absolute paths ending in "/".
     */
    private static final String[] sAutoUploadBlackList;

    static {
        ArrayList<String> blackList = new ArrayList<String>();

        blackList.add(DIR_XPERIA_BURST);
        blackList.add(DIR_XPERIA_TIMESHIFT);
        blackList.add(DIR_SCREENSHOTS);

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String downloadDirPath = getDirPath(downloadDir);
        if (!TextUtils.isEmpty(downloadDirPath)) {
            blackList.add(downloadDirPath);
        }
        File cacheDir = Environment.getDownloadCacheDirectory();
        String cacheDirPath = getDirPath(cacheDir);
        if (!TextUtils.isEmpty(cacheDirPath)) {
            blackList.add(cacheDirPath);
        }
        sAutoUploadBlackList = blackList.toArray(new String[blackList.size()]);
    }

    public interface LoadItemListener {
        public void onLoadFinished();
        public void onLoadCancelled();
        public void onProgressUpdate(ArrayList<UploadServiceItem> items);
    }

    /**
     * Returns null for a null directory or an empty path. The trailing "/" keeps "/x/Download"
     * from also matching "/x/Downloads2".
     */
    private static String getDirPath(File directory) {
        String dirPath = null;
        if (directory == null) {
            return dirPath;
        }
        dirPath = directory.getPath();
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        return dirPath;
    }

    /**
     * lastAddedDate and lastTotalItemCount come from the previous getCurrentLoadingInfo. If either
     * is null, the full scan always runs. Any running load is stopped first, which can block for
     * up to 1 s. The application context is kept so the worker does not hold the caller's context.
     * Setup failures are only logged.
     */
    public void startLoadingItems(final Long lastAddedDate, final Integer lastTotalItemCount, final Context context, final LoadItemListener listener) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        try {
            stopLoadingItems();

            mIsLoading = true;
            final Context appConxtext = context.getApplicationContext();

            mIsCanceled = false;
            mExecutor = Executors.newCachedThreadPool();
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    loadLocalItems(lastAddedDate, lastTotalItemCount, appConxtext, listener);
                    mIsLoading = false;
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG);
        }
    }

    /**
     * The flag is set before shutdown so the loop exits at its next row check. After up to 1 s of
     * waiting, the worker is interrupted.
     */
    public void stopLoadingItems() {
        mIsCanceled = true;
        if (mExecutor == null) {
            return;
        }
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // do nothing
        }
        mExecutor.shutdownNow();
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * An empty path throws. In loadLocalItems the per-row catch turns that into skipping the row.
     */
    private boolean isInBlackList(String filePath) throws IllegalStateException {
        boolean isInBlackList = false;
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath == empty");
        }
        for (String path : sAutoUploadBlackList) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            if (filePath.toLowerCase(Locale.ENGLISH).contains(path.toLowerCase(Locale.ENGLISH))) {
                isInBlackList = true;
                break;
            }
        }
        return isInBlackList;
    }

    private void loadLocalItems(Long lastAddedDate, Integer lastTotalItemCount, Context context, LoadItemListener listener) {
        Cursor cursor = null;
        try {
            if (context == null) {
                throw new IllegalArgumentException("context == null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(DB_CONTENT_URI, DB_QUERY_COLUMN_LIST, null, null, DB_QUERY_SORT_ORDER);
            if (cursor == null) {
                throw new IllegalStateException("cursor == null");
            }
            cursor.move(-1);
            // Counts all image rows, blacklisted ones included. Together with the newest date it
            // forms the "unchanged" signature.
            mCurrentTotalItemCount= cursor.getCount();
            PmoLog.d(TAG, "allcoun: " + mCurrentTotalItemCount);

            ArrayList<UploadServiceItem> tmpList = new ArrayList<UploadServiceItem>();
            int cursorIndex = -1;

            while (cursor.moveToNext()) {
                // Thread.interrupted() clears the interrupt flag, so the cancel is handled only
                // through the InterruptedException path.
                if (Thread.interrupted() || mIsCanceled) throw new InterruptedException();
                cursorIndex++;

                try {
                    boolean isSoundPhoto = false;

                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_FILEPATH));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MIME_TYPE));
                    Long addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(DB_COLUMN_ADDED_DATE));
                    Long recordedDate = cursor.getLong(cursor.getColumnIndexOrThrow(DB_COLUMN_RECORDED_DATE));

                    int contentType = MimeTypeUtil.getContentType(mimeType);
                    if (isInBlackList(filePath)) {
                        PmoLog.d(TAG, "BlackList: " + filePath);
                        continue;
                    }

                    // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, e.g. 1400000000 s
                    // becomes 1400000000000 ms. A DATE_TAKEN of 0 (also what getLong gives for a
                    // null column) falls back to DATE_ADDED.
                    Long createdDate = addedDate * 1000;
                    if (recordedDate != null && recordedDate > 0) {
                        createdDate = recordedDate;
                    }
                    // Captured only while the field is null, which is the first accepted row.
                    // Because of the sort order, that row has the newest date.
                    if (mCurrentAddedDate == null && createdDate != null) {
                        mCurrentAddedDate = createdDate;

                        if (mCurrentAddedDate != null && mCurrentTotalItemCount != null) {
                            // If both the newest date and the row count match the previous run,
                            // the scan ends without reporting any items.
                            if (lastAddedDate != null
                             && lastTotalItemCount != null
                             && lastAddedDate.equals(mCurrentAddedDate)
                             && lastTotalItemCount.equals(mCurrentTotalItemCount)) {
                                PmoLog.d(TAG, "on device item is not changed from last enum Localitem.");
                                break;
                            }
                        }
                    }

                    if (MimeTypeUtil.isJpegImage(mimeType)) {
                        try {
                            // A failed check is logged and the file is treated as a normal JPEG.
                            isSoundPhoto = JpegUtil.isSpfFile(new File(filePath));
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                        if (isSoundPhoto) {
                            PmoLog.d(TAG, "SoundPhoto: " + filePath);
                            continue;
                        }
                    }

                    UploadServiceItem uploadItem = new UploadServiceItem(filePath, contentType, createdDate, isSoundPhoto, true, mimeType);
                    tmpList.add(uploadItem);
                    if (Thread.interrupted() || mIsCanceled) throw new InterruptedException();
                    if (((cursorIndex + 1) % PROGRESS_INTERVAL_COUNT) == 0) {
                        listener.onProgressUpdate(new ArrayList<UploadServiceItem>(tmpList));
                        tmpList.clear();
                    }
                } catch (InternalError e) {
                    PmoLog.e(TAG, e);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }

            // After a cancel the last partial batch is discarded.
            if (!mIsCanceled && !tmpList.isEmpty()) {
                listener.onProgressUpdate(new ArrayList<UploadServiceItem>(tmpList));
            }
        } catch (InterruptedException e) {
            // 処理をキャンセルした場合
            mCurrentAddedDate = null;
            mCurrentTotalItemCount = null;
            if (listener != null) {
                listener.onLoadCancelled();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs after every outcome, including after onLoadCancelled and after errors.
            if (listener != null) {
                listener.onLoadFinished();
            }
        }
    }

    /**
     * Returns null unless both values are set; a cancelled scan clears both.
     */
    public Pair<Long, Integer> getCurrentLoadingInfo() {
        Pair<Long, Integer> ret = null;
        if (mCurrentAddedDate == null) {
            PmoLog.e(TAG, "mCurrentAddedDate == null");
        } else if (mCurrentTotalItemCount == null) {
            PmoLog.e(TAG, "mCurrentTotalItemCount == null");
        } else {
            ret = new Pair<Long, Integer>(mCurrentAddedDate, mCurrentTotalItemCount);
        }
        return ret;
    }
}
