package com.draratro.pmo.pmoa.upload.model;

/**
 * アップロードリザルト
 */
public enum UploadItemResult {

    /**
     * Codes are grouped: 1 to 2 are outcomes, 11 to 15 local file or hash failures, 101 to 107
     * network and server errors, 150s album limits, 160s skips. Whether an item is retried is
     * decided in UploadItemDto, not by the code.
     */
    NONE(0),

    // サーバに連携済
    SUCCEEDED(1),

    // アップロードキャンセル
    CANCELLED(2),

    // ファイルが見つからない リトライ対象外
    FILE_NOT_FOUND(11),
    // フォーマットがサポート外 リトライ対象外
    FORMAT_NOT_SUPPORTED(12),
    // 画像変換がおこなえない リトライ対象外
    RESIZE_IMAGE_FAILED(13),
    // ハッシュの生成に失敗した リトライ対象外
    CREATE_HASH_FAILED(14),
    // ハッシュ生成ライブラリが見つからない
    LIBRARY_NOT_FOUND(15),

    // ネットワーク接続エラー リトライ対象
    CONNECTION_ERROR(101),
    // クライアント側理由による POST エラー リトライ対象
    CLIENT_ERROR(102),
    // ストレージ容量が不足している リトライ対象外
    STORAGE_FULL(103),
    // PMO サーバ側要因による POST エラー リトライ対象
    SERVER_ERROR(104),
    // PMO サーバ側要因による 502 エラー リトライ対象
    BAD_GATEWAY(105),
    // PMO サーバ側要因による 503 エラー リトライ対象
    SERVICE_UNAVAILABLE(106),

    // トークンの有効期限切れ リトライ対象外
    TOKEN_EXPIRED(107),

    // 第２Sライブアルバムの対象アルバムが存在しない リトライ対象外
    OPEN_ALBUM_NOT_FOUND(150),
    // 第２Sライブアルバムの登録数上限オーバー リトライ対象外
    OPEN_ALBUM_ITEM_FULL(151),

    // 重複チェックでコンフリクトになった リトライ対象外
    SKIPPED_BY_CONFLICT(160),
    // アップロードDB にすでに無視対象のアイテムとして存在した リトライ対象外
    SKIPPED_BY_IGNORE_DB(161),
    // サーバビジー リトライ対象 回数を考慮
    SKIPPED_BY_SERVER_BUSY(162),

    // 適切なエラー分類にならないもの リトライ対象
    UNKNOWN_ERROR(-1);

    public int mIntValue = 0;

    UploadItemResult(int errorCode) {
        this.mIntValue = errorCode;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Linear scan over all values. For example getType(-1) gives UNKNOWN_ERROR, but an unlisted
     * code such as 3 gives null.
     */
    public static UploadItemResult getType(int error) {
        for (UploadItemResult e : values()) {
            if (error == e.getIntValue()) return e;
        }
        return null;
    }

}
