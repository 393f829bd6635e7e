/*
 * Keeps one process-wide record of event-detection state for the current user: the last shown
 * notification, event and detection times, a collection-in-progress flag and a detection-permitted
 * flag. getInstance hands out a single instance under the class lock. When the user id changes, it
 * queues a save of the old user's state before building an instance that restores the new user's
 * file. Each setter changes the in-memory cache under the instance lock and then queues an
 * asynchronous write of a snapshot. The detected-today check counts days from 03:00 local time.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventStatus {

    private static final String TAG = EventStatus.class.getSimpleName();
    /**
     * Restore and save both find the per-user file by this name and directory, so changing either
     * makes earlier saved state unreachable.
     */
    private static final String CACHE_FILE_NAME = "event_info.ser";
    private static final DiskCacheController.DirId CACHE_DIR = DiskCacheController.DirId.SSCOLLECTION;

    /**
     * Values kept in the cache's shown-notification field; NOTIFICATION_UNKNOWN is the default of
     * a new cache and the value resetShownNotificationType writes.
     */
    public static final int NOTIFICATION_UNKNOWN = 0;
    public static final int NOTIFICATION_EVENT_DETECTED = 1;
    public static final int NOTIFICATION_EVENT_DETECTED_REMIND = 2;
    public static final int NOTIFICATION_SS_UPLOAD_SHORTCUT = 3;

    private static volatile EventStatus sInstance;

    /**
     * One thread shared by all instances, so an outgoing user's last save and later saves run
     * strictly in submission order.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Guarded by the instance monitor; after construction mCache is non-null because restoreData
     * falls back to a fresh cache.
     */
    private EventStatusCache mCache;
    private String mUserId;

    /**
     * Arguments are checked before locking: a null context throws NullPointerException and an
     * empty userId throws IllegalArgumentException. The same user id returns the existing
     * instance. A different one replaces it, and callers still holding the old reference keep
     * writing to the old user's file.
     */
    public static EventStatus getInstance(Context context, String userId)
            throws IllegalStateException, NullPointerException, IllegalArgumentException {
        PmoLog.v(TAG);
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId == empty");
        }

        synchronized (EventStatus.class) {
            if (sInstance == null) {
                if (sInstance == null) {
                    sInstance = new EventStatus(context, userId);
                }

            } else {
                if (userId.equals(sInstance.getUserId())) {
                    // 必要な処理はない

                } else {
                    // Queued before replacement so the outgoing user's latest state reaches disk;
                    // the write may finish after the new instance is returned.
                    sInstance.saveData();
                    sInstance = new EventStatus(context, userId);
                }
            }

            return sInstance;
        }
    }

    /**
     * If the signed-in user's id is empty, the two-argument overload throws
     * IllegalArgumentException.
     */
    public static EventStatus getInstance(Context context) throws IllegalStateException {
        String userId = AccountManager.getMyUserId(context);
        return getInstance(context, userId);
    }

    private EventStatus(Context context, String userId) throws IllegalStateException {
        PmoLog.v(TAG);

        restoreData(userId);
    }

    private synchronized String getUserId() {
        return mUserId;
    }

    /**
     * A read error is logged and swallowed, and data of any other type is ignored. Either way a
     * default cache is used, with no notification, zero times, not creating and detection
     * permitted. A restored object is copied, not kept.
     */
    private synchronized void restoreData(String userId) throws IllegalStateException {
        PmoLog.v(TAG);

        if (TextUtils.isEmpty(userId)) {
            throw new IllegalStateException("userID == null");
        }

        try {
            Object data = DiskCacheController.restoreDataFromDiskCache(userId, CACHE_DIR, CACHE_FILE_NAME);
            if (data instanceof EventStatusCache) {
                EventStatusCache orgCache = (EventStatusCache) data;
                mCache = new EventStatusCache(orgCache);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (mCache == null) {
            mCache = new EventStatusCache();
        }

        mUserId = userId;
    }

    /**
     * The id and a copy of the cache are captured under the lock. The write then runs on a
     * single shared background thread in submission order, so later changes to mCache cannot
     * alter the snapshot being written. This method does not wait for the write.
     */
    private synchronized void saveData() {
        final String userId;
        final EventStatusCache cache;

        try {
            userId = mUserId;
            cache = new EventStatusCache(mCache);

            SAVE_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    DiskCacheController.saveDataToDiskCache(userId, CACHE_DIR, CACHE_FILE_NAME, cache);
                }
            });

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * As with every setter, getters see the new value at once, before the queued write has run.
     */
    public synchronized void setShownNotificationType(int notificationType) {
        mCache.mShownNotificationType = notificationType;
        saveData();
    }

    public synchronized void resetShownNotificationType() {
        setShownNotificationType(NOTIFICATION_UNKNOWN);
    }

    public synchronized int getShownNotificationType() {
        return mCache.mShownNotificationType;
    }

    public synchronized void setEventStartedTime(long startedTime) {
        mCache.mEventStartedTime = startedTime;
        saveData();
    }

    public synchronized long getEventStartedTime() {
        return mCache.mEventStartedTime;
    }

    private synchronized void setLastEventDetectedTime(long lastDetectedTime) {
        mCache.mLastEventDetectedTime = lastDetectedTime;
        saveData();
    }

    public synchronized long getLastEventDetectedTime() {
        return mCache.mLastEventDetectedTime;
    }

    /**
     * A never-set time of 0 lies before every boundary, so a fresh cache reports false.
     */
    public boolean hasEventDetectedToday() {
        long eventTime = getLastEventDetectedTime();
        return hasActionExecutedToday(eventTime);
    }

    public void setNowAsEventDetectedTime() {
        Calendar now = GregorianCalendar.getInstance();
        setLastEventDetectedTime(now.getTimeInMillis());
    }

    private synchronized void setLastCollectionCreatedTime(long lastCreatedTime) {
        mCache.mLastCollectionCreatedTime = lastCreatedTime;
        saveData();
    }

    private synchronized long getLastCollectionCreatedTime() {
        return mCache.mLastCollectionCreatedTime;
    }

    /**
     * Compares the two stored times with no day boundary. Example: created 1000 and detected 5000
     * gives true; with both still 0 in a fresh cache it gives false.
     */
    public boolean hasCollectionCreatedToday() {
        long created = getLastCollectionCreatedTime();
        long detected = getLastEventDetectedTime();

        // true when the last collection creation precedes the last event detection
        return (created < detected);
    }

    public void setNowAsCollectionCreatedTime() {
        Calendar now = GregorianCalendar.getInstance();
        setLastCollectionCreatedTime(now.getTimeInMillis());
    }

    /**
     * Treats 03:00 local time as the start of a day. At or after 03:00 the window opens at 03:00
     * today; before 03:00 it opens 24 hours earlier, at 03:00 yesterday. Example: at 10:00, a time
     * of 02:30 today gives false; at 01:00, a time of 05:00 yesterday gives true.
     */
    private static boolean hasActionExecutedToday(long executedTime) {
        Calendar cal = GregorianCalendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        cal.set(year, month, dayOfMonth, 3, 0, 0);
        long detectionStartTimeToday = cal.getTimeInMillis();

        if (hour >= 3) {
            if (executedTime >= detectionStartTimeToday) {
                return true;

            } else {
                return false;
            }

        } else {
            long detectionStartTimeYesterday = detectionStartTimeToday - DateUtils.DAY_IN_MILLIS;
            if (executedTime >= detectionStartTimeYesterday) {
                return true;

            } else {
                return false;
            }
        }
    }

    public synchronized void setCreatingEventCollectionStarted() {
        mCache.mIsCreatingEventCollection = true;
        saveData();
    }

    public synchronized void setCreatingEventCollectionFinished() {
        mCache.mIsCreatingEventCollection = false;
        saveData();
    }

    public synchronized void resetCreatingEventCollectionFlag() {
        mCache.mIsCreatingEventCollection = false;
        saveData();
    }

    public synchronized boolean isCreatingEventCollection() {
        return mCache.mIsCreatingEventCollection;
    }

    public synchronized void setEventDetectionPermitted(boolean isPermitted) {
        mCache.mIsEventDetectionPermitted = isPermitted;
        saveData();
    }

    /**
     * Restores true, the value a new cache starts with.
     */
    public synchronized void resetEventDetectionPermittedFlag() {
        mCache.mIsEventDetectionPermitted = true;
        saveData();
    }

    public synchronized boolean isEventDetectionPermitted() {
        return mCache.mIsEventDetectionPermitted;
    }

}
