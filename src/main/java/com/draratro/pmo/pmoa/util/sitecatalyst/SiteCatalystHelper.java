/*
 * Sends ADMS_Measurement calls for activity start and stop, page names and link events. Each send
 * path gets the measurement object from getMeasurement, which builds one shared instance on first
 * use with double-checked locking. Building it throws NotAgreedException while the terms are not
 * agreed, and nothing is cached in that case, so each later call tries again. Before each call the
 * visitor ID is set again from the current account, as the MD5 hex of the user ID or "", and it is
 * also put into the context data as customVisitorID. The send paths catch and log Exception and
 * Error instead of passing them to callers.
 */
package com.draratro.pmo.pmoa.util.sitecatalyst;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.exception.NotAgreedException;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;

public class SiteCatalystHelper {

    private static final String TAG = "SiteCatalystHelper";

    private static final String ADMS_CONTEXT = "ADMS_CONTEXT";
    @SuppressWarnings("unused")
    private static final String ADMS_LIFECYCLE = "ADMS_LIFECYCLE";
    @SuppressWarnings("unused")
    private static final String ADMS_INIT = "ADMS_INIT";

    private static final String ADMS_CURRENCY_CODE = "JPY";
    /**
     * Account and tracking server are chosen in initialize by PmoApplication.isProductionMode.
     */
    private static final String ADMS_ACCOUNT_DEV = "YOUR_REPORT_SUITE_ID_DEV";
    private static final String ADMS_ACCOUNT_PROD = "YOUR_REPORT_SUITE_ID_PROD";
    private static final String ADMS_TRACKING_SERVER_DEV = "metrics.example";
    private static final String ADMS_TRACKING_SERVER_PROD = "metrics.example";

    /**
     * The last page name that trackAppState accepted without throwing, from either page method.
     * Only sendPageName reads it, to skip an immediate repeat. It is static and read and written
     * without locking.
     */
    private static String sLastPageName = null;
    /**
     * volatile lets the unlocked first check in getMeasurement see a fully published reference
     * written by another thread.
     */
    private static volatile ADMS_Measurement sMeasurement = null;

    private static ADMS_Measurement getMeasurement() throws NotAgreedException {
        PmoLog.v(TAG);

        // インスタンスがない場合は同期して初期化
        if (sMeasurement == null) {
            synchronized (SiteCatalystHelper.class) {
                // The second check stops two threads that both passed the first check from
                // building the instance twice. A null result from initialize leaves the field
                // null, so the next call retries.
                if (sMeasurement == null) {
                    sMeasurement = initialize();
                }
            }
        }

        return sMeasurement;
    }

    /**
     * Returns a configured instance, or throws NotAgreedException before sharedInstance is
     * touched. On any other failure it logs the error and returns what it has. That is null if
     * sharedInstance failed, or a partly configured instance, which getMeasurement then caches.
     */
    private static ADMS_Measurement initialize() throws NotAgreedException {
        PmoLog.v(TAG);
        ADMS_Measurement local = null;

        try {
            // アプリケーションコンテキスト
            Context appContext = PmoApplication.getAppContext();

            // 利用規約に同意していなければ計測しない
            if (!PreferenceStore.hasEulaPpAgreed(appContext)) {
                throw new NotAgreedException();
            }

            // ADMSの初期化
            local = ADMS_Measurement.sharedInstance(appContext);

            // 送信先の設定
            String account;
            String trackingServer;
            if (PmoApplication.isProductionMode()) {
                // プロダクション用
                account = ADMS_ACCOUNT_PROD;
                trackingServer = ADMS_TRACKING_SERVER_PROD;
            } else {
                // テスト環境
                account = ADMS_ACCOUNT_DEV;
                trackingServer = ADMS_TRACKING_SERVER_DEV;
            }
            // Account and server must be set before any send. Both values are fixed by the mode
            // check above.
            local.configureMeasurement(account, trackingServer);

            // 非アプリ内同一ユーザと分析できるようアカウントベースの識別IDをセットする
            String visitorId = getVisitorId();
            // With no signed-in account this sets "", and each send sets it again later.
            local.setVisitorID(visitorId);

            // 文字コードをセットする
            local.setCharSet("UTF-8");

            // 通貨コードをセットする
            local.setCurrencyCode(ADMS_CURRENCY_CODE);

            // 送信設定
            local.setSSL(true);
            local.setDebugLogging(false);
            local.setOfflineTrackingEnabled(true);
        } catch (NotAgreedException e) {
            // 利用規約未同意は呼び出し元へ通す
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }

        // 初期化に失敗した場合は null のことがある
        return local;
    }

    /**
     * Yields md5(mUserId) only when the account has both an access token and account info, and ""
     * otherwise or on any exception. The final check also turns a null into "".
     */
    private static String getVisitorId() {
        String visitorId = "";
        try {
            Context appContext = PmoApplication.getAppContext();
            AccountManager am = AccountManager.getInstance(appContext);
            if (am.hasAccessToken() && am.hasAccountInfo()) {
                // PlayMemories Online ユーザーID ( MD5 ハッシュ値 )
                visitorId = md5(am.getAccountInfo().mUserId);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return TextUtils.isEmpty(visitorId) ? "" : visitorId;
    }

    /**
     * Returns 32 lowercase hex characters for the 16 digest bytes, or "" on empty input or
     * failure, because the IllegalArgumentException is caught below. getBytes uses the platform
     * default charset.
     */
    private static String md5(String srcString) {
        String digestString = "";

        try {
            if (TextUtils.isEmpty(srcString)) {
                throw new IllegalArgumentException("srcString == empty");
            }

            MessageDigest md5digest = MessageDigest.getInstance("MD5");
            md5digest.update(srcString.getBytes());
            byte[] messageDigest = md5digest.digest();

            final StringBuffer hexString = new StringBuffer(messageDigest.length * 2);
            for (byte rawByte : messageDigest) {
                // A byte is sign-extended when shifted, so the mask is needed. For 0xA7 (-89), the
                // shift gives -6, and -6 & 0xF = 10 gives 'a'. Then -89 & 0xF = 7 gives '7', so
                // the pair is "a7".
                hexString.append(hexCode[(rawByte >> 4) & 0xF]);
                hexString.append(hexCode[rawByte & 0xF]);
            }
            digestString = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return digestString;
    }

    private static final char[] hexCode = "0123456789abcdef".toCharArray();

    /**
     * A new table on every call, so callers can add or overwrite keys without affecting other
     * sends.
     */
    private static Hashtable<String, Object> getDefaultContextData() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();

        // 非アプリ内同一ユーザと分析できるようアカウントベースの識別IDをセットする
        String visitorId = getVisitorId();

        data.put("customVisitorID", visitorId);

        return data;
    }

    public static void sendStartActivity(Activity parent) {
        try {
            ADMS_Measurement measurement = getMeasurement();
            if (measurement == null) {
                throw new IllegalStateException("measurement == null");
            }

            // Activity 開始を計測する
            measurement.setVisitorID(getVisitorId());
            measurement.startActivity(parent);
        } catch (NotAgreedException e) {
            // Terms not yet agreed is logged only at debug level, since it is an expected state
            // and not an error.
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    public static void sendStopActivity() {
        try {
            ADMS_Measurement measurement = getMeasurement();
            if (measurement == null) {
                throw new IllegalStateException("measurement == null");
            }

            // Activity 停止を計測する
            measurement.setVisitorID(getVisitorId());
            measurement.stopActivity();
        } catch (NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * An empty name sends nothing and changes no state. sLastPageName changes only after
     * trackAppState returns normally.
     */
    private static void sendPageNameWithContextData(String pageName, Hashtable<String, Object> data) {
        try {
            if (TextUtils.isEmpty(pageName) == false) {

                ADMS_Measurement measurement = getMeasurement();
                if (measurement == null) {
                    throw new IllegalStateException("measurement == null");
                }

                // context データを添えて Page name を送信する
                measurement.setVisitorID(getVisitorId());
                measurement.trackAppState(pageName, data);

                sLastPageName = pageName;
            }
        } catch (NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Example: after "UI-GMENU" is sent, "ui-gmenu" is skipped because the comparison ignores
     * case, while "UI-VIEW-SS" and then "UI-GMENU" both go out. equalsIgnoreCase(null) is false,
     * so the first call always proceeds.
     */
    public static void sendPageName(String pageName) {
        // pageName が設定されていないとき または
        // すでに同じ pageName が直前に送信されていたとき は送信しない
        if (TextUtils.isEmpty(pageName) ||
                pageName.equalsIgnoreCase(sLastPageName)) {
            return;
        }

        Hashtable<String, Object> data = getDefaultContextData();

        sendPageNameWithContextData(pageName, data);
    }

    /**
     * This does not skip repeats. The extra pair is added only when both key and value are
     * non-empty, and a key of customVisitorID would replace the default entry.
     */
    public static void sendPageNameWithData(String pageName, String key, String value) {
        // 追加の context データを加える
        Hashtable<String, Object> data = getDefaultContextData();
        if (TextUtils.isEmpty(key) == false && TextUtils.isEmpty(value) == false) {
            data.put(key, value);
        }

        sendPageNameWithContextData(pageName, data);
    }

    /**
     * Adds EventName to the passed table, changing the caller's table, then sends it through
     * trackLink with link type "o".
     */
    private static void sendEventNameWithContextData(String eventName, Hashtable<String, Object> data) {
        try {
            if (TextUtils.isEmpty(eventName) == false) {

                if (data == null) {
                    throw new IllegalStateException("contextData == null");
                }

                // 変数付きのイベント計測
                data.put("EventName", eventName);

                ADMS_Measurement measurement = getMeasurement();
                if (measurement == null) {
                    throw new IllegalStateException("measurement == null");
                }

                // Event: context次元を添えて送信する場合
                measurement.setVisitorID(getVisitorId());
                measurement.trackLink(null, "o", eventName, data, null);
            }
        } catch (NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    public static void sendEvent(String eventName, String key, String value) {
        // 追加の context データを加える
        Hashtable<String, Object> data = getDefaultContextData();
        if (TextUtils.isEmpty(key) == false && TextUtils.isEmpty(value) == false) {
            data.put(key, value);
        }

        sendEventNameWithContextData(eventName, data);
    }

    /**
     * Defaults go in first, then the custom entries, which overwrite defaults with the same key.
     * EventName is written last, in sendEventNameWithContextData, so a custom EventName is
     * replaced.
     */
    public static void sendEvent(String eventName, Hashtable<String, Object> customData) {
        Hashtable<String, Object> data = getDefaultContextData();
        String customKey;
        Object customValue;

        if (customData != null) {
            for (Map.Entry<String, Object> entry : customData.entrySet()) {

                if (entry == null) {
                    PmoLog.e(TAG, "entry is null.");
                    continue;
                }

                customKey = entry.getKey();
                customValue = entry.getValue();

                // 追加の context データを加える
                data.put(customKey, customValue);
            }
        }

        // Send Event
        sendEventNameWithContextData(eventName, data);
    }

    /**
     * Sends event ErrorSsCamera with a value of frame method, error ID and exception class. For
     * example, onOpen, 5 and an IOException give "onOpen_5_IOException". A null e throws
     * NullPointerException, which is caught here, and then nothing is sent.
     */
    public static void sendCameraError(int errorId, Throwable e) {
        try {
            // 例外そのものではなく、コールスタックのメソッド名を送る

            // Thread のコールスタック
            StackTraceElement ste[] = Thread.currentThread().getStackTrace();
            // The frame at index 3 depends on how many runtime frames come before this method's
            // own frame. A stack shorter than four entries throws, and the catch below handles it.
            StackTraceElement element = ste[3]; // 4th Caller

            sendEvent(
                    "ErrorSsCamera",
                    "ErrorSsCameraCategory",
                    element.getMethodName() + "_" + errorId + "_" + e.getClass().getSimpleName());
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        } catch (Error err) {
            PmoLog.e(TAG, err);
        }
    }
}
