/*
 * Keeps a per-user SQLite table of content hashes that auto upload should skip, each row holding a
 * hash, its hash version, an item ID and a reason code. The database file is named after the user
 * ID, so each user gets a separate ignore list, and onCreate builds the single table the first
 * time that file is opened. Callers look up a hash and version pair with hasHashInIgnoreDb and add
 * batches with addIgnoreDbRecord, which writes inside one transaction and inserts only pairs not
 * yet stored. Both public methods open the writable database, log any exception instead of
 * throwing it, and close the database before returning.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework decides whether to call onCreate or onUpgrade by
 * comparing the file's stored version with IGNOREDB_DBVERSION.
 */
class AutoUploadIgnoreDbHelper extends SQLiteOpenHelper {
    private final static String TAG = AutoUploadIgnoreDbHelper.class.getSimpleName();

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade,
     * which only logs, so the existing table would stay as it is.
     */
    private static final int IGNOREDB_DBVERSION = 1;

    /**
     * アップロード除外リストのテーブル名．
     */
    private static final String IGNOREDB_TABLE_IGNORETABLENAME = "t_ignore_table";
    /**
     * DB内部ID．
     */
    private static final String IGNOREDB_IGNORETABLE_COL_ID = "_id";
    /**
     * ハッシュ値．
     */
    private static final String IGNOREDB_IGNORETABLE_COL_SQ_HASH = "sq_hash";
    /**
     * ハッシュ値のバージョン.
     */
    private static final String IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER = "sq_hash_ver";
    /**
     * PMOの利用者アイテムID.
     */
    private static final String IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID = "pmo_item_id";
    /**
     * 除外理由コード.
     */
    private static final String IGNOREDB_IGNORETABLE_COL_IGNORE_REASON = "ignore_reason";

    /**
     * 除外理由コード.
     */
    public enum IgnoreReason {
        /**
         * 「アップロード済み」.
         */
        ADDED(1),
        /**
         * 「削除済み」.
         */
        DELETED(2),
        /**
         * 「他のユーザーの共有アイテム」.
         */
        SHARED(3),
        /**
         * 「サムネイル生成エラー」.
         */
        ERROR_CREATE_THUMB(4);

        /**
         * Integer code stored in the ignore_reason column; every constant sets it in the
         * constructor, so the -1 default is never returned.
         */
        private int mIntValue = -1;

        IgnoreReason(int intValue) {
            this.mIntValue = intValue;
        }

        /**
         * Read by addNewRecord when building the row, e.g. SHARED is stored as 3.
         */
        public int getIntValue() {
            return this.mIntValue;
        }

    };

    /**
     * The user ID becomes the file name, e.g. user ID "abc" opens "abc.db"; the null factory
     * selects the default cursor.
     */
    public AutoUploadIgnoreDbHelper(@NonNull Context context, @NonNull String pmoUserId) throws IllegalArgumentException {
        super(context, pmoUserId + ".db", null, IGNOREDB_DBVERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db){
        PmoLog.d(TAG);

        // Runs only when the database file has no schema yet; createIgnoreTable logs its own
        // errors, so nothing propagates from here.
        createIgnoreTable(db);
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion){
        // Only logs; no migration happens between versions.
        PmoLog.d(TAG);
    }

    // Auto Upload Ignore のアクセスメソッド ここから --------------------

    /**
     * Ignore DBに対象文字列と一致するレコードがあるか確認する.
     * @return true: 対象のレコードがあった.
     */
    public boolean hasHashInIgnoreDb(@NonNull String hash, @NonNull String hashVer) {
        SQLiteDatabase db = null;
        try {
            // Any failure, whether opening the database here or inside hasHashRecord, ends as
            // false, so a caller cannot tell an error from a missing record.
            db = this.getWritableDatabase();
            return hasHashRecord(db, hash, hashVer);

        } catch(Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            // データベースのクローズ
            if (db != null) {
                // Runs in finally, so the database is closed after the return inside the try as
                // well as after an error.
                db.close();
            }
        }
        return false;
    }

    /**
     * アップロード除外リストに並んだアップロードが必要なくなったアイテムを登録する．
     *
     * @param context Context
     * @param ignoreItemDtoList List<AutoUploadIgnoreItemDto> アップロード除外リスト
     */
    public void addIgnoreDbRecord(@NonNull Context context,
                                         @NonNull List<AutoUploadIgnoreItemDto> ignoreItemDtoList) {
        SQLiteDatabase db = null;

        try {
            // 防御コード
            if (ignoreItemDtoList.isEmpty()) {
                // An empty list is refused before the database is opened; the exception is caught
                // below and only logged, so the call does nothing.
                throw new IllegalStateException("ignoreItemDtoList == empty");
            }

            // データベースのオープン
            db = this.getWritableDatabase();
            if (db == null) {
                throw new IllegalStateException("writableDb == null");
            }

            // All inserts of the batch share one transaction, so they are committed together.
            db.beginTransaction();

            for (AutoUploadIgnoreItemDto item : ignoreItemDtoList) {
                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                    continue;
                }
                // Skipping stored pairs keeps one row per hash and version, even when the list
                // repeats a pair, because each insert is visible to the next check on the same
                // connection. An item with an empty hash gets false here and is then refused by
                // validateDto inside addNewRecord.
                if (!hasHashRecord(db, item.mSqHash, item.mSqHashVer)) {
                    addNewRecord(db, item);
                }
            }

            // Marked successful after the loop; addNewRecord logs and swallows its own insert
            // errors, so one bad item does not roll back the rest.
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch(Exception e) {
            PmoLog.e(TAG, e);

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Auto Upload Ignore のアクセスメソッド ここまで --------------------

    /**
     * 対象文字列と一致するレコードがあるか確認する.
     * @param db 対象のデータベース
     * @param hash ハッシュ値
     * @param hash_ver ハッシュ値のバージョン
     *
     * @return true: 存在する.
     */
    private static boolean hasHashRecord(@NonNull SQLiteDatabase db, @NonNull String hash, @NonNull String hash_ver) {
        Cursor cursor = null;
        try {
            // 防御コード
            if (TextUtils.isEmpty(hash)) {
                // An empty hash or version, or a closed database, throws here and is caught below,
                // so the method returns false instead of propagating.
                throw new IllegalArgumentException("hash == empty");
            }
            // 防御コード
            if (TextUtils.isEmpty(hash_ver)) {
                throw new IllegalArgumentException("hash_ver == empty");
            }

            if (!db.isOpen()) {
                throw new IllegalArgumentException("db is not open");
            }

            // カーソルの取得
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(IGNOREDB_IGNORETABLE_COL_SQ_HASH);
            sql.append(", ").append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER);
            sql.append(" FROM ").append(IGNOREDB_TABLE_IGNORETABLENAME);
            sql.append(" WHERE ").append(IGNOREDB_IGNORETABLE_COL_SQ_HASH).append("=?");
            sql.append(" AND ").append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER).append("=?");
            sql.append(";");

            // Hash and version are bound as selection arguments, not concatenated into the SQL.
            cursor = db.rawQuery(sql.toString(), new String[] { hash, hash_ver });

            if (cursor == null) {
                throw new IllegalStateException("cursor == null");
            }

            // Only the row count matters; the selected columns are never read.
            if (cursor.getCount() > 0) {
                return true;
            }
            return false;

        } catch(Exception e) {
            PmoLog.e(TAG, e);

        } finally {
            // カーソルのクローズ
            if (cursor != null) {
                // Runs in finally, so the cursor is released on the true, false and error paths.
                cursor.close();
            }
        }
        return false;
    }

    /**
     * アップロード除外リストに並んだアイテムがこれから使用できることを確認し，登録する．
     *
     * @param writableDb SQLiteDatabase 登録先のデータベース
     * @param item AutoUploadIgnoreItemDto 1つのアップロード除外リスト上のアイテム
     */
    private static void addNewRecord(@NonNull SQLiteDatabase writableDb, @NonNull AutoUploadIgnoreItemDto item) {
        // validateDto throws for an empty hash, an empty version or a null reason; the catch below
        // logs it and the item is not inserted. The item ID is not checked and may be stored as
        // null.
        try {
            // 防御コード
            item.validateDto();

            ContentValues values = new ContentValues();
            values.put(IGNOREDB_IGNORETABLE_COL_SQ_HASH, item.mSqHash);
            values.put(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER, item.mSqHashVer);
            values.put(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID, item.mPmoItemId);
            // Stores the enum's integer code, e.g. DELETED becomes 2.
            values.put(IGNOREDB_IGNORETABLE_COL_IGNORE_REASON, item.mIgnoreReason.getIntValue());

            // データを追加
            long rowId = writableDb.insertOrThrow(IGNOREDB_TABLE_IGNORETABLENAME, null, values);
            // insertOrThrow reports failures by throwing, and the catch below logs them.
            if (rowId == -1) {
                throw new IllegalStateException("rowId == -1");
            } else {
                PmoLog.v(TAG, "rowId: " + rowId);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Ignore Table を作成する.
     * ※例外はログ出力のみ
     */
    private static void createIgnoreTable(@NonNull SQLiteDatabase db) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append(IGNOREDB_TABLE_IGNORETABLENAME);
            sql.append(" (");
            // _id autoincrements, and no unique constraint covers hash and version, so keeping
            // pairs unique depends on the check in addIgnoreDbRecord.
            sql.append(IGNOREDB_IGNORETABLE_COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH).append(" TEXT,");
            sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER).append(" TEXT,");
            sql.append(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID).append(" TEXT,");
            sql.append(IGNOREDB_IGNORETABLE_COL_IGNORE_REASON).append(" INTEGER");
            sql.append(")");

            db.execSQL(sql.toString());
        } catch (Exception e) {
            // 見落とし防止
            PmoLog.e(TAG, e);
        }
    }
}
