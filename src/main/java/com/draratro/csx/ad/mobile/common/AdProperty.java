package com.draratro.csx.ad.mobile.common;

public class AdProperty {

    public final static String WEBAD_PATH_DEBUG = "/csx/csxwin/html/android.html";
    public final static String WEBAD_PATH = "/csx/csxwin/html/android.min.html";

    /**
     * 広告サイズ種類.
     */
    public enum AdSize {
        /** 非ポップアップバナータイプ.  */
        INTERSTITIAL(300, 250),

        /** ポップアップバナータイプ_正規. */
        BANNER(300, 50),

        /** ポップアップバナータイプ_横長. */
        WIDEBANNER(320, 50);

        /**
         * コンストラクタ.
         * @param width 広告横幅
         * @param height 広告縦幅
         */
        AdSize(int width, int height) {
            // INTERSTITIAL is 300x250, BANNER 300x50 and WIDEBANNER 320x50.
            // WebAdViewParam.setAdSize copies these into its own width and height.
            this.width = width;
            this.height = height;
        }

        /** 広告サイズ(Widh). */
        private int width;
        /** 広告サイズ(Height). */
        private int height;

        /**
         * 広告サイズ(Width)取得.
         * @return width width
         */
        public final int getWidth() {
            return width;
        }

        /**
         * 広告サイズ(Height)取得.
         * @return height height
         */
        public final int getHeight() {
            return height;
        }
    }

    /**
     * 環境識別ID種類.
     */
    public enum Env {
        /** 結合用. */
        INTEG("http", "cdn.ads.example/dev2/ad", "dev"),

        /** 開発用. */
        DEV("http", "dev.ads.example", "dev"),

        /** 検証用. */
        STAGE("https", "stg.ads.example", "prod"),

        /** 検収用. */
        QA("https", "ads.example", "qa"),

        /** 本番用. */
        PROD("https", "ads.example", "prod");

        /** プロトコル. */
        private String protocol;

        /** ホスト名. */
        private String host;

        /** SAM環境識別子 . */
        private String samEnv;

        /**
         * コンストラクタ.
         * @param protocol プロトコル
         * @param host ホスト名
         * @param samEnv  SAM環境識別子
         */
        Env(String protocol, String host, String samEnv) {
            // Protocol, host and SAM id vary independently. STAGE uses SAM "prod", QA shares
            // PROD's host, and INTEG's host carries a path segment. Neither host nor samEnv alone
            // identifies an Env.
            this.protocol = protocol;
            this.host = host;
            this.samEnv = samEnv;
        }

        /**
         * ホスト名取得.
         * @return host ホスト名
         */
        public final String getHost() {
            return host;
        }

        /**
         * プロトコル取得.
         * @return protocol プロトコル
         */
        public final String getProtocol() {
            return protocol;
        }

        /**
         * SAM環境識別子取得.
         * @return samEnv SAM環境識別子
         */
        public final String getSamEnv() {
            return samEnv;
        }
    }

    /**
     * ローディングステータス.
     */
    public enum LoadStatus {
        /** 初期値. */
        INIT(0),
        /** 初期化完了. */
        INIT_FINISHED(1),
        /** 広告表示処理中. */
        NOW_LOADING(2),
        /** 広告表示処理完了. */
        LOAD_FINISHED(3);

        /**
         * コンストラクタ.
         * @param loadStatus ステータスコード
         */
        LoadStatus(int loadStatus) {
            // Codes 0 to 3 follow the declaration order.
            this.loadStatus = loadStatus;
        }

        /** ステースコード. */
        private int loadStatus;

        /**
         * ステータスコード取得.
         * @return loadStatus ステータスコード
         */
        public final int getLoadStatus() {
            return loadStatus;
        }
    }

    /**
     * リクエスト種類.
     */
    public enum ProgressType {
    	/** 広告表示. */
        LOAD_AD(0),
        /** 広告リロード. */
        RELOAD_AD(1),
        /** 広告リサイズ. */
        RESIZE_AD(2),
        /** インプレッション. */
        SEND_IMPRESSION(9),
        /** 不明な値. */
        UNKNOWN_AD(-1);

        /**
         * コンストラクタ.
         * @param progressType リクエストコード
         */
        ProgressType(int progressType) {
            // Codes are not contiguous: SEND_IMPRESSION is 9 and UNKNOWN_AD is -1.
            this.progressType = progressType;
        }

        /** リクエストコード. */
        private int progressType;

        /**
         * リクエストコード値リクエストタイプ取得.
         *
         * @param code コード値
         * @return 有効なリクエストタイプ、しない場合はUNKNOWN
         */
        public static ProgressType valueOf(int code) {
            // This overloads the built-in valueOf(String) by parameter type. It scans linearly,
            // and the first equal code wins. Any unmatched code, e.g. 3, falls through to
            // UNKNOWN_AD, the same result as passing -1.
            ProgressType[] types = ProgressType.values();
            for (ProgressType type : types) {
                if (type.getProgressType() == code) {
                    return type;
                }
            }
            return ProgressType.UNKNOWN_AD;
        }

        /**
         * リクエストコード取得.
         * @return progressType リクエストコード
         */
        public final int getProgressType() {
            return progressType;
        }
    }

}
