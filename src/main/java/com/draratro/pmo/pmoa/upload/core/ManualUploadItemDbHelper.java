/*
 * Stores manual upload items in one SQLite table, where the file path serves as the lookup key,
 * and reads them back later with a status derived at load time. The three post methods each start
 * a one-thread executor, run restore, add or delete-all on it, and report through
 * ManualUploadItemDbHelperListener from that worker thread. updateUploadItem and deleteUploadItem
 * run on the caller's thread instead. Every method that touches the database is synchronized on
 * this helper and opens and closes its own connection, so background tasks and direct calls never
 * run against the database at the same time.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.upload.model.UploadItemStatus;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManualUploadItemDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ManualUploadItemDbHelper.class.getSimpleName();

    private static final String DB_NAME_OF_MANUAL_UPLOAD = "manual_upload.db";
    /**
     * Only version 1 exists and onUpgrade does no migration, so raising this number would leave
     * the existing table untouched.
     */
    private static final int DB_VERSION_OF_MANUAL_UPLOAD = 1;

    private static final String TABLE_NAME_OF_MANUAL_UPLOAD = "t_manual_upload_items";
    private static final String COL_ID = "_id";
    private static final String COL_FILE_PATH = "file_path";
    private static final String COL_DATE_TAKEN = "date_taken";
    private static final String COL_IS_SOUND_PHOTO = "is_sound_photo";
    private static final String COL_CONTENT_TYPE = "content_type";
    private static final String COL_ALBUM_ID = "album_id";
    private static final String COL_PMO_ITEM_ID = "pmo_item_id";
    private static final String COL_SS_COLLECTION_ID = "ss_collection_id";
    private static final String COL_RETRIED_COUNT = "retried_count";
    private static final String COL_UPLOAD_RESULT = "upload_result";

    /**
     * Every callback is invoked from the executor's worker thread, not the thread that posted the
     * request, and in a finally block, so it fires even when the database work failed.
     */
    public interface ManualUploadItemDbHelperListener {

        /**
         * Receives null when the select failed, and an empty list when the table has no rows.
         */
        public void onRestoredManualUploadItems(List<UploadItemDto> restoredUploadItemDtoList);

        /**
         * Receives only the items that were actually inserted or updated, or null when the
         * database could not be opened.
         */
        public void onAddedManualUploadItems(List<UploadItemDto> addedUploadItemDtoList);

        /**
         * Called whether or not the delete succeeded; failures are only logged.
         */
        public void onDeletedAllManualUploadItems();

    }

    /**
     * SQLiteOpenHelper opens or creates the database file lazily, on the first getWritableDatabase
     * or getReadableDatabase call, which is when onCreate runs.
     */
    public ManualUploadItemDbHelper(Context context) {
        super(context, DB_NAME_OF_MANUAL_UPLOAD, null, DB_VERSION_OF_MANUAL_UPLOAD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PmoLog.e(TAG);
        createTable(db);
    }

    /**
     * With the version fixed at 1 this is not invoked; it only logs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PmoLog.e(TAG);
    }

    public void postRestoreUploadItems(final ManualUploadItemDbHelperListener listener) {
        ExecutorService executer = null;
        try {
            // Each call gets its own executor and thread, so two posts made back to back have no
            // guaranteed order; they are only kept from overlapping by the synchronized DB
            // methods.
            executer = Executors.newSingleThreadExecutor();
            executer.submit(new Runnable() {
                @Override
                public void run() {
                    List<UploadItemDto> restoredUploadItemDtoList = null;
                    try {
                        restoredUploadItemDtoList = selectAllRecords();
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    } finally {
                        // selectAllRecords catches its own failures and returns null, so the
                        // listener sees null rather than missing the callback.
                        if (listener != null) {
                            listener.onRestoredManualUploadItems(restoredUploadItemDtoList);
                        }
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (executer != null) {
                // shutdown does not cancel the submitted task; it lets the task finish and then
                // lets the thread exit, so no executor is leaked per call.
                executer.shutdown();
            }
        }
    }

    /**
     * The empty check runs on the caller's thread and throws before any thread is started, so the
     * listener is not called for null or empty input.
     */
    public void postAddUploadItems(final List<UploadItemDto> itemList, final ManualUploadItemDbHelperListener listener)
            throws IllegalArgumentException {
        if (itemList == null || itemList.isEmpty()) {
            throw new IllegalArgumentException("ignoreItemDtoList == empty");
        }

        ExecutorService executer = null;
        try {
            executer = Executors.newSingleThreadExecutor();
            executer.submit(new Runnable() {
                @Override
                public void run() {
                    List<UploadItemDto> addedUploadItemDtoList = null;
                    try {
                        addedUploadItemDtoList = addUploadItems(itemList);
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    } finally {
                        if (listener != null) {
                            listener.onAddedManualUploadItems(addedUploadItemDtoList);
                        }
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (executer != null) {
                executer.shutdown();
            }
        }
    }

    public void postDeleteAllUploadItems(final ManualUploadItemDbHelperListener listener) throws IllegalArgumentException {
        ExecutorService executer = null;
        try {
            executer = Executors.newSingleThreadExecutor();
            executer.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        deleteAllRecords();
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    } finally {
                        if (listener != null) {
                            listener.onDeletedAllManualUploadItems();
                        }
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (executer != null) {
                executer.shutdown();
            }
        }
    }

    /**
     * Runs synchronously and matches the row by mSrcPath; only the result, PMO item id and retry
     * count are written. If no row matches, nothing changes and no error is raised. Any failure is
     * logged and swallowed, and because setTransactionSuccessful is then skipped, the update is
     * rolled back.
     */
    public synchronized void updateUploadItem(UploadItemDto uploadItem) throws IllegalArgumentException {
        if (uploadItem == null) {
            throw new IllegalArgumentException("uploadItem is null.");
        }
        if (TextUtils.isEmpty(uploadItem.mSrcPath)) {
            throw new IllegalArgumentException("uploadItem.mSrcPath is empty.");
        }

        SQLiteDatabase writableDb = null;
        try {
            writableDb = this.getWritableDatabase();
            if (writableDb == null) {
                throw new IllegalStateException("writableDb == null");
            }
            writableDb.beginTransaction();
            updateRecord(writableDb, uploadItem);
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (writableDb != null) {
                // endTransaction commits only if setTransactionSuccessful was reached, otherwise
                // it rolls back.
                writableDb.endTransaction();
                writableDb.close();
            }
        }
    }

    /**
     * No transaction is used, and only SQLException is caught: the IllegalStateException thrown
     * when several rows share the path reaches the caller after those rows have already been
     * deleted.
     */
    public synchronized void deleteUploadItem(String filePath) throws IllegalArgumentException {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath is empty");
        }

        SQLiteDatabase writableDb = null;
        try {
            writableDb = this.getWritableDatabase();
            if (writableDb == null) {
                throw new IllegalStateException("writableDb == null");
            }
            deleteRecord(writableDb, filePath);
        } catch (SQLException e) {
            PmoLog.e(TAG, e);
        } finally {
            if (writableDb != null) {
                writableDb.close();
            }
        }
    }

    /**
     * Upserts each item by file path inside one transaction. A null item or one with an empty path
     * is skipped; an existing path gets status NONE, retry count 0 and a null PMO id before its
     * row is updated, while a new path is inserted with all columns. The caller's DTO objects are
     * modified and returned as-is. Example: [null, A with empty path, B already stored, C new]
     * returns [B reset, C].
     */
    private synchronized List<UploadItemDto> addUploadItems(List<UploadItemDto> itemList) {
        List<UploadItemDto> addedUploadItemDtoList = null;
        SQLiteDatabase writableDb = null;
        try {
            writableDb = this.getWritableDatabase();
            if (writableDb == null) {
                throw new IllegalStateException("writableDb == null");
            }
            writableDb.beginTransaction();
            addedUploadItemDtoList = new ArrayList<UploadItemDto>();
            for (UploadItemDto itemDto : itemList) {
                if (itemDto == null) {
                    PmoLog.e(TAG, "item == null");
                    continue;
                }
                if (TextUtils.isEmpty(itemDto.mSrcPath)) {
                    PmoLog.e(TAG, "item.mSrcPath is empty.");
                    continue;
                }
                try {
                    if (hasRecord(writableDb, itemDto.mSrcPath)) {
                        itemDto.mStatus = UploadItemStatus.NONE;
                        itemDto.mRetryCount = 0;
                        itemDto.mPmoItemId = null;
                        updateRecord(writableDb, itemDto);
                    } else {
                        createRecord(writableDb, itemDto);
                    }
                    addedUploadItemDtoList.add(itemDto);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            writableDb.setTransactionSuccessful();
        } finally {
            if (writableDb != null) {
                writableDb.endTransaction();
                writableDb.close();
            }
        }
        return addedUploadItemDtoList;
    }

    private synchronized void deleteAllRecords() {
        SQLiteDatabase writableDd = null;
        try {
            writableDd = this.getWritableDatabase();
            if (writableDd == null) {
                throw new IllegalStateException("readableDb is null.");
            }
            writableDd.beginTransaction();
            // A null where clause deletes every row; AUTOINCREMENT keeps counting, so later _id
            // values are not reused.
            writableDd.delete(TABLE_NAME_OF_MANUAL_UPLOAD, null, null);
            writableDd.setTransactionSuccessful();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (writableDd != null) {
                writableDd.endTransaction();
                writableDd.close();
            }
        }
    }

    /**
     * Returns rows in _id order, i.e. insertion order; an empty list when the table is empty, and
     * null after any failure. The cursor and the database are both closed before the value reaches
     * the caller.
     */
    private synchronized List<UploadItemDto> selectAllRecords() {
        SQLiteDatabase readableDb = null;
        try {
            readableDb = this.getReadableDatabase();
            if (readableDb == null) {
                throw new IllegalStateException("readableDb is null.");
            }
            Cursor query_cursor = null;
            try {
                // A null column array selects every column, which convert2UploadItemList reads by
                // name.
                query_cursor = readableDb.query(TABLE_NAME_OF_MANUAL_UPLOAD, null, null, null, null, null, COL_ID + " ASC");
                if (query_cursor == null) {
                    throw new IllegalStateException("cursor is null.");
                }
                if (query_cursor.moveToFirst()) {
                    return convert2UploadItemList(query_cursor);
                } else {
                    return new ArrayList<UploadItemDto>();
                }
            } finally {
                if (query_cursor != null) {
                    query_cursor.close();
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (readableDb != null) {
                readableDb.close();
            }
        }
        return null;
    }

    /**
     * Tests for an exact match on the file path; invalid arguments are reported as
     * IllegalStateException, not IllegalArgumentException.
     */
    private boolean hasRecord(SQLiteDatabase db, String filePath) throws IllegalStateException {
        if (db == null) {
            throw new IllegalStateException("db is null.");
        }
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalStateException("filePath is null.");
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[] {COL_FILE_PATH};
            String[] selection_args = new String[] {filePath};
            cursor = db.query(TABLE_NAME_OF_MANUAL_UPLOAD,
                    columns,
                    COL_FILE_PATH + "=?",
                    selection_args,
                    null,
                    null,
                    COL_ID + " ASC");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * mResult must be non-null because its int value is read here. date_taken is declared TEXT, so
     * SQLite stores the long as text and Cursor.getLong converts it back on restore; the boolean
     * is bound as 1 or 0.
     */
    private void createRecord(SQLiteDatabase writableDb, UploadItemDto uploadItem)
            throws IllegalStateException, SQLException {
        ContentValues values = new ContentValues();
        values.put(COL_FILE_PATH, uploadItem.mSrcPath);
        values.put(COL_DATE_TAKEN, uploadItem.mCreatedDate);
        values.put(COL_CONTENT_TYPE, uploadItem.mContentType);
        values.put(COL_IS_SOUND_PHOTO, uploadItem.mIsSoundPhoto);
        values.put(COL_ALBUM_ID, uploadItem.mAlbumId);
        values.put(COL_SS_COLLECTION_ID, uploadItem.mSsCollectionId);

        values.put(COL_UPLOAD_RESULT, uploadItem.mResult.getIntValue());
        values.put(COL_PMO_ITEM_ID, uploadItem.mPmoItemId);
        values.put(COL_RETRIED_COUNT, uploadItem.mRetryCount);

        // insertOrThrow signals failure by throwing SQLException, so the -1 check is a second
        // guard.
        long result = writableDb.insertOrThrow(TABLE_NAME_OF_MANUAL_UPLOAD, null, values);
        if (result == -1) {
            throw new IllegalStateException("insert error occured.");
        }
    }

    /**
     * Leaves path, date, type, album and collection columns as they were. Matching no row passes
     * silently; matching more than one throws after all of them were changed, leaving the caller's
     * transaction handling to decide whether that sticks.
     */
    private void updateRecord(SQLiteDatabase writableDb, UploadItemDto uploadItem) throws IllegalStateException {
        ContentValues values = new ContentValues();
        values.put(COL_UPLOAD_RESULT, uploadItem.mResult.getIntValue());
        values.put(COL_PMO_ITEM_ID, uploadItem.mPmoItemId);
        values.put(COL_RETRIED_COUNT, uploadItem.mRetryCount);

        String[] ids = {uploadItem.mSrcPath};
        int updateResult = writableDb.update(TABLE_NAME_OF_MANUAL_UPLOAD,
                values,
                COL_FILE_PATH + "=?",
                ids);
        if (1 < updateResult) {
            throw new IllegalStateException("1 < updateResult");
        }
    }

    private void deleteRecord(SQLiteDatabase writableDb, String filePath) throws IllegalStateException {
        String[] ids = {filePath};
        int deleteResult = writableDb.delete(TABLE_NAME_OF_MANUAL_UPLOAD,
                COL_FILE_PATH + "=?",
                ids);
        if (1 < deleteResult) {
            throw new IllegalStateException("1 < deleteResult");
        }
    }

    /**
     * Column indexes are looked up once and reused for every row. The status is not a column in
     * the table, so it is always rebuilt here rather than restored.
     */
    private List<UploadItemDto> convert2UploadItemList(Cursor cursor) {
        List<UploadItemDto> uploadItemDtoList = new ArrayList<UploadItemDto>();
        if (cursor.getCount() <= 0) {
            PmoLog.i(TAG, "cursor.getCount() <= 0");
            return uploadItemDtoList;
        }

        int filePathIndex = cursor.getColumnIndex(COL_FILE_PATH);
        int dateTakenIndex = cursor.getColumnIndex(COL_DATE_TAKEN);
        int contentTypeIndex = cursor.getColumnIndex(COL_CONTENT_TYPE);
        int isSoundPhotoIndex = cursor.getColumnIndex(COL_IS_SOUND_PHOTO);
        int albumIdIndex = cursor.getColumnIndex(COL_ALBUM_ID);
        int ssCollectionIdIndex = cursor.getColumnIndex(COL_SS_COLLECTION_ID);
        int uploadResultIndex = cursor.getColumnIndex(COL_UPLOAD_RESULT);
        int pmoItemIdIndex = cursor.getColumnIndex(COL_PMO_ITEM_ID);
        int retriedCountIndex = cursor.getColumnIndex(COL_RETRIED_COUNT);

        // 先頭行から読み込むため、カーソルを先頭の前に戻す
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String srcPath = cursor.getString(filePathIndex);
            long createdDate = cursor.getLong(dateTakenIndex);
            int contentType = cursor.getInt(contentTypeIndex);
            // Any stored value other than 1, including NULL read as 0, becomes false.
            boolean isSoundPhoto = cursor.getInt(isSoundPhotoIndex) == 1 ? true : false;
            String albumId = cursor.getString(albumIdIndex);
            String ssCollectionId = cursor.getString(ssCollectionIdIndex);
            int result = cursor.getInt(uploadResultIndex);
            String pmoItemId = cursor.getString(pmoItemIdIndex);
            int retriedCount = cursor.getInt(retriedCountIndex);

            UploadItemDto dto = new UploadItemDto(srcPath, createdDate, contentType, isSoundPhoto, albumId, ssCollectionId);
            // The stored int is mapped back through UploadItemResult.getType, the inverse of
            // getIntValue used when writing.
            dto.mResult = UploadItemResult.getType(result);
            dto.mPmoItemId = pmoItemId;
            dto.mRetryCount = retriedCount;

            // 復元時は FINISHED とし、アップロード可能な項目はリトライできるよう NONE にする
            dto.mStatus = UploadItemStatus.FINISHED;
            if (UploadItemDto.isEnableUploadItem(dto)) {
                dto.mStatus = UploadItemStatus.NONE;
            }
            uploadItemDtoList.add(dto);
        }
        return uploadItemDtoList;
    }

    /**
     * file_path has no UNIQUE constraint; keeping one row per path relies on the hasRecord check
     * in addUploadItems, and update or delete throw when more than one row matches.
     */
    private void createTable(SQLiteDatabase db) throws IllegalArgumentException, SQLException {
        if (db == null) {
            throw new IllegalArgumentException("db == null");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ")
                .append(TABLE_NAME_OF_MANUAL_UPLOAD)
                .append(" (")
                .append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COL_FILE_PATH).append(" TEXT,")
                .append(COL_DATE_TAKEN).append(" TEXT,")
                .append(COL_CONTENT_TYPE).append(" INTEGER,")
                .append(COL_IS_SOUND_PHOTO).append(" INTEGER,")
                .append(COL_ALBUM_ID).append(" TEXT,")
                .append(COL_SS_COLLECTION_ID).append(" TEXT,")
                .append(COL_PMO_ITEM_ID).append(" TEXT,")
                .append(COL_RETRIED_COUNT).append(" INTEGER,")
                .append(COL_UPLOAD_RESULT).append(" INTEGER")
                .append(")");

        db.execSQL(sql.toString());
    }

}
