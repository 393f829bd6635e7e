/*
 * Server endpoint tables for each selectable runtime environment. Six parallel lists (API URLs,
 * front-end URLs, version-file URLs, event-detection config URLs, SNS app names and advertisement
 * environments) each hold nine entries in the same order: Prod, zProd, zStg, zPT1, zQA, zDev, then
 * internal zStg, zQA and zDev. A single index therefore picks a matching set. The two URL tables
 * are rows of address and display label. The API, front-end and SNS defaults point at the QA
 * entries.
 */
package com.draratro.pmo.pmoa.application.constants;

import com.draratro.csx.ad.mobile.common.AdProperty;

/**
 * Adding or reordering an environment means changing all six lists at the same position; otherwise
 * one index would pair, say, a staging API address with a development version file. For example,
 * index 6 (internal staging) yields API_URL_STG_INTERNAL, FRONTEND_URL_STG_INTERNAL, the
 * production version and event files, the undefined SNS name and AdProperty.Env.STAGE.
 */
public class ServerConst {

    /** 実行環境種別 */
    public static final String RUNTIME_ENV_DEV = "Development";
    /**
     * These runtime names are plain labels. No list in this class is keyed by them, so they do not
     * map to an index here.
     */
    public static final String RUNTIME_ENV_PROD = "Production";
    public static final String RUNTIME_ENV_PROD_SUB = "SubProduction";
    public static final String RUNTIME_ENV_STABLE = "Stable";
    public static final String RUNTIME_ENV_STG = "Staging";
    public static final String RUNTIME_ENV_TESTER_QA = "Tester(QA)";
    public static final String RUNTIME_ENV_TESTER_PROD = "Tester(Prod)";

    /** Google APIs用プロジェクトID */
    public static final String GOOGLE_APIS_PMO_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

    /** apiサーバのアドレス(本番環境アクセス用) */
    public static final String API_URL_PROD = "https://ws.photocloud.example";
    /** apiサーバのアドレス(本番環境アクセス用 予備) */
    public static final String API_URL_PROD_SUB = "https://zprod-ws.photocloud.example";
    /** apiサーバのアドレス(ステージング環境アクセス用) */
    public static final String API_URL_STG = "https://zstg-ws.photocloud.example";
    /** apiサーバのアドレス(パートナーテスト用) */
    public static final String API_URL_PT = "https://zpt1-ws.photocloud.example";
    /** apiサーバのアドレス(QA環境) (デフォルト) */
    public static final String API_URL_DEFAULT = "https://zqa-ws.photocloud.example";
    /** apiサーバのアドレス(開発環境アクセス用) */
    public static final String API_URL_DEV = "https://zdev-ws.photocloud.example";
    /** apiサーバのアドレス(開発環境アクセス用 イントラ内接続用) */
    public static final String API_URL_DEV_INTERNAL = "https://internal-zdev-ws.photocloud.example";
    /** apiサーバのアドレス(QA環境アクセス用 イントラ内接続用) */
    public static final String API_URL_QA_INTERNAL = "https://internal-zqa-ws.photocloud.example";
    /** apiサーバのアドレス(ステージング環境アクセス用 イントラ内接続用) */
    public static final String API_URL_STG_INTERNAL = "https://internal-zstg-ws.photocloud.example";
    /** apiサーバのアドレス(QA環境アクセス用) */
    public static final String API_URL_QA = API_URL_DEFAULT;

    /** 選択可能なapiサーバアドレス一式 */
    public static final String[][] AVAILABLE_API_URLS = {
            {API_URL_PROD, "[Prod]"},
            {API_URL_PROD_SUB, "[zProd]"},
            {API_URL_STG, "[zStg]"},
            {API_URL_PT, "[zPT1]"},
            {API_URL_QA, "[zQA]"},
            {API_URL_DEV, "[zDev]"},
            {API_URL_STG_INTERNAL, "[zStg-internal]"},
            {API_URL_QA_INTERNAL, "[zQA-internal]"},
            {API_URL_DEV_INTERNAL, "[zDev-internal]"}
    };

    /** www(WEB画面)のアドレス(本番環境アクセス用) */
    public static final String FRONTEND_URL_PROD = "https://photocloud.example";
    /** www(WEB画面)のアドレス(本番環境アクセス用 予備) */
    public static final String FRONTEND_URL_PROD_SUB = "https://zprod-www.photocloud.example";
    /** www(WEB画面)のアドレス(ステージング環境アクセス用) */
    public static final String FRONTEND_URL_STG = "https://zstg-www.photocloud.example";
    /** www(WEB画面)のアドレス(パートナーテスト用) */
    public static final String FRONTEND_URL_PT = "https://zpt1-www.photocloud.example";
    /** www(WEB画面)のアドレス(QA環境) (デフォルト) */
    public static final String FRONTEND_URL_DEFAULT = "https://zqa-www.photocloud.example";
    /** www(WEB画面)のアドレス(開発環境アクセス用) */
    public static final String FRONTEND_URL_DEV = "https://zdev-www.photocloud.example";
    /** www(WEB画面)のアドレス(開発環境アクセス用 イントラ内接続用) */
    public static final String FRONTEND_URL_DEV_INTERNAL = "https://intra-zdev-www.photocloud.example";
    /** www(WEB画面)のアドレス(QA環境アクセス用 イントラ内接続用) */
    public static final String FRONTEND_URL_QA_INTERNAL = "https://intra-zqa-www.photocloud.example";
    /** www(WEB画面)のアドレス(ステージング環境アクセス用 イントラ内接続用) */
    public static final String FRONTEND_URL_STG_INTERNAL = "https://intra-zstg-www.photocloud.example";
    /** www(WEB画面)のアドレス(QA環境アクセス用) */
    public static final String FRONTEND_URL_QA = FRONTEND_URL_DEFAULT;

    /** 選択可能なwwwアドレス一式 */
    public static final String[][] AVAILABLE_FRONTEND_URLS = {
            {FRONTEND_URL_PROD, "[Production]"},
            {FRONTEND_URL_PROD_SUB, "[zProd]"},
            {FRONTEND_URL_STG, "[zStg]"},
            {FRONTEND_URL_PT, "[zPT1]"},
            {FRONTEND_URL_QA, "[zQA]"},
            {FRONTEND_URL_DEV, "[zDev]"},
            {FRONTEND_URL_STG_INTERNAL, "[zStg-internal]"},
            {FRONTEND_URL_QA_INTERNAL, "[zQA-internal]"},
            {FRONTEND_URL_DEV_INTERNAL, "[zDev-internal]"}
    };

    /** アプリバージョン情報ファイルのアドレス(本番環境アクセス用) */
    public static final String APP_VERSION_URL_PROD = "https://guide.photocloud.example/appversion/PmoaVersion.txt";
    /**
     * Version files come in only two variants. Indexes 0, 1, 2 and 6 (the production and staging
     * entries) read the production file, while indexes 3, 4, 5, 7 and 8 (partner test, QA,
     * development and the internal QA and development entries) read this one. The default is also
     * this development file.
     */
    public static final String APP_VERSION_URL_DEV = "https://dev-guide.photocloud.example/appversion/PmoaVersion.txt";
    /** アプリバージョン情報ファイルのアドレス(デフォルト) */
    public static final String APP_VERSION_URL_DEFAULT = APP_VERSION_URL_DEV;

    /** アプリバージョン情報ファイルのアドレス 選択可能全リスト */
    public static final String[] AVAILABLE_APP_VERSION_URLS = {
            APP_VERSION_URL_PROD,  // 本番 
            APP_VERSION_URL_PROD,  // 本番(予備) 
            APP_VERSION_URL_PROD,  // ステージング(本番を参照) 
            APP_VERSION_URL_DEV,   // PT(DEVを参照) 
            APP_VERSION_URL_DEV,   // QA(DEVを参照) 
            APP_VERSION_URL_DEV,   // 開発 
            APP_VERSION_URL_PROD,  // イントラステージング 
            APP_VERSION_URL_DEV,   // イントラQA 
            APP_VERSION_URL_DEV    // イントラ開発 
    };

    /** イベント検出設定ファイルのアドレス(本番環境アクセス用) */
    public static final String EVENT_DETECTION_CONFIG_URL_PROD = "https://guide.photocloud.example/appconfig/android/EventDetection.json";
    /**
     * Event-detection config URLs follow the same production/development split as the version
     * files, index for index. Indexes 0, 1, 2 and 6 get production, the rest get this one, and
     * this one is also the default.
     */
    public static final String EVENT_DETECTION_CONFIG_URL_DEV = "https://dev-guide.photocloud.example/appconfig/android/EventDetection.json";
    /** イベント検出設定ファイルのアドレス(デフォルト) */
    public static final String EVENT_DETECTION_CONFIG_URL_DEFAULT = EVENT_DETECTION_CONFIG_URL_DEV;

    /** イベント検出設定ファイルのアドレス 選択可能全リスト */
    public static final String[] AVAILABLE_EVENT_DETECTION_CONFIG_URL = {
            EVENT_DETECTION_CONFIG_URL_PROD,  // 本番 
            EVENT_DETECTION_CONFIG_URL_PROD,  // 本番(予備) 
            EVENT_DETECTION_CONFIG_URL_PROD,  // ステージング(本番を参照) 
            EVENT_DETECTION_CONFIG_URL_DEV,   // PT(DEVを参照) 
            EVENT_DETECTION_CONFIG_URL_DEV,   // QA(DEVを参照) 
            EVENT_DETECTION_CONFIG_URL_DEV,   // 開発 
            EVENT_DETECTION_CONFIG_URL_PROD,  // イントラステージング 
            EVENT_DETECTION_CONFIG_URL_DEV,   // イントラQA 
            EVENT_DETECTION_CONFIG_URL_DEV    // イントラ開発 
    };

    /** Amazon SNSアプリ名 */
    public static final String AMAZON_SNS_APPNAME_PROD = "YOUR_SNS_APP_NAME_PROD";
    /**
     * The SNS list reuses the production name for indexes 0 and 1, and gives staging (2), QA (4)
     * and development (5) names of their own.
     */
    public static final String AMAZON_SNS_APPNAME_STG = "YOUR_SNS_APP_NAME_STG";
    public static final String AMAZON_SNS_APPNAME_QA = "YOUR_SNS_APP_NAME_QA";
    public static final String AMAZON_SNS_APPNAME_DEV = "YOUR_SNS_APP_NAME_DEV";
    /**
     * Indexes 3, 6, 7 and 8 (partner test and the three internal environments) get this marker
     * name instead of an environment-specific one.
     */
    public static final String AMAZON_SNS_APPNAME_UNDEFINED = "AMAZON_SNS_APPNAME_UNDEFINED";
    /**
     * This default equals the QA entry at index 4. ADVERTISEMENT_ENV_DEFAULT, by contrast, is DEV,
     * the value at indexes 3, 5 and 8.
     */
    public static final String AMAZON_SNS_APPNAME_DEFAULT = AMAZON_SNS_APPNAME_QA;

    /** Amazon SNSアプリ名 選択可能全リスト */
    public static final String[] AVAILABLE_AMAZON_SNS_APP_NAME = {
            AMAZON_SNS_APPNAME_PROD,
            AMAZON_SNS_APPNAME_PROD,
            AMAZON_SNS_APPNAME_STG,
            AMAZON_SNS_APPNAME_UNDEFINED,
            AMAZON_SNS_APPNAME_QA,
            AMAZON_SNS_APPNAME_DEV,
            AMAZON_SNS_APPNAME_UNDEFINED,
            AMAZON_SNS_APPNAME_UNDEFINED,
            AMAZON_SNS_APPNAME_UNDEFINED
    };

    /** Advertisementのデフォルト環境 */
    public static final AdProperty.Env ADVERTISEMENT_ENV_DEFAULT = AdProperty.Env.DEV;

    /** Advertisementの環境 選択可能全リスト */
    public static final AdProperty.Env[] AVAILABLE_ADVERTISEMENT_ENVS = {
            AdProperty.Env.PROD,
            AdProperty.Env.PROD,
            AdProperty.Env.STAGE,
            AdProperty.Env.DEV,
            AdProperty.Env.QA,
            AdProperty.Env.DEV,
            AdProperty.Env.STAGE,
            AdProperty.Env.QA,
            AdProperty.Env.DEV
    };
}
