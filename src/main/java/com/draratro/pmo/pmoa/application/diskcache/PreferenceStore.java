/*
 * Persists app state in one private SharedPreferences file as typed key/value pairs: launch dates
 * and versions, agreement and OOBE markers, install referrers, server choice, flags, counters, and
 * an access token and account info that are serialized to a string and passed through CipherUtil
 * before storage. Every public method delegates to a private typed save, restore or remove helper.
 * Each helper gets the shared handle lazily from getSharedPreferences and logs failures instead of
 * throwing, so reads fall back to their default value. Writes use commit(), so each save is
 * written synchronously before the method returns.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.CipherUtil;
import com.draratro.pmo.pmoa.util.SerializableUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * All members are static, so every caller shares one handle and one set of keys.
 */
public class PreferenceStore {

    /**
     * Cached handle shared by every helper. It is volatile so that the unlocked null check in
     * getSharedPreferences sees an instance fully published by another thread.
     */
    private static volatile SharedPreferences sPref = null;
    private static final String PREFERENCE_NAME = "PlayMemoriesOnline";

    // プリファレンスのキー
    private static final String KEY_LAST_LAUNCHED_APP_VERSION = "LastLaunchedAppVersion";
    private static final String KEY_LAST_DISPLAYED_EULA_VERSION = "LastDisplayedEulaVersion";
    private static final String KEY_LAST_DISPLAYED_OOBE_VERSION = "LastDisplayedOobeVersion";
    private static final String KEY_LAST_SELECTED_SERVER = "LastSelectedServer";
    private static final String KEY_FIRST_LAUNCH_DATE = "FistLaunchDate";
    private static final String KEY_LAST_LAUNCH_DATE = "LastLaunchDate";
    private static final String KEY_INSTALL_REFERRER_FOR_INSTALL = "InstallReferrerForInstall";
    private static final String KEY_INSTALL_REFERRER_FOR_SIGN_UP = "InstallReferrerForSignUp";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_ACCOUNT_INFO = "AccountInfo";
    private static final String KEY_LATEST_AVAILABLE_APP_VERSION = "LatestAvailableAppVersion";
    private static final String KEY_UPDATE_CHECK_DATE_APP_VERSION = "UpdateCheckDateAppVersion";
    private static final String KEY_MISC_INFO = "MiscInfo";
    private static final String KEY_SHOW_TOKEN_EXPIRED_ERROR_FLAG = "ShowTokenExpiredErrorFlag";
    private static final String KEY_SHOWN_BADGE_COUNT = "ShownBadgeCount";
    private static final String KEY_PULLNOTIFICATION_TIME_SECOND = "PullNotificationTimeSecond";

    /**
     * Chooses which of the two referrer keys getKeyForInstallReferrer returns; FOR_SIGN_IN maps to
     * the key stored under KEY_INSTALL_REFERRER_FOR_SIGN_UP.
     */
    public enum ReferrerUse {
        FOR_INSTALL,
        FOR_SIGN_IN
    }

    private static final String TAG = "PreferenceStore";

    /**
     * Uses double-checked lazy initialization. Once the handle exists, it is returned at once
     * without locking or looking at context, so a null context only fails before the first load.
     * Otherwise the method locks on the SharedPreferences class object and checks again, so two
     * racing threads create one handle. The application context is used so that the static field
     * holds no Activity. The IllegalStateException thrown for a null context is caught by every
     * helper that calls this method.
     */
    private static SharedPreferences getSharedPreferences(Context context) throws IllegalStateException {
        PmoLog.v(TAG);
        if (sPref != null) {
            return sPref;
        }

        if (context == null) {
            throw new IllegalStateException("context == null");
        }

        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }

        synchronized(SharedPreferences.class) {
            if (sPref == null) {
                sPref = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            }
            return sPref;
        }
    }

    /**
     * Each typed writer opens an editor, puts one value and commits it synchronously. Any failure
     * is logged and swallowed, so callers cannot tell whether the write happened.
     */
    private static void saveInt(Context context, final String key, int value) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt(key, value);
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Readers start from defValue, so the default is returned both when the key is absent and when
     * loading fails. A value stored under the key with another type makes getInt throw
     * ClassCastException, which is also caught and yields the default.
     */
    private static int restoreInt(Context context, final String key, int defValue) {
        int value = defValue;

        try {
            final SharedPreferences pref = getSharedPreferences(context);
            value = pref.getInt(key, defValue);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return value;
    }

    private static void saveLong(Context context, final String key, long value) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putLong(key, value);
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static long restoreLong(Context context, final String key, long defValue) {
        long value = defValue;

        try {
            final SharedPreferences pref = getSharedPreferences(context);
            value = pref.getLong(key, defValue);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return value;
    }

    private static void saveString(Context context, final String key, final String value) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString(key, value);
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static String restoreString(Context context, final String key, final String defValue) {
        String value = defValue;

        try {
            final SharedPreferences pref = getSharedPreferences(context);
            value = pref.getString(key, defValue);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return value;
    }

    private static void saveBoolean(Context context, final String key, final boolean value) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(key, value);
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static boolean restoreBoolean(Context context, final String key, final boolean defValue) {
        boolean value = defValue;

        try {
            final SharedPreferences pref = getSharedPreferences(context);
            value = pref.getBoolean(key, defValue);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return value;
    }

    private static void remove(Context context, final String key) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.remove(key);
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Deletes every key in the file in one committed edit, including the encrypted token and
     * account info.
     */
    public static void clearAllPreferences(Context context) {
        try {
            final SharedPreferences pref = getSharedPreferences(context);
            final SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.clear();
            prefEditor.commit();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /* -------------------------------------------------------------------------
     * Public
     * ------------------------------------------------------------------------- */
    // 前回の起動時に保存したApp Version
    public static void saveLastLaunchedAppVersion(Context context, int appVersion) {
        saveInt(context, KEY_LAST_LAUNCHED_APP_VERSION, appVersion);
    }

    public static int restoreLastLaunchedAppVersion(Context context) {
        // Returns 0 when no version has been saved or the read fails.
        return restoreInt(context, KEY_LAST_LAUNCHED_APP_VERSION, 0);
    }

    public static void removeLastLaunchedAppVersion(Context context) {
        remove(context, KEY_LAST_LAUNCHED_APP_VERSION);
    }

    // 同意ダイアログ使用許諾条件・プライバシーポリシー表示済みかどうか
    public static boolean hasEulaPpAgreed(Context context) {
        boolean hasAgreed = false;

        // Missing markers read as the empty default and give false.
        final String lastEulaVersion = restoreString(context, KEY_LAST_DISPLAYED_EULA_VERSION, "");
        if (TextUtils.isEmpty(lastEulaVersion) == false) {
            // Agreement counts only when the stored marker equals this literal, ignoring case. Any
            // other stored string gives false, so changing the literal here and in setEulaPpAgreed
            // makes markers saved with the old value read as not agreed.
            if ("5220".compareToIgnoreCase(lastEulaVersion) == 0) {
                hasAgreed = true;
            }
        }

        return hasAgreed;
    }

    public static void setEulaPpAgreed(Context context) {
        // Must write the same literal that hasEulaPpAgreed compares against.
        saveString(context, KEY_LAST_DISPLAYED_EULA_VERSION, "5220");
    }

    public static String restoreLastDisplayedEulaVersion(Context context) {
        return restoreString(context, KEY_LAST_DISPLAYED_EULA_VERSION, "");
    }

    public static void removeLastDisplayedEulaVersion(Context context) {
        remove(context, KEY_LAST_DISPLAYED_EULA_VERSION);
    }

    // OOBE表示済みかどうか
    public static boolean hasOobeDisplayed(Context context) {
        boolean hasDisplayed = false;

        final String lastOobeVersion = restoreString(context, KEY_LAST_DISPLAYED_OOBE_VERSION, "");
        if(TextUtils.isEmpty(lastOobeVersion) == false) {
            // Same rule as the agreement check: only an exact, case-insensitive match with this
            // literal counts as displayed, and it must stay in step with setOobeDisplayed.
            if ("5400".compareToIgnoreCase(lastOobeVersion) == 0) {
                hasDisplayed = true;
            }
        }

        return hasDisplayed;
    }

    public static void setOobeDisplayed(Context context) {
        saveString(context, KEY_LAST_DISPLAYED_OOBE_VERSION, "5400");
    }

    public static String restoreLastDisplayedOobeVersion(Context context) {
        return restoreString(context, KEY_LAST_DISPLAYED_OOBE_VERSION, "");
    }

    public static void removeLastDisplayedOobeVersion(Context context) {
        remove(context, KEY_LAST_DISPLAYED_OOBE_VERSION);
    }

    // 最後に選択した接続先サーバーを保存
    public static void saveLastSelectedServer(Context context, int serverId) {
        saveInt(context, KEY_LAST_SELECTED_SERVER, serverId);
    }

    public static int restoreLastSelectedServer(Context context) {
        // -1 means no server has been saved yet or the read failed.
        return restoreInt(context, KEY_LAST_SELECTED_SERVER, -1);
    }

    // 初回起動日時の保存
    public static boolean setFirstLaunchDateIfUnset(Context context) {
        boolean isFirstLaunch = false;

        // -1 is the unset sentinel. Any negative stored value counts as unset and is overwritten
        // with the current epoch milliseconds. The method returns true only on the call that
        // writes, so the first launch is reported once. If that save fails silently, the next call
        // reports a first launch again.
        final long cachedDate = restoreLong(context, KEY_FIRST_LAUNCH_DATE, -1);
        if (cachedDate < 0) {
            saveLong(context, KEY_FIRST_LAUNCH_DATE, new Date().getTime());
            isFirstLaunch = true;
        }

        return isFirstLaunch;
    }

    public static Date getFirstLaunchDate(Context context) {
        Date firstLaunchDate = null;

        final long cachedDate = restoreLong(context, KEY_FIRST_LAUNCH_DATE, -1);
        // Only positive timestamps become a Date. The -1 default and a stored 0 both return null.
        if (cachedDate > 0) {
            firstLaunchDate = new Date(cachedDate);
        }

        return firstLaunchDate;
    }

    // 最終起動日時の保存
    public static void updateLastLaunchDate(Context context) {
        // Overwritten on every call with the current time in epoch milliseconds.
        saveLong(context, KEY_LAST_LAUNCH_DATE, new Date().getTime());
    }

    public static Date getLastLaunchDate(Context context) {
        Date lastLaunchDate = null;

        final long cachedDate = restoreLong(context, KEY_LAST_LAUNCH_DATE, -1);
        if (cachedDate > 0) {
            lastLaunchDate = new Date(cachedDate);
        }

        return lastLaunchDate;
    }

    // InstallReferrerの保存
    private static final String getKeyForInstallReferrer(final ReferrerUse referrerUse) {
        // Any value other than FOR_INSTALL, null included, selects the sign-up key.
        return (referrerUse == ReferrerUse.FOR_INSTALL)
                ? KEY_INSTALL_REFERRER_FOR_INSTALL
                : KEY_INSTALL_REFERRER_FOR_SIGN_UP;
    }

    public static void saveInstallReferrer(Context context, final String referrer, final ReferrerUse referrerUse) {
        saveString(context, getKeyForInstallReferrer(referrerUse), referrer);
    }

    public static String restoreInstallReferrer(Context context, final ReferrerUse referrerUse) {
        // Returns an empty string when nothing is stored for that use.
        return restoreString(context, getKeyForInstallReferrer(referrerUse), "");
    }

    public static void removeInstallReferrer(Context context, final ReferrerUse referrerUse) {
        remove(context, getKeyForInstallReferrer(referrerUse));
    }

    // AccessTokenの保存
    public static void saveAccessToken(Context context, final AccessTokenDto accessToken) {
        // Serializes the DTO to a string, encrypts it, and stores the ciphertext. A null token, or
        // an empty result at either stage, throws an IllegalStateException that the catch below
        // only logs. Any previously stored token is then left as it was.
        try {
            if (accessToken == null) {
                throw new IllegalStateException("accessToken == null");
            }

            final String tokenString = SerializableUtil.toString(accessToken);
            if (TextUtils.isEmpty(tokenString) == false) {
                final String encryptedTokenString = CipherUtil.encrypt(context, tokenString);
                if (TextUtils.isEmpty(encryptedTokenString) == false) {
                    saveString(context, KEY_ACCESS_TOKEN, encryptedTokenString);
                } else {
                    throw new IllegalStateException("encryptedToken == empty");
                }
            } else {
                throw new IllegalStateException("serializedToken == empty");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Reverses saveAccessToken: it reads the ciphertext, decrypts it, then deserializes it.
     * Returns null when nothing is stored, including after resetAccessToken, or when decryption
     * gives an empty string. There is no catch here. Anything thrown by CipherUtil.decrypt or
     * SerializableUtil.fromString, and a ClassCastException when the stored object is not an
     * AccessTokenDto, reaches the caller.
     */
    public static AccessTokenDto restoreAccessToken(Context context) {
        AccessTokenDto accessToken = null;

        final String encryptedTokenString = restoreString(context, KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(encryptedTokenString) == false) {
            final String tokenString = CipherUtil.decrypt(context, encryptedTokenString);
            if (TextUtils.isEmpty(tokenString) == false) {
                accessToken = (AccessTokenDto) SerializableUtil.fromString(tokenString);
            }
        }

        return accessToken;
    }

    /**
     * Stores an empty string instead of deleting the key; restoreAccessToken treats both cases the
     * same and returns null.
     */
    public static void resetAccessToken(Context context) {
        saveString(context, KEY_ACCESS_TOKEN, "");
    }

    public static void removeAccessToken(Context context) {
        remove(context, KEY_ACCESS_TOKEN);
    }

    // ユーザ情報の保存
    public static void saveAccountInfo(Context context, final AccountInfoDto accountInfo) {
        // Uses the same serialize-then-encrypt pipeline as saveAccessToken. Each failure is
        // thrown, logged by the catch below, and leaves the stored value unchanged.
        try {
            if (accountInfo == null) {
                throw new IllegalStateException("accountInfo == null");
            }
            final String serializedAccountInfo = SerializableUtil.toString(accountInfo);
            if (TextUtils.isEmpty(serializedAccountInfo)) {
                throw new IllegalStateException("serializedAccountInfo == null");
            }
            final String encryptedAccountInfo = CipherUtil.encrypt(context, serializedAccountInfo);
            if (TextUtils.isEmpty(encryptedAccountInfo)) {
                throw new IllegalStateException("encryptedAccountInfo == null");
            }
            saveString(context, KEY_ACCOUNT_INFO, encryptedAccountInfo);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns null when nothing is stored, when decryption gives an empty string, or when the
     * deserialized object is null or not an AccountInfoDto. Exceptions from deserialization and
     * the type check are caught without logging. The decrypt call runs outside that try.
     */
    public static AccountInfoDto restoreAccountInfo(Context context) {
        AccountInfoDto accountInfo = null;
        final String accountInfoString = restoreString(context, KEY_ACCOUNT_INFO, "");
        if (TextUtils.isEmpty(accountInfoString) == false) {
            final String data = CipherUtil.decrypt(context, accountInfoString);
            if (TextUtils.isEmpty(data) == false) {
                try {
                    final Serializable object = SerializableUtil.fromString(data);
                    if (object != null && object instanceof AccountInfoDto) {
                        accountInfo = (AccountInfoDto) object;
                    } else {
                        throw new IllegalStateException("illegal object");
                    }
                } catch (Exception e) {
                }
            }
        }
        return accountInfo;
    }

    public static void resetAccountInfo(Context context) {
        // Like resetAccessToken, this leaves the key present with an empty value, which
        // restoreAccountInfo reads as null.
        saveString(context, KEY_ACCOUNT_INFO, "");
    }

    public static void removeAccountInfo(Context context) {
        remove(context, KEY_ACCOUNT_INFO);
    }

    // 最新のアプリVersionの取得
    public static int restoreLatestAvailableAppVersion(Context context) {
        return restoreInt(context, KEY_LATEST_AVAILABLE_APP_VERSION, 0);
    }

    public static void saveLatestAvailableAppVersion(Context context, int appVersion) {
        saveInt(context, KEY_LATEST_AVAILABLE_APP_VERSION, appVersion);
    }

    // 最新のアプリVersionを確認した時刻
    public static long restoreLastCheckedDateForAppVersion(Context context) {
        // 0 when no check time has been saved; otherwise whatever long the caller stored.
        return restoreLong(context, KEY_UPDATE_CHECK_DATE_APP_VERSION, 0);
    }

    public static void saveLastCheckedDateForAppVersion(Context context, long lastCheckedDateForAppVersion) {
        saveLong(context, KEY_UPDATE_CHECK_DATE_APP_VERSION, lastCheckedDateForAppVersion);
    }

    // その他情報の保存
    public static void saveMiscInfo(Context context, String miscInfo) {
        saveString(context, KEY_MISC_INFO, miscInfo);
    }

    public static String restoreMiscInfo(Context context) {
        return restoreString(context, KEY_MISC_INFO, "");
    }

    // トークン期限切れエラーを表示する必要があるかどうか
    public static boolean needToShowTokenExpiredError(Context context) {
        // Defaults to false when the flag was never set.
        return restoreBoolean(context, KEY_SHOW_TOKEN_EXPIRED_ERROR_FLAG, false);
    }

    public static void setNeedToShowTokenExpiredError(Context context, boolean showErrorFlag) {
        saveBoolean(context, KEY_SHOW_TOKEN_EXPIRED_ERROR_FLAG, showErrorFlag);
    }

    // バッジ数の取得、設定
    public static int getShownBadgeCount(Context context) {
        int shownBadgeCount = 0;
        // The 0 assigned above is always replaced, since restoreInt itself falls back to 0.
        shownBadgeCount = restoreInt(context, KEY_SHOWN_BADGE_COUNT, 0);
        return shownBadgeCount;
    }

    public static void setShownBadgeCount(Context context, int shownBadgeCount) {
        saveInt(context, KEY_SHOWN_BADGE_COUNT, shownBadgeCount);
    }

    // Pull-Notification時間
    public static void savePullNotificationTimeForDebug(Context context, int second) {
        saveInt(context, KEY_PULLNOTIFICATION_TIME_SECOND, second);
    }

    public static int restorePullNotificationTimeForDebug(Context context) {
        // -1 when no debug interval has been saved.
        return restoreInt(context, KEY_PULLNOTIFICATION_TIME_SECOND, -1);
    }

}
