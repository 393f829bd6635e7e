/*
 * Holds fixed app-wide values: identity strings, size and thread limits, version markers, and a
 * set of unsupported video extensions.
 */
package com.draratro.pmo.pmoa.application.constants;

import java.util.HashSet;

/**
 * SUPPORTED_MAX_FILE_SIZE is computed in int arithmetic: 200 * 1024 * 1024 = 209,715,200 bytes,
 * well under Integer.MAX_VALUE. Raising the MB value to 2048 or more would overflow the product.
 */
public class AppConst {

    /** 製品のパッケージ名 */
    public static final String PRODUCT_PACKAGE_NAME = "jp.co.draratro.tablet.PersonalSpace";

    /** メディアタイプ（画像） */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /** ユーザーエージェントのアプリケーション名 */
    public static final String USER_AGENT_APP_NAME = "PlayMemoriesOnlineAndroidClient";

    /** クライアントのアプリケーション名 */
    public static final String CLIENT_APP_NAME = "Androidmobileapp2";

    /** 対応する最大ファイルサイズ(MB) */
    public static final int SUPPORTED_MAX_FILE_SIZE_MB = 200;
    
    /** 対応する最大ファイルサイズ(byte) */
    public static final int SUPPORTED_MAX_FILE_SIZE = SUPPORTED_MAX_FILE_SIZE_MB * 1024 * 1024;    

    /** 画像ファイル名の日時フォーマット yyyy-MM-dd-HHmmss */
    public static final String PICTURE_NAME_FORMAT = "yyyy-MM-dd-HHmmss";

    /** バイブレータの鳴動時間(短い方) */
    public static final long VIBRATE_DURATION_SHORT = 50;

    /** EULA同意画面の再表示判定用バージョン */
    public static final String EULA_VERSION = "5220";
    
    /** 初期設定ダイアログの再表示判定用バージョン */
    public static final String INITIAL_SETUP_VERSION = "5000";
    
    /** NFCに関するお知らせメッセージ表示判定用バージョン */
    public static final String NFC_NOTES_VERSION = "5000";
    
    /** 新機能お知らせメッセージ表示判定用バージョン */
    public static final String NEW_INFO_MSG_VERSION = "5300";
    
    /** OOBEを表示するか判定するバージョン */
    public static final String OOBE_VERSION = "5400";

    /** クライアントアプリ専用の保存フォルダ */
    public static final String PICTURE_DIRECTORY_NAME = "PlayMemories Online";

    /** RequestManagerのスレッド数 */
    public static final int REQUEST_MANAGER_THREAD_COUNT = 12;
    
    /** アクセストークンを移行可能なアプリバージョン */
    public static final int MIGRATABLE_ACCESS_TOKEN_APP_VERSION = 5000;
    
    /** データ移行可能なアプリバージョン */
    public static final int MIGRATABLE_APP_VERSION = 4000;

    /** キャッシュを移行可能な最小アプリバージョン */
    public static final int MIGRATABLE_CACHE_APP_VERSION_MIN = 5000;
    
    /** キャッシュを移行可能な最大アプリバージョン */
    public static final int MIGRATABLE_CACHE_APP_VERSION_MAX = 5010;

    /** OOBEフラグを移行可能な最大アプリバージョン */
    public static final int MIGRATABLE_OOBE_FLAG_APP_VERSION_MAX = 5300;

    /** 非対応の動画の拡張子 */
    public static final HashSet<String> NOT_SUPPORTED_VIDEO_EXTS =
        new HashSet<String>() {
            // The anonymous subclass is Serializable through HashSet, so it declares its own
            // serialVersionUID.
            private static final long serialVersionUID = 1L;
            {
                // Entries are lowercase and have no leading dot. HashSet.contains is exact, so a
                // lookup matches only when the caller passes the extension in that form.
                add("mts");
                add("m2ts");
                add("mpg");
            }
        };
}
