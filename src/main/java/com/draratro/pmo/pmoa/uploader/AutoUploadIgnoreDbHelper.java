/*
 * Stores records in a SQLite table, each holding a media hash with its hash version, an optional
 * item id and a reason code. The public check methods open the writable database, run one static
 * query helper and close the database again. addIgnoreDbRecord does the same around one
 * transaction that inserts only hash and version pairs not yet stored. Failures in these methods
 * are logged and turned into a false return instead of an exception.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

public class AutoUploadIgnoreDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "AutoUploadIgnoreDbHelper";

	/**
	 * The database is at version 1 only. onUpgrade does nothing but log, so raising this number
	 * leaves the existing table unchanged.
	 */
	private static final int IGNOREDB_DBVERSION = 1;

	// 無視対象テーブル関連
	// テーブル名
	private static final String IGNOREDB_TABLE_IGNORETABLENAME = "t_ignore_table";
	// カラム
	private static final String IGNOREDB_IGNORETABLE_COL_ID = BaseColumns._ID;
	private static final String IGNOREDB_IGNORETABLE_COL_SQ_HASH = "sq_hash";
	private static final String IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER = "sq_hash_ver";
	private static final String IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID = "pmo_item_id";
	private static final String IGNOREDB_IGNORETABLE_COL_IGNORE_REASON = "ignore_reason";

	/**
	 * The int values are what gets stored in ignore_reason, so they must stay stable for rows
	 * already on disk.
	 */
	public static enum IgnoreReason {
		ADDED(1), DELETED(2), SHARED(3), ERROR_CREATETHUMB(4);

		private int mIntValue = -1;

		IgnoreReason(int intValue) {
			this.mIntValue = intValue;
		}

		public int getIntValue() {
			return mIntValue;
		}
	}

	/**
	 * Kept for the main-thread check in addIgnoreDbRecord.
	 */
	Context mContext = null;

	public AutoUploadIgnoreDbHelper(Context context, String ignore_dbname)
			throws IllegalArgumentException {
		// super must run first, so the argument checks below run after it and still throw for a
		// null context or an empty name.
		super(context, ignore_dbname, null, IGNOREDB_DBVERSION);
		mContext = context;

		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}

		if (TextUtils.isEmpty(ignore_dbname)) {
			throw new IllegalArgumentException("dbName == empty");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		PmoLog.d(TAG);

		// 無視対象DB作成
		createIgnoreTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PmoLog.d(TAG);
	}

	/**
	 * ハッシュ値に対応するレコードが無視対象DBに存在するか否かを返す
	 * 
	 * @param hash
	 *            ハッシュ値
	 * @param hash_ver
	 *            ハッシュバージョン
	 * @return 処理結果
	 */
	public boolean hasHashInIgnoreDb(final String hash, final String hash_ver) {
		boolean result = false;
		SQLiteDatabase writableDb = null;
		try {
			// The database is opened writable and closed in finally on every call. Any failure,
			// including an empty hash or version, yields false, so false means either absent or
			// not checkable.
			writableDb = getWritableDatabase();
			result = hasHashRecord(writableDb, hash, hash_ver);
		} catch (SQLException e) {
			PmoLog.e(TAG, e);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (null != writableDb) {
				writableDb.close();
			}
		}
		return result;
	}

	/**
	 * PMOアイテムIDに対応するレコードが無視対象DBに存在するか否かを返す
	 * 
	 * @param pmoItemId PMOアイテムID
	 * @return 処理結果
	 */
	public boolean hasPmoIdInIgnoreDb(final String pmoItemId) {
		boolean result = false;
		SQLiteDatabase writableDb = null;
		try {
			writableDb = getWritableDatabase();
			// An empty pmoItemId also yields false, so rows stored without an item id can never be
			// found this way.
			result = hasPmoIdRecord(writableDb, pmoItemId);
		} catch (SQLException e) {
			PmoLog.e(TAG, e);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (null != writableDb) {
				writableDb.close();
			}
		}
		return result;
	}

	/**
	 * 無視対象DBにレコードを追加する
	 * 
	 * @param ignoreItemDtoList
	 *            追加対象のレコード群
	 * @return 処理結果
	 */
	public boolean addIgnoreDbRecord(
			final ArrayList<AutoUploadIgnoreItemDto> ignoreItemDtoList) {
		boolean result = false;
		SQLiteDatabase writableDb = null;
		try {

			// Refuses to run on the main thread because it does disk work inside a transaction.
			// The exception is caught below and reported as false.
			if (true == isMainThread(mContext)) {
				throw new IllegalStateException("isMainThread() == true");
			}

			// A null or empty list is rejected and reported as false rather than as a successful
			// no-op.
			if (null == ignoreItemDtoList || true == ignoreItemDtoList.isEmpty()) {
				throw new IllegalStateException("ignoreItemDtoList == empty");
			}

			writableDb = getWritableDatabase();
			if (null == writableDb) {
				throw new IllegalStateException("writableDb == null");
			}

			// All inserts share one transaction. The check below sees rows inserted earlier in the
			// same loop, so a hash and version pair repeated within the list is stored once.
			writableDb.beginTransaction();
			for (AutoUploadIgnoreItemDto item : ignoreItemDtoList) {

				if (null == item) {
					PmoLog.e(TAG, "item == null");
					continue;
				}

				if (false == hasHashRecord(writableDb, item.mSqHash,
						item.mSqHashVer)) {
					// addNewRecord's result is ignored, so an item that fails validation or insert
					// is only logged and the rest still commit. True means the transaction
					// committed, not that each item was added.
					addNewRecord(writableDb, item);
				}
			}
			writableDb.setTransactionSuccessful();
			writableDb.endTransaction();
			result = true;
		} catch (SQLException e) {
			PmoLog.e(TAG, e);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (null != writableDb) {
				writableDb.close();
			}
		}
		return result;
	}

	/**
	 * ハッシュ値に対応するレコードが無視対象DBに存在するか否かを返す
	 * 
	 * @param db
	 *            対象のDB（OpenChecked）
	 * @param hash
	 *            ハッシュ値
	 * @param hash_ver
	 *            ハッシュバージョン
	 * @return 処理結果
	 */
	private static boolean hasHashRecord(final SQLiteDatabase db,
			final String hash, final String hash_ver) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// Every check throws into the catch below, which logs and leaves result false.
			if (TextUtils.isEmpty(hash)) {
				throw new IllegalArgumentException("hash == empty");
			}

			if (TextUtils.isEmpty(hash_ver)) {
				throw new IllegalArgumentException("hash_ver == empty");
			}

			if (null == db) {
				throw new IllegalArgumentException("db == null");
			}

			if (false == db.isOpen()) {
				throw new IllegalArgumentException("db is not open");
			}

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH);
			sql.append(", ");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER);
			sql.append(" FROM ");
			sql.append(IGNOREDB_TABLE_IGNORETABLENAME);
			sql.append(" WHERE ");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH).append("=?");
			sql.append(" AND ");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER).append("=?");
			sql.append(";");

			// Both hash and version must match. The values are bound as parameters, and any
			// matching row makes the result true.
			cursor = db.rawQuery(sql.toString(), new String[] { hash, hash_ver });
			if (null == cursor) {
				throw new IllegalStateException("cursor == null");
			}

			if (cursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * PMOアイテムIDに対応するレコードが無視対象DBに存在するか否かを返す
	 * 
	 * @param db 対象のDB（OpenChecked）
	 * @param pmoItemId PMOアイテムID
	 * @return 処理結果
	 */
	private static boolean hasPmoIdRecord(final SQLiteDatabase db,
			final String pmoItemId) {
		boolean result = false;
		Cursor cursor = null;
		try {
			if (TextUtils.isEmpty(pmoItemId)) {
				throw new IllegalArgumentException("pmoItemId == empty");
			}

			if (null == db) {
				throw new IllegalArgumentException("db == null");
			}

			if (false == db.isOpen()) {
				throw new IllegalArgumentException("db is not open");
			}

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			sql.append(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID);
			sql.append(" FROM ");
			sql.append(IGNOREDB_TABLE_IGNORETABLENAME);
			sql.append(" WHERE ");
			sql.append(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID).append("=?");
			sql.append(";");

			cursor = db.rawQuery(sql.toString(), new String[] { pmoItemId });
			if (null == cursor) {
				throw new IllegalStateException("cursor == null");
			}

			if (cursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 無視対象DBにレコードを追加する
	 * 
	 * @param writableDb
	 *            対象のDB（OpenChecked）
	 * @param item
	 *            追加対象のレコード
	 * @return 処理結果
	 */
	private static boolean addNewRecord(final SQLiteDatabase writableDb,
			final AutoUploadIgnoreItemDto item) {
		boolean result = false;

		try {
			if (null == item) {
				throw new IllegalArgumentException("item == null");
			}

			// validateDto lets an empty item id through with only a warning, so pmo_item_id may be
			// stored null or empty.
			if (false == item.validateDto()) {
				throw new IllegalArgumentException("validate failed");
			}

			ContentValues values = new ContentValues();
			values.put(IGNOREDB_IGNORETABLE_COL_SQ_HASH, item.mSqHash);
			values.put(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER, item.mSqHashVer);
			values.put(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID, item.mPmoItemId);
			values.put(IGNOREDB_IGNORETABLE_COL_IGNORE_REASON,
					item.mIgnoreReason.getIntValue());

			// insertOrThrow throws SQLException on failure, so the -1 test is a second guard;
			// either way the catch returns false.
			long rowId = writableDb.insertOrThrow(
					IGNOREDB_TABLE_IGNORETABLENAME, null, values);
			if (rowId == -1L) {
				throw new IllegalStateException("rowId == -1");
			}
			PmoLog.d(TAG, "rowId: " + rowId);
			result = true;

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return result;
	}

	/**
	 * メインスレッドか否かを返す
	 * 
	 * @param context
	 *            コンテキト
	 * @return メインスレッドの場合："true"、それ以外："false"
	 */
	private static boolean isMainThread(final Context context) {
		// With no context this reports false, which lets the caller proceed as if it were on a
		// worker thread.
		if (context == null) {
			PmoLog.e(TAG, "context == null");
			return false;
		} else {
			Looper mainLooper = context.getMainLooper();
			Thread mainThread = mainLooper.getThread();
			Thread currentThread = Thread.currentThread();
			return currentThread.equals(mainThread);
		}
	}

	/**
	 * 無視対象DBを作成する
	 * 
	 * @param db
	 */
	private static void createIgnoreTable(final SQLiteDatabase db) {
		try {
			if (null == db) {
				throw new IllegalArgumentException("db == null");
			}

			// The table has no uniqueness constraint; only the check in addIgnoreDbRecord keeps a
			// hash and version pair from being stored twice.
			StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE ");
			sql.append(IGNOREDB_TABLE_IGNORETABLENAME);
			sql.append(" (");
			sql.append(IGNOREDB_IGNORETABLE_COL_ID).append(
					" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH).append(" TEXT,");
			sql.append(IGNOREDB_IGNORETABLE_COL_SQ_HASH_VER).append(" TEXT,");
			sql.append(IGNOREDB_IGNORETABLE_COL_PMO_ITEM_ID).append(" TEXT,");
			sql.append(IGNOREDB_IGNORETABLE_COL_IGNORE_REASON).append(
					" INTEGER");
			sql.append(")");

			// Creation errors are only logged, so onCreate completes and later queries fail into
			// their false returns.
			db.execSQL(sql.toString());

		} catch (IllegalArgumentException e) {
			PmoLog.e(TAG, e);
		} catch (SQLException e) {
			PmoLog.e(TAG, e);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
}
