/*
 * Reads image and video entries from the device media store on a background thread and streams
 * them to a listener in batches. startLoading stops any running job, then submits one task that
 * queries through ContentResolver and walks both cursors together through MergeCursor. The task
 * adds size, orientation and sound-photo data read from each file and hands out items in batches
 * of 64. stopLoading and the volatile cancel flag end the task. The listener gets onLoadStarted
 * first and onLoadFinished last, both on the worker thread.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.jpeg.JpegUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ローカルギャラリーコンテントをロードするローダークラス
 */
class LocalGalleryLoader {

    // Log Tag
    private static final String TAG = "LocalGalleryLoader";

    // クエリ結果
    public static final String DB_COLUMNNAME_CR_ID = BaseColumns._ID;

    /**
     * These names serve both as the query projection and for looking up values in each row.
     */
    public static final String DB_COLUMNNAME_FILEPATH = MediaStore.MediaColumns.DATA;

    public static final String DB_COLUMNNAME_MIMETYPE = MediaStore.MediaColumns.MIME_TYPE;

    public static final String DB_COLUMNNAME_MODIFIED_DATE = MediaStore.MediaColumns.DATE_MODIFIED;

    public static final String DB_COLUMNNAME_SIZE = MediaStore.MediaColumns.SIZE;

    public static final String DB_COLUMNNAME_ADDED_DATE = MediaStore.MediaColumns.DATE_ADDED;

    /**
     * This image column name is also used in the video query's projection.
     */
    public static final String DB_COLUMNNAME_RECORDED_DATE = MediaStore.Images.ImageColumns.DATE_TAKEN;

    // 基本クエリ
    public static final String[] DB_QUERYCOLUMN_FOR_DISPLAYITEM = { DB_COLUMNNAME_FILEPATH, DB_COLUMNNAME_CR_ID,
            DB_COLUMNNAME_MIMETYPE, DB_COLUMNNAME_MODIFIED_DATE, DB_COLUMNNAME_SIZE, DB_COLUMNNAME_ADDED_DATE,
            DB_COLUMNNAME_RECORDED_DATE };

    // ジョブ制御
    private ExecutorService mExecutor;

    /**
     * Volatile because stopLoading sets it on the caller's thread while the worker reads it
     * between rows.
     */
    private volatile boolean mIsCanceled;

    /**
     * ローカルギャラリーの読み込みを開始する
     * 
     * @param context
     * @param queryContentTypeFilter
     * @param listener
     * @throws IllegalArgumentException
     */
    public void startLoading(Context context, int queryContentTypeFilter, LocalGalleryLoadListener listener)
            throws IllegalArgumentException {
        // 引数チェック
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // すでにロード中の場合は停止を待つ
        stopLoading();

        // The task keeps only the application context, not the caller's.
        final Context appConxtext = context.getApplicationContext();
        final LocalGalleryLoadOption option = new LocalGalleryLoadOption(queryContentTypeFilter);
        final LocalGalleryLoadListener _listener = listener;

        // Reset only after stopLoading has run, so stopping the previous job does not cancel the
        // new one.
        mIsCanceled = false;
        // A new executor is created for each load, because stopLoading shuts the previous one
        // down.
        mExecutor = Executors.newCachedThreadPool();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadLocalGallery(appConxtext, option, _listener);
            }
        });
    }

    /**
     * ローカルギャラリーの読み込みを停止する
     */
    public void stopLoading() {
        // Set first, so a running loop leaves at its next check even before any interrupt arrives.
        mIsCanceled = true;
        if (mExecutor != null) {
            // shutdown lets the current task keep running; the caller blocks up to 1000 ms while
            // it notices the flag.
            mExecutor.shutdown();
            try {
                mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {

            }
            // Interrupts a task still running after the wait; Thread.interrupted in the row loop
            // catches this. If the waiting thread is itself interrupted, the wait is skipped.
            mExecutor.shutdownNow();
        }
    }

    /**
     * ローカルギャラリーDBのロード処理
     * 
     * @param context
     * @param option
     * @param listener
     */
    private void loadLocalGallery(Context context, LocalGalleryLoadOption option, LocalGalleryLoadListener listener) {
        MergeCursor mergeCursor = null;
        boolean isCancel = false;
        // Stays 0 when the job is cancelled or fails, because an exception leaving the loop skips
        // the assignment below.
        int totalcount = 0;
        try {
            // コールバック通知
            listener.onLoadStarted();

            // MergeCursorを生成
            mergeCursor = getMergeCursor(context, option);

            // cursorループ
            totalcount = loadLocalContentsByMergeCursor(listener, mergeCursor);

        } catch (InterruptedException e) {
            PmoLog.d(TAG, "InterruptedException: " + e);
            // Cancellation is reported through the isCancel flag rather than as an error.
            isCancel = true;
        } catch (Exception e) {
            // Any other failure is logged, and the job still ends with onLoadFinished and isCancel
            // false.
            PmoLog.e(TAG, e);
        } finally {
            // clean up
            if (mergeCursor != null) {
                // Closes both underlying cursors, including after a cancel.
                mergeCursor.close();
            }

            // コールバック通知
            listener.onLoadFinished(totalcount, isCancel);
        }
    }

    /**
     * 合成したカーソルを取得
     * 
     * @param context
     * @param option
     * @return
     */
    private MergeCursor getMergeCursor(Context context, LocalGalleryLoadOption option) {
        // Returns null when the option is null or yields no queries; the row loop then rejects the
        // null cursor, and the job finishes with 0 items.
        MergeCursor result = null;

        try {
            if (option == null) {
                throw new IllegalArgumentException("option == null");
            }

            // クエリ情報の取得
            ArrayList<LocalGalleryLoadOption.QueryData> queryDataList = option.getQueryDataList();

            // クエリ情報がからの場合は例外とする
            if (queryDataList == null || queryDataList.isEmpty()) {
                throw new IllegalArgumentException("queryDataList == empty");
            }

            // クエリ結果
            Cursor cursor1 = null;
            Cursor cursor2 = null;

            // カーソルの取得
            if (queryDataList.size() > 0) {
                // The first query goes into MergeCursor's photo slot and the second into its video
                // slot, so with videos only the video query sits in the first slot. Either cursor
                // may be null if its query failed.
                cursor1 = queryCursor(context, queryDataList.get(0));
            }
            if (1 < queryDataList.size()) {
                cursor2 = queryCursor(context, queryDataList.get(1));
            }

            result = new MergeCursor(cursor1, cursor2);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * MergeCursorに保持しているDB内のローカルコンテントのループ処理
     * コールバックの通知は64件ごとに行う
     * 
     * @param listener
     * @param mergeCursor
     * @throws InterruptedException
     * @return 読み込み件数
     */
    private int loadLocalContentsByMergeCursor(LocalGalleryLoadListener listener, MergeCursor mergeCursor) throws InterruptedException {

        // Counts only items handed to the listener, not rows read.
        int result = 0;
        try {
            // 引数チェック
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }

            // 引数チェック
            if (mergeCursor == null) {
                throw new IllegalArgumentException("cursor == null");
            }

            // 通知用データリスト
            ArrayList<LocalGalleryItemDto> tmpList = new ArrayList<LocalGalleryItemDto>();

            // MergeCursorの先頭にカーソルを移動
            mergeCursor.moveToBOF();

            // query result loop
            for (int i = 0; mergeCursor.moveToNext(); ++i) {
                // スレッドがキャンセルされている場合にはスローする
                if (Thread.interrupted() || mIsCanceled) {
                    // Checked before each row is read; Thread.interrupted also clears the
                    // interrupt flag, and items not yet sent are never delivered.
                    throw new InterruptedException();
                }

                // Row failures such as a missing column raise IllegalArgumentException or
                // InternalError, which are caught below, so only that row is skipped.
                try {
                    // data
                    String filePath = null;
                    Long contentId = null;
                    String mimeType = null;
                    Long modifiedDate = null;
                    Long fileSize = null;
                    Long createdDate = null;
                    Long recordedDate = null;
                    Long width = null;
                    Long height = null;
                    Long orientation = null;
                    boolean isSoundPhoto = false;

                    // カーソルから各カラムの値を取得
                    filePath = mergeCursor.getString(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_FILEPATH));
                    contentId = mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_CR_ID));
                    mimeType = mergeCursor.getString(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_MIMETYPE));
                    modifiedDate = mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_MODIFIED_DATE));
                    fileSize = mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_SIZE));
                    createdDate = mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_ADDED_DATE));
                    recordedDate = mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow(DB_COLUMNNAME_RECORDED_DATE));

                    // width、height、orientation、isSoundPhoto情報を動画、静止画ごとに取得
                    int contentType = MimeTypeUtil.getContentType(mimeType);
                    // Content type 2 takes the video path; every other type takes the photo path.
                    if (contentType == 2) {
                        // video
                        Bitmap tmpBmp = null;
                        // Width and height are the thumbnail bitmap's pixel size, not necessarily
                        // the video's; orientation and the sound-photo flag stay unset for videos.
                        tmpBmp = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                        if (tmpBmp != null) {
                            width = (long) tmpBmp.getWidth();
                            height = (long) tmpBmp.getHeight();
                        }
                    } else {
                        // photo
                        if (MimeTypeUtil.isJpegImage(mimeType)) {
                            // 静止画のサウンドフォトファイル判定
                            // 想定外の例外は取得失敗として処理を継続するため個別に catch する
                            try {
                                // The sound-photo check runs only for JPEG files, and any
                                // exception it throws only leaves the flag false.
                                isSoundPhoto = JpegUtil.isSpfFile(new File(filePath));
                            } catch (Exception exp) {
                                PmoLog.e(TAG, exp);
                            }

                            // 静止画のwidth, height, orientation情報取得
                            try {
                                // A missing file or an unreadable file throws here, and a
                                // non-numeric tag makes parseLong throw; the catch keeps the
                                // failing field and the fields after it null.
                                ExifInterface exif = new ExifInterface(filePath);
                                String widthStr = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                                if (!TextUtils.isEmpty(widthStr)) width = Long.parseLong(widthStr);
                                String heightStr = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                                if (!TextUtils.isEmpty(heightStr)) height = Long.parseLong(heightStr);
                                String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                                if (!TextUtils.isEmpty(orientationStr)) orientation = Long.parseLong(orientationStr);
                            } catch (Exception exp) {
                                // 何らかの原因でExifInterfaceの取得に失敗した場合はwidth, height, orientation は初期値のまま
                                PmoLog.e(TAG, exp);
                            }
                        }

                        // width, heightが取得出来ていない場合は画像をデコードして代替する
                        if (width == null || width == 0 || height == null || height == 0) {
                            Bitmap tmpBmp = BitmapUtil.decodeFile(filePath, 100, 100);
                            if (tmpBmp != null) {
                                width = (long) tmpBmp.getWidth();
                                height = (long) tmpBmp.getHeight();
                            }
                        }
                    }

                    // DB_COLUMNNAME_ADDED_DATEは秒単位の取得のため取得失敗時のみ使用する
                    if (recordedDate > 0) {
                        createdDate = recordedDate;
                    } else {
                        createdDate = createdDate * 1000;
                    }

                    // LocalGalleryItemDto生成
                    LocalGalleryItemDto data = new LocalGalleryItemDto(filePath, contentId, mimeType, modifiedDate, fileSize, createdDate, width,
                            height, orientation, isSoundPhoto);
                    tmpList.add(data);

                    // スレッドがキャンセルされている場合にはスローする
                    if (Thread.interrupted() || mIsCanceled) {
                        throw new InterruptedException();
                    }

                    // コールバック通知
                    if ((i + 1) % 64 == 0) {

                        // i counts cursor rows, including skipped ones, so a batch goes out on
                        // every 64th row and holds fewer items if rows failed. Example: rows 0 to
                        // 63 with one failure deliver 63 items at i = 63.
                        result = result + tmpList.size();

                        // Passes a copy because tmpList is cleared and reused right after.
                        listener.onLoadUpdated(new ArrayList<LocalGalleryItemDto>(tmpList));
                        tmpList.clear();
                    }
                } catch (IllegalArgumentException e) {
                    // データ取得の失敗は処理を継続
                    PmoLog.e(TAG, e);
                } catch (InternalError e) {
                    // データ取得の失敗は処理を継続
                    PmoLog.e(TAG, e);
                }
            }

            // 残りを通知
            if (!mIsCanceled && !tmpList.isEmpty()) {
                // Sends what is left after the last full batch; for example, 100 rows give one
                // batch of 64 and then these 36.
                result = result + tmpList.size();
                listener.onLoadUpdated(new ArrayList<LocalGalleryItemDto>(tmpList));
            }

        } catch (IllegalArgumentException e) {
            // An IllegalStateException from a cursor ends the loop; items already delivered are
            // still counted.
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * 取得したカーソルを返す
     * 
     * @param context
     * @param queryData
     *            クエリ条件
     * @return クエリ結果
     */
    private Cursor queryCursor(Context context, LocalGalleryLoadOption.QueryData queryData) {
        // Returns null when the context is null or the query throws SQLiteException;
        // ContentResolver.query may also return null.
        Cursor cursor = null;
        try {
            if (context == null) {
                throw new IllegalArgumentException("context == null");
            }

            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(queryData.mUri, queryData.mQueryColumn, null, null, queryData.mSortColumn);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (SQLiteException e) {
            PmoLog.e(TAG, e);
        }
        return cursor;
    }

    /**
     * ローカルギャラリーローダーコールバック
     */
    public interface LocalGalleryLoadListener {

        /**
         * All three callbacks run on the loader's worker thread: started once, then any number of
         * updates, then finished.
         */
        public void onLoadStarted(); // コンテント読み込み開始時に通知

        public void onLoadUpdated(ArrayList<LocalGalleryItemDto> itemList); // コンテント読み込み途中に通知

        /**
         * totalcount is the number of items delivered, or 0 when the job was cancelled; isCanceled
         * is true only when the row loop detected a cancel.
         */
        public void onLoadFinished(int totalcount, boolean isCanceled); // コンテント読み込み終了時に通知
    }

    //
    // MergeCursor
    //

    private static final class MergeCursor {

        /**
         * MergeCursor walks the two inputs as one sequence. Before each step it peeks at the next
         * row of both, takes the input whose next row has the larger date-modified value, and
         * advances only that input. If each input is ordered newest first by that value, the
         * output is too.
         */
        private Cursor mPhoto = null;

        private Cursor mVideo = null;

        /**
         * Holds the input that supplied the current row; every getter reads from it.
         */
        private Cursor mCurrent = null;

        public MergeCursor(Cursor photo, Cursor video) {
            mPhoto = photo;
            mVideo = video;
        }

        /**
         * A null cursor counts as zero rows.
         */
        public long getTotalCount() {

            long ret = 0;

            if (mPhoto != null) {
                ret += mPhoto.getCount();
            }
            if (mVideo != null) {
                ret += mVideo.getCount();
            }

            return ret;
        }

        /**
         * Called before the loop, while both cursors are freshly queried.
         */
        public void moveToBOF() {
            mCurrent = null;

            if (mPhoto != null) {
                mPhoto.move(-1);
            }
            if (mVideo != null) {
                mVideo.move(-1);
            }
        }

        public boolean moveToNext() {

            mCurrent = queryNextCursor();

            // Returns false when no input remains or the chosen input is exhausted, which ends the
            // loader's loop.
            return (mCurrent == null) ? false : mCurrent.moveToNext();
        }

        public long getLong(int columnIndex) {

            if (mCurrent == null) {
                // InternalError is caught row by row in the loader's loop.
                throw new InternalError("mCurrent is null.");
            }

            return mCurrent.getLong(columnIndex);
        }

        public String getString(int columnIndex) {

            if (mCurrent == null) {
                throw new InternalError("mCurrent is null.");
            }

            String str = mCurrent.getString(columnIndex);

            return str;
        }

        public int getColumnIndexOrThrow(String columnName) {
            if (mCurrent == null) {
                throw new InternalError("mCurrent is null.");
            }

            return mCurrent.getColumnIndexOrThrow(columnName);
        }

        /**
         * mCurrent is one of the two inputs, so it is normally closed already; the isClosed checks
         * prevent a second close.
         */
        public void close() {
            if (mPhoto != null && !mPhoto.isClosed()) {
                mPhoto.close();
                mPhoto = null;
            }
            if (mVideo != null && !mVideo.isClosed()) {
                mVideo.close();
                mVideo = null;
            }
            if (mCurrent != null && !mCurrent.isClosed()) {
                mCurrent.close();
                mCurrent = null;
            }
        }

        private Cursor queryNextCursor() {
            Cursor retCursor = null;

            Long datePhoto = this.getNextRecordModifiedDate(mPhoto);
            Long dateVideo = this.getNextRecordModifiedDate(mVideo);

            // Ties go to the photo cursor, including when both inputs are exhausted and both
            // report 0. A null or exhausted input reports 0, so the other input wins while its
            // next date is positive. Example: a next photo date of 200 and a next video date of
            // 300 select the video cursor.
            if (dateVideo <= datePhoto) {
                retCursor = mPhoto;
            } else {
                retCursor = mVideo;
            }
            return retCursor;
        }

        private Long getCurrentRecordModifiedDate(Cursor cursor) {
            if (cursor == null) {
                return 0L;
            }

            long result = 0;
            try {
                // A failed read is logged and treated as date 0.
                result = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED));
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }

            return result;
        }

        private Long getNextRecordModifiedDate(Cursor cursor) {
            if (cursor == null) {
                return 0L;
            }

            long result = 0;
            // Peeks without moving. A successful moveToNext is undone by moveToPrevious. A failed
            // one leaves the cursor just past the end, and moveToPrevious returns it to the last
            // row.
            if (!cursor.moveToNext()) {
                cursor.moveToPrevious();
            } else {
                result = getCurrentRecordModifiedDate(cursor);
                cursor.moveToPrevious();
            }
            return result;
        }
    }
}
