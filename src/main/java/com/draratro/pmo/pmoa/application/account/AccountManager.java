/*
 * Process-wide holder for the signed-in user's access token and account info, kept in memory and
 * mirrored to PreferenceStore. The singleton is created lazily on the first getInstance call, and
 * its constructor loads both values from the store. Setters write the in-memory field first and
 * then the store. Getters return the in-memory value when it passes hasAccessToken or
 * hasAccountInfo, and otherwise reload from the store. The static helpers wrap this in try/catch
 * and return null instead of throwing.
 */
package com.draratro.pmo.pmoa.application.account;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * アカウントに関連する情報を保持・操作するシングルトンのManagerクラス。
 */
public class AccountManager {
    private final static String TAG = "AccountManager";

    private Context mAppContext;
    private AccountInfoDto mAccountInfo;
    private AccessTokenDto mAccessToken;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private volatile static AccountManager sInstance = null;

    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static AccountManager getInstance(Context context) {

        PmoLog.v(TAG);

        if (sInstance == null) {

            // 排他処理
            synchronized (AccountManager.class) {

                // This second check inside the lock stops two threads that both saw null from each
                // building a manager.
                if (sInstance == null) {
                    sInstance = new AccountManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * コンストラクタ
     */
    private AccountManager(Context context) throws IllegalStateException {
        // Keeps the application context rather than the caller's, so holding it in a static
        // singleton does not retain an activity.
        mAppContext = context.getApplicationContext();
        
        if (mAppContext == null) {
            throw new IllegalStateException("mAppContext == null");
        }
        
        this.load();
    }

    /**
     * キャッシュからアクセストークンとアカウント情報を読み出す。
     */
    public void load() {
        this.restoreAccessToken();
        this.restoreAccountInfo();
    }

    /**
     * アクセストークンをセットして、永続化を行う。
     * キャッシュにも値が保持されている場合は、上書きする。
     */
    public void setAccessToken(AccessTokenDto accessToken) {
        mAccessToken = accessToken;
        PreferenceStore.saveAccessToken(mAppContext, accessToken);
    }

    /**
     * アクセストークンを取得する。
     * 保持していなければキャッシュから復元する。
     */
    public AccessTokenDto getAccessToken() {
        // A token that is null or has an empty half triggers a store read. That read replaces the
        // field even when the store returns null.
        return this.hasAccessToken() ? mAccessToken : this.restoreAccessToken();
    }

    /**
     * アクセストークン情報を破棄する。 
     */
    public void clearAccessToken() {
        mAccessToken = null;
        PreferenceStore.resetAccessToken(mAppContext);
    }

    /**
     * ユーザの情報をセットして、永続化を行う。
     */
    public void setAccountInfo(AccountInfoDto accountInfo) {
        mAccountInfo = accountInfo;
        PreferenceStore.saveAccountInfo(mAppContext, accountInfo); 
    }

    /**
     * ユーザの情報を取得する。
     * 保持していなければキャッシュから復元する。
     */
    public AccountInfoDto getAccountInfo() {
        return this.hasAccountInfo() ? mAccountInfo : restoreAccountInfo();
    }

    /**
     * アクセストークンを保持しているかを取得する。
     */
    public boolean hasAccessToken() {
        return mAccessToken != null && !mAccessToken.isEmpty();
    }

    /**
     * アカウント情報を保持しているかを取得する。
     */
    public boolean hasAccountInfo() {
        return mAccountInfo != null && !mAccountInfo.isEmpty();
    }

    /**
     * キャッシュからアクセストークンを復元する。
     * 
     * @return AccessTokenDto インスタンス変数が保持しているアクセストークン。
     */
    public AccessTokenDto restoreAccessToken() {
        // If the store throws, the field keeps its previous value and that value is returned, so a
        // failed read does not clear a held token.
        try {
            mAccessToken = PreferenceStore.restoreAccessToken(mAppContext);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return mAccessToken;
    }

    /**
     * キャッシュからユーザの情報を復元する。
     * 
     * @return AccountInfo インスタンス変数が保持しているユーザ情報。
     */
    public AccountInfoDto restoreAccountInfo() {
        try {
            mAccountInfo = PreferenceStore.restoreAccountInfo(mAppContext);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return mAccountInfo;
    }

    /**
     * 自分のユーザ情報を取得する。
     * 
     * @return AccountInfo ユーザ情報。取得できない場合はnull。
     */
    public static AccountInfoDto getMyAccountInfo(Context context) {
        AccountInfoDto account = null;
        try {
            AccountManager accountManager = AccountManager.getInstance(context);
            if (accountManager == null) throw new IllegalStateException("accountManager == null");
            
            account = accountManager.getAccountInfo();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return account;
    }

    /**
     * 自分のユーザIDを取得する。
     * 
     * @return String ユーザID。取得できない場合はnull。
     */
    public static String getMyUserId(Context context) {
        // Any failure, including a missing record or an empty ID, is logged and becomes a null
        // return.
        String userId = null;
        try {
            AccountManager accountManager = AccountManager.getInstance(context);
            if (accountManager == null) throw new IllegalStateException("accountManager == null");
            
            AccountInfoDto account = accountManager.getAccountInfo();
            if (account == null) throw new IllegalStateException("account == null");
            if (TextUtils.isEmpty(account.mUserId)) throw new IllegalStateException("account.mUserId == empty");
            
            userId = account.mUserId;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return userId;
    }
}
