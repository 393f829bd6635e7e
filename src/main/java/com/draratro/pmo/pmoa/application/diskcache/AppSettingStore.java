/*
 * Keeps one in-memory settings object for the current user and writes it to a per-user file
 * whenever a setting changes. getInstance holds a single shared instance. Asking for a different
 * user saves the current data and loads the new user's file, falling back to defaults if the file
 * cannot be read. Setters change the live cache under the instance lock and then call saveData,
 * which snapshots the cache and queues the file write on one background thread. Getters read the
 * live cache under the same lock, and the recipient list is stored encrypted as a JSON array.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.CipherUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * アプリの設定値をファイルに格納
 *
 */
public class AppSettingStore {

    private static final String TAG = "AppSettingStore";

    private static volatile AppSettingStore sInstance = null;

    private static final String CACHE_FILE_NAME = "app_settings.ser";
    private static final DiskCacheController.DirId CACHE_DIR = DiskCacheController.DirId.SETTINGS;
    private static final String DEBUG_USER_ID = "DEBUG";

    /** One writer thread for every instance, so saves reach the file in the order they were made. */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

    private AppSettingCache mCache;
    private String mUserId = null;
    private Context mAppContext;

    /**
     * インスタンス取得
     */
    public static AppSettingStore getInstance(Context context, String userId) throws IllegalStateException {
        PmoLog.v(TAG);
        // An empty id is rejected before any instance is created or switched.
        if (TextUtils.isEmpty(userId)) throw new IllegalArgumentException("userID == empty");
        synchronized (AppSettingStore.class) {
            if (sInstance == null) {
                if (sInstance == null) {
                    sInstance = new AppSettingStore(context, userId);
                }
            } else {
                // すでにインスタンスがある場合は中身が指定userIDのものかチェックし、異なれば現在の内容を保存してから新規に読み込み直す
                String currentUserId = sInstance.getUserId();
                // A user switch queues a save of the outgoing user's data before replacing the
                // instance. Both instances share the single-thread executor, so that save reaches
                // disk before any later save made by the new instance.
                if (!userId.equals(currentUserId)) {
                    sInstance.saveData();
                    sInstance = new AppSettingStore(context, userId);
                }
            }
            return sInstance;
        }
    }

    public static AppSettingStore getInstance(Context context) throws IllegalStateException {
        // Resolves the id of the current account; if that id is empty, the overload above throws.
        String userId = AccountManager.getMyUserId(context);
        return getInstance(context, userId);
    }

    public static AppSettingStore getInstanceForDebug(Context context) throws IllegalStateException {
        throw new IllegalStateException("!BuildConfig.DEBUG");
    }

    public static AppSettingStore getInstance() throws IllegalStateException {
        return getInstance(PmoApplication.getAppContext());
    }

    public static AppSettingStore getInstanceForDebug() throws IllegalStateException {
        return getInstanceForDebug(PmoApplication.getAppContext());
    }

    /**
     * コンストラクタ
     */
    private AppSettingStore(Context context, String userId) throws IllegalStateException {
        PmoLog.v(TAG);
        // restoreData runs before mAppContext is assigned, so it must not use the context; the
        // application context is kept rather than the one passed in.
        restoreData(userId);
        this.mAppContext = context.getApplicationContext();
    }

    /**
     * ファイルから復元
     */
    private synchronized void restoreData(String userId) throws IllegalStateException {
        PmoLog.v(TAG);
        if (TextUtils.isEmpty(userId)) throw new IllegalArgumentException("userID == empty");

        try {
            Serializable data = DiskCacheController.restoreDataFromDiskCache(userId, CACHE_DIR, CACHE_FILE_NAME);
            // Any other result, including null, leaves mCache null and falls through to the
            // defaults below; the copy gives the store its own instance.
            if (data instanceof AppSettingCache) {
                this.mCache = new AppSettingCache((AppSettingCache) data);
            }
        } catch (Exception e) {
            // Read failures are logged rather than thrown, so a corrupt or unreadable file yields
            // default settings instead of a failed lookup.
            PmoLog.e(TAG, e);
        }

        if (mCache == null) {
            // 何らかの理由で復元されなかった場合は初期値でインスタンス生成
            mCache = new AppSettingCache();
        }
        // Set last, so that mUserId names the user whose data mCache holds, whether that data was
        // restored or defaulted.
        mUserId = userId;
    }

    /**
     * ファイルに保存
     */
    private synchronized void saveData() {
        try {
            final String userId = mUserId;
            // The snapshot is taken on the caller's thread while the lock is held, so the
            // background write sees exactly this state even if setters change mCache before the
            // write runs.
            final AppSettingCache cache = new AppSettingCache(this.mCache);

            // ファイル保存を別スレッドで非同期実行する
            SAVE_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs later on SAVE_EXECUTOR. Because the executor has one thread, queued
                    // snapshots are written in submission order, and the state from the last
                    // setter is the one left on disk.
                    DiskCacheController.saveDataToDiskCache(userId, CACHE_DIR, CACHE_FILE_NAME, cache);
                }
            });
        } catch (Exception e) {
            // Only failures while taking the snapshot or submitting the task are caught here; the
            // write itself runs on the executor thread, outside this try.
            PmoLog.e(TAG, e);
        }
    }

    private synchronized String getUserId() {
        return mUserId;
    }

    public synchronized boolean hasAllSyncSetupDisplayed() {
        // Compares against a fixed marker that the setter below writes; null or any other stored
        // value counts as not displayed.
        return "5000".equals(mCache.mLastDisplayedInitialSetupVersion);
    }

    public synchronized void setAllSyncSetupDisplayed() {
        mCache.mLastDisplayedInitialSetupVersion = "5000";
        saveData();
    }

    public synchronized boolean isAutoUploadEnbled() {
        boolean result = false;
        // Auto upload reads as disabled until the setup marker is stored. Example: with
        // mIsAutoUploadEnabled true but the marker still null, this returns false.
        if (hasAllSyncSetupDisplayed()) {
            result = mCache.mIsAutoUploadEnabled;
        }
        return result;
    }

    public synchronized void setAutoUploadEnabled(boolean isEnabled) {
        mCache.mIsAutoUploadEnabled = isEnabled;
        saveData();
    }

    public synchronized boolean canAutoUploadByMobileNetwork() {
        return mCache.mCanAutoUploadByMobileNetwork;
    }

    public synchronized void setAutoUploadEnabledByMobileNetwork(boolean isEnabled) {
        mCache.mCanAutoUploadByMobileNetwork = isEnabled;
        saveData();
    }

    public synchronized boolean canAutoUploadByRoaming() {
        return mCache.mCanAutoUploadByRoaming;
    }

    public synchronized void setAutoUploadEnabledByRoaming(boolean isEnabled) {
        mCache.mCanAutoUploadByRoaming = isEnabled;
        saveData();
    }

    public synchronized boolean canAutoUploadIfNotCharging() {
        return mCache.mCanAutoUploadIfNotCharging;
    }

    public synchronized void setAutoUploadEnabledIfNotCharging(boolean isEnabled) {
        mCache.mCanAutoUploadIfNotCharging = isEnabled;
        saveData();
    }

    public synchronized void setLastUpdateCheckedDateForAutoUplod(String checkedDate) {
        mCache.mLastUpdateCheckedDateForAutoUplod = checkedDate;
        saveData();
    }

    public synchronized String getLastUpdateCheckedDateForAutoUplod() {
        return mCache.mLastUpdateCheckedDateForAutoUplod;
    }

    public synchronized void setLastAutoUploadedDate(Date date) {
        mCache.mLastAutoUploadedDate = date;
        saveData();
    }

    public synchronized Date getLastAutoUploadedDate() {
        return mCache.mLastAutoUploadedDate;
    }

    public synchronized boolean isOriginalUploadEnbledIfManual() {
        return mCache.mIsOriginalUploadEnabledIfManual;
    }

    public synchronized void setOriginalUploadEnabledIfManual(boolean isEnabled) {
        mCache.mIsOriginalUploadEnabledIfManual = isEnabled;
        saveData();
    }

    public synchronized void setLastItemAdeedDateInDevice(Long lastAdeedDate) {
        mCache.mLastItemAdeedDateInDevice = lastAdeedDate;
        saveData();
    }

    public synchronized Long getLastItemAdeedDateInDevice() {
        return mCache.mLastItemAdeedDateInDevice;
    }

    public synchronized void setLastItemCountInDevice(Integer lastItemCount) {
        mCache.mLastItemCountInDevice = lastItemCount;
        saveData();
    }

    public synchronized Integer getLastItemCountInDevice() {
        return mCache.mLastItemCountInDevice;
    }

    public synchronized boolean hasNewInfoMsgDisplayed() {
        // Uses its own marker, separate from the initial-setup and NFC values, so each notice is
        // tracked on its own.
        return "5300".equals(mCache.mLastDisplayedNewInfoMsgVersion);
    }

    public synchronized void setNewInfoMsgDisplayed() {
        mCache.mLastDisplayedNewInfoMsgVersion = "5300";
        saveData();
    }

    public synchronized boolean hasNfcNotesDisplayed() {
        return "5000".equals(mCache.mLastDisplayedNfcNotesVersion);
    }

    public synchronized void setNfcNotesDisplayed() {
        mCache.mLastDisplayedNfcNotesVersion = "5000";
        saveData();
    }

    public synchronized boolean hasSsTutorialDisplayed() {
        return mCache.mHasSsTutorialDisplayed;
    }

    public synchronized void setSsTutorialDisplayed() {
        mCache.mHasSsTutorialDisplayed = true;
        saveData();
    }

    /**
     * Resets the tutorial flag so that hasSsTutorialDisplayed returns false again. The download
     * dialog, share dialog and feature-used flags have setters only to true.
     */
    public synchronized void clearSsTutorialDisplayed() {
        mCache.mHasSsTutorialDisplayed = false;
        saveData();
    }

    public synchronized boolean hasSsFeatureUsed() {
        return mCache.mHasSsFunctionUsed;
    }

    public synchronized void setSsFeatureUsed() {
        mCache.mHasSsFunctionUsed = true;
        saveData();
    }

    public synchronized boolean hasDownloadConfirmDialogDisplayed() {
        return mCache.mHasDownloadConfirmDialogDisplayed;
    }

    public synchronized void setDownloadConfirmDialogDisplayed() {
        mCache.mHasDownloadConfirmDialogDisplayed = true;
        saveData();
    }

    public synchronized boolean hasShareConfirmDialogDisplayed() {
        return mCache.mHasShareConfirmDialogDisplayed;
    }

    public synchronized void setShareConfirmDialogDisplayed() {
        mCache.mHasShareConfirmDialogDisplayed = true;
        saveData();
    }

    public synchronized void setRecentlyUsedAddressList(ArrayList<String> addressList) {
        try {
            // Null and empty lists both clear the stored value, so the getter returns an empty
            // list either way.
            if(addressList == null || addressList.isEmpty()) {
                mCache.mEncryptedRecipientList = null;
            } else {
                JSONArray jsonArray = new JSONArray();
                for (String address : addressList) {
                    jsonArray.put(address);
                }
                // Encryption needs mAppContext. If it or the JSON step throws, the stored value
                // stays unchanged and no save is queued, because saveData is reached only on
                // success.
                mCache.mEncryptedRecipientList = CipherUtil.encrypt(mAppContext, jsonArray.toString());
            }
            saveData();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public synchronized ArrayList<String> getRecentlyUsedAddressList() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            String raw = mCache.mEncryptedRecipientList;
            // A null or empty stored value skips decryption and yields an empty list.
            if (!TextUtils.isEmpty(raw)) {
                String decoded = CipherUtil.decrypt(mAppContext, raw);
                JSONArray jsonArray = new JSONArray(decoded);
                for (int i =0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            // Decryption or parse failures are logged, and whatever entries were added before the
            // failure are returned, so the result is never null.
            PmoLog.e(TAG, e);
        }
        return list;
    }

    public synchronized boolean isRecallNotificationEnabled() {
        return mCache.mIsRecallNotificationEnabled;
    }

    public synchronized void setRecallNotificationEnabled(boolean isEnabled) {
        mCache.mIsRecallNotificationEnabled = isEnabled;
        saveData();
    }

    public synchronized void updateLastDashboardShownDate() {
        // Records the time of this call, not the moment the write reaches disk.
        mCache.mLastDashboardShownDate = new Date();
        saveData();
    }

    public synchronized Date getLastDashboardShownDate() {
        return mCache.mLastDashboardShownDate;
    }

    public synchronized boolean isEventDetectionEnabled() {
        return mCache.mIsEventDetectionEnabled;
    }

    public synchronized void setEventDetectionEnabled(boolean isEnabled) {
        mCache.mIsEventDetectionEnabled = isEnabled;
        saveData();
    }

    public synchronized void setPmmUuid(String pmmUuid) {
        mCache.mPmmUuid = pmmUuid;
        saveData();
    }

    public synchronized String getPmmUuid() {
        return mCache.mPmmUuid;
    }

    /**
     * -1 when no camera has been used yet.
     */
    public synchronized int getSsCameraId() {
        // Null, meaning no id has been stored, maps to -1. The setter takes a primitive, so once
        // an id is set, this class never returns the field to null.
        return mCache.mSsCameraId == null ? -1 : mCache.mSsCameraId;
    }

    public synchronized void setSsCameraId(int cameraId) {
        mCache.mSsCameraId = cameraId;
        saveData();
    }

    /**
     * An empty string when nothing is saved.
     */
    public synchronized String getSsCameraParameters() {
        return mCache.mSsCameraParameters == null ? "" : mCache.mSsCameraParameters;
    }

    public synchronized void setSsCameraParameters(String parameters) {
        // A null argument here has the same effect as clearSsCameraParameters.
        mCache.mSsCameraParameters = parameters;
        saveData();
    }

    public synchronized void clearSsCameraParameters() {
        mCache.mSsCameraParameters = null;
        saveData();
    }
}
