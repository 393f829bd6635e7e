/*
 * Holds shared constants for the upload code: the two upload type strings, delays and a timeout
 * whose units are noted beside each value, and the page size for updated item lists. It also holds
 * the hash library name, two display switches that are both off, and the keys used for Intent
 * extras.
 */
package com.draratro.pmo.pmoa.upload.core;

/**
 * アップロードサービス共通定数
 */
public final class UploadServiceConst {

    // 手動
    public static final String UPLOAD_TYPE_MANUAL = "manual";
    // すべて同期
    public static final String UPLOAD_TYPE_ALL_SYNC = "all_sync";

    // 1ファイルアップロード毎に設けるインターバル（単位：ms）
    public static final int UPLOAD_INTERVAL_MS = 1000;

    // リトライをおこなう間隔（単位：ms）
    public static final int RETRY_INTERVAL_MS = 10000;

    // POST のタイムアウト（単位:sec）
    public static final int REQUEST_TIMEOUT_SECONDS = 30;

    // 更新系Web API を行った後、アップロードを開始する間隔
    public static final long SLEEP_TIME_AFTER_LAST_ACTIVITY_WEB_REQUEST_MS = 5000;

    // 一度に取得する更新アイテムリストの制限件数
    public static final int UPDATED_ITEMS_REQUEST_LIMIT = 100;

    // ハッシュライブラリ名
    public static final String SQ_HASH_LIBRARY_NAME = "SQ-Hash";

    // 自動アップロードの進捗通知
    public static final boolean SHOW_AUTO_UPLOAD_PROGRESS = false;

    // アップロードエラーの詳細表示
    public static final boolean SHOW_UPLOAD_ERROR_DETAIL = false;

    //-----------------------------------------------------------------------
    // 以下、Intent extra に付与する key

    // アップロード済み新アイテムID
    public static final String INTENT_KEY_UPLOAD_NEW_ITEM_ID = "INTENT_KEY_UPLOAD_NEW_ITEM_ID";
    // マイコレクション紐付けID
    public static final String INTENT_KEY_UPLOAD_MY_COLLECTION_ID = "INTENT_KEY_UPLOAD_MY_COLLECTION_ID";
    // 第２Sコレクション紐付けID
    public static final String INTENT_KEY_UPLOAD_SS_COLLECTION_ID = "INTENT_KEY_UPLOAD_SS_COLLECTION_ID";

    /**
     * The private constructor keeps the class from being instantiated, so it only serves as a
     * holder of static values.
     */
    private UploadServiceConst() {
    }
}
