/*
 * Reads an identifier string from another app's content provider on a background thread and
 * compares it with the copy kept in the signed-in user's AppSettingStore. When the two differ, it
 * reports the new value through a callback. A separate call writes a value into that store. Both
 * public methods queue their work on one single-thread executor created in the constructor, so
 * checks and saves run one at a time in submission order. The store is looked up on every call
 * from the current account, and no exception from either public method reaches the caller.
 */
package com.draratro.pmo.pmoa.util.pmm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PmmUuidMgr {

    /**
     * One worker thread, so tasks from both start methods run strictly one after another in the
     * order submitted. A save queued before a check is therefore written before that check reads
     * the cache.
     */
    private static final int EXECUTOR_THREAD = 1; 
    private static final String PMM_CONTENT_PROVIDER_URL_AUTHORITY =
            "com.draratro.playmemories.mobile.provider";
    private static final String PMM_CONTENT_PROVIDER_URL_PATH_GUID =
            "GUID";
    private static final Uri PMM_CONTENT_PROVIDER_URL =
            Uri.parse("content://" + PMM_CONTENT_PROVIDER_URL_AUTHORITY
                    + "/" + PMM_CONTENT_PROVIDER_URL_PATH_GUID);
    private static final String TAG = PmmUuidMgr.class.getSimpleName();

    /**
     * Created once in the constructor and never shut down by this class. verifyExecutorStatus
     * still checks it before each submit.
     */
    private ExecutorService mExecutor = null;

    private Context mContext;

    public PmmUuidMgr(Context context) {
        super();
        mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREAD);
        mContext = context;
    }

    /**
     * Invoked on the executor's worker thread, not the caller's thread. It is called only with a
     * non-empty value that differs from the cached one.
     */
    public interface PmmUuidChangedCallback {
        void changedPmmUuid(@NonNull String changedPmmUuid);
    }

    /**
     * Get UUID from PMM and compare with cached UUID. Call callback when UUID has been changed. 
     * @param callback Call when UUID has been changed.
     */
    public void startCheckPmmUuid(PmmUuidChangedCallback callback) {
        try {
            verifyExecutorStatus();
            mExecutor.submit(
                    () -> {
                        // A null or empty result means the query failed or yielded no text, so
                        // nothing is compared and the callback does not fire.
                        String pmmUuid = getPmmUuid();
                        if (TextUtils.isEmpty(pmmUuid) == false) {
                            String cachedPmmUuid = getCachedPmmUuid();
                            // A null cache (no account, no store, or nothing saved yet) counts as
                            // a change. For example, provider value "abc" with no saved value
                            // calls back with "abc". The check never saves, so the same value
                            // keeps being reported until startSavePmmUuidToCache stores it.
                            if (pmmUuid.equals(cachedPmmUuid) == false) {
                                // Notify UUID has been changed.
                                if (callback != null) {
                                    callback.changedPmmUuid(pmmUuid);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches only failures from the status check or from submit itself; anything thrown
            // inside the task is held by the Future that submit returns, which is not kept.
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Save UUID to cache.
     * @param pmmUuid UUID to save.
     */
    public void startSavePmmUuidToCache(String pmmUuid) {
        try {
            verifyExecutorStatus();
            mExecutor.submit(
                    () -> {
                        // Runs on the worker thread. If no account or store is available,
                        // getAppSettingStore throws inside the task and nothing is saved.
                        AppSettingStore appSettingStore = getAppSettingStore();
                        appSettingStore.setPmmUuid(pmmUuid);
                    });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
    
    /**
     * Get UUID from cache.
     * @return UUID from cache.
     */
    private String getCachedPmmUuid() {
        // Stays null when the store can't be found, and startCheckPmmUuid then treats any provider
        // value as changed.
        String cachedUuid = null;
        try {
            AppSettingStore appSettingStore = getAppSettingStore();
            cachedUuid = appSettingStore.getPmmUuid();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return cachedUuid;
    }

    /**
     * Get UUID from PMM.
     * @return UUID from PMM.
     */
    private String getPmmUuid() {
        Cursor cursor = null;
        String uuid = null;
        try {
            // ContentResolver
            // ( step1: create ContentResolver )
            if (mContext == null) {
                throw new IllegalStateException("mContext == null");
            }
            ContentResolver contentResolver = mContext.getContentResolver();
            if (contentResolver == null) {
                throw new IllegalStateException("contentResolver == null");
            }
            // ( step2: query data )
            cursor = contentResolver.query(PMM_CONTENT_PROVIDER_URL, null, null, null, null);
            if (cursor == null) {
                throw new IllegalStateException("cursor == null");
            }
            // ( step3: open cursor )
            if (cursor.moveToFirst() == false) {
                throw new IllegalStateException("cursor.moveToFirst() is false.");
            }
            // Only column index 1 of the first row is read; later rows are ignored. Any failure
            // above skips this line and leaves uuid null.
            uuid = cursor.getString(1);
            cursor.moveToNext();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            // ( step4: close cursor )
            if (cursor != null) {
                // In finally so the cursor is closed whether the query succeeded or one of the
                // checks above threw.
                cursor.close();
            }
        }
        return uuid;
    }

    /**
     * Get AppSettingStore.
     * @return AppSettingStore
     * @throws IllegalStateException Throw when AccountInfoDto is null. 
     */
    private AppSettingStore getAppSettingStore() throws IllegalStateException {
        // Looked up anew on each call from the currently signed-in account, so reads and writes
        // follow whichever user is signed in at the time the task runs.
        AccountInfoDto accountInfoDto = AccountManager.getMyAccountInfo(mContext);
        if (accountInfoDto == null) {
            throw new IllegalStateException("accountInfoDto == null");
        }
        String userId = accountInfoDto.mUserId;
        if (userId.isEmpty()) {
            throw new IllegalStateException("userId is empty");
        }
        AppSettingStore appSettingStore = AppSettingStore.getInstance(mContext, userId);
        if (appSettingStore == null) {
            throw new IllegalStateException("appSettingStore == null");
        }
        return appSettingStore;
    }

    /**
     * Verify status of ExecutorService.
     * @throws IllegalStateException Throw when status is invalid.
     */
    private void verifyExecutorStatus() throws IllegalStateException {
        // Submitting to a shut-down executor would throw RejectedExecutionException. Checking
        // first turns that case into an IllegalStateException with a readable message, which both
        // start methods log.
        if (mExecutor == null) {
            throw new IllegalStateException("mExecutor == null");
        }
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException("mExecutor.isShutdown()");
        }
        if (mExecutor.isTerminated()) {
            throw new IllegalStateException("mExecutor.isTerminated()");
        }
    }
}
