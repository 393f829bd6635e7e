/*
 * Per-user singleton that holds the shortcut settings in a SsShortcutSettingsCache mirrored to a
 * serialized disk-cache file. getInstance loads the file for the requested user; when a different
 * user is asked for, it saves the current data and replaces the instance. Each setter queues a
 * snapshot save on one background thread, and setShortcutSettings and clearShortcutSettings also
 * call every registered observer. Instance methods lock the instance, while the singleton swap
 * locks the class.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SsShortcutSettings {

	private static final String TAG = SsShortcutSettings.class.getSimpleName();

	private static volatile SsShortcutSettings sInstance;

	/**
	 * CopyOnWriteArrayList lets observers be added or removed while notifyObservers is iterating,
	 * without a ConcurrentModificationException.
	 */
	private static List<SsShortcutSettingsObserver> sObservers = new CopyOnWriteArrayList<SsShortcutSettingsObserver>();

	//----- ファイルキャッシュ -----
	private static final DiskCacheController.DirId CACHE_DIR = DiskCacheController.DirId.SSCOLLECTION;
	private static final String CACHE_FILE_NAME = "upload_shortcut.ser";
	/** One writer thread for every instance, so saves reach the file in the order they were made. */
	private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
	private SsShortcutSettingsCache mCache;
	private String mUserId;

	public static SsShortcutSettings getInstance(Context context, String userId) throws IllegalStateException, NullPointerException, IllegalArgumentException {
		PmoLog.v(TAG);

		if (context == null) {
			throw new NullPointerException("context == null");
		}

		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId == empty");
		}

		// On a user change, the old instance's data is saved before it is replaced, so its last
		// changes persist under its own user ID.
		synchronized (SsShortcutSettings.class) {
			if (sInstance == null) {
				if (sInstance == null) {
					sInstance = new SsShortcutSettings(context, userId);
				}
			} else if (userId.equals(sInstance.getUserId()) == false) {
				sInstance.saveData();
				sInstance = new SsShortcutSettings(context, userId);
			}
			return sInstance;
		}
	}

	/**
	 * The user ID comes from AccountManager; an empty ID makes the other overload throw
	 * IllegalArgumentException.
	 */
	public static SsShortcutSettings getInstance(Context context) throws IllegalStateException {
		String userId = AccountManager.getMyUserId(context);
		return getInstance(context, userId);
	}

	public static void addObserver(SsShortcutSettingsObserver o) {
		sObservers.add(o);
	}

	public static void removeObserver(SsShortcutSettingsObserver o) {
		sObservers.remove(o);
	}

	private static void notifyObservers() {
		for (SsShortcutSettingsObserver o : sObservers) {
			o.update();
		}
	}

	private SsShortcutSettings(Context context, String userId) throws IllegalStateException {
		PmoLog.v(TAG);

		restoreData(userId);
	}

	private synchronized String getUserId() {
		return mUserId;
	}

	private synchronized void restoreData(String userId) throws IllegalStateException {
		PmoLog.v(TAG);

		if (TextUtils.isEmpty(userId)) {
			throw new IllegalStateException("userID == null");
		}

		try {
			// A read error, or a stored object that is not a SsShortcutSettingsCache, leaves
			// mCache null, and an empty cache is used instead. A restored object is copied, not
			// used directly.
			Serializable obj = DiskCacheController.restoreDataFromDiskCache(userId, CACHE_DIR, CACHE_FILE_NAME);
			if (obj instanceof SsShortcutSettingsCache) {
				SsShortcutSettingsCache cache = (SsShortcutSettingsCache) obj;
				mCache = new SsShortcutSettingsCache(cache);
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		if (mCache == null) {
			mCache = new SsShortcutSettingsCache();
		}

		mUserId = userId;
	}

	/**
	 * The write runs on the shared writer thread from a snapshot copy, so later changes are not
	 * mixed into it and an older snapshot is never written after a newer one. Callers do not wait
	 * for the write, and a write failure never reaches them.
	 */
	private synchronized void saveData() {
		try {
			final String		userId		= mUserId;
			final SsShortcutSettingsCache	cache	= new SsShortcutSettingsCache(mCache);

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

	public synchronized String getShortcutCollectionId() {
		return mCache.mShortcutCollectionId;
	}

	public synchronized boolean hasShortcutCollectionId() {
		return !TextUtils.isEmpty(mCache.mShortcutCollectionId);
	}

	public synchronized boolean isShortcutEnabled(String collectionId) {
		if (TextUtils.isEmpty(collectionId)) {
			return false;
		}
		// Matches ignoring case; a null stored ID gives false.
		return collectionId.equalsIgnoreCase(mCache.mShortcutCollectionId);
	}

	public synchronized long getSelectionStartTimeMillis() {
		return mCache.mSelectionStartTimeMillis;
	}

	public synchronized long getShownMinutes() {
		long shownMinutes = 0;

		if (mCache.mShownStartTimeMillis > 0) {
			long nowMillis = System.currentTimeMillis();
			long shownMillis = nowMillis - mCache.mShownStartTimeMillis;
			// Adds one minute and then truncates: 0 ms gives 1, 59,999 ms gives 1, and 60,000 ms
			// or 90,000 ms gives 2. The result is 0 only when no shown start is stored.
			shownMinutes = (shownMillis + 60*1000) / (60*1000);
		}

		return shownMinutes;
	}

	/**
	 * Stores the caller's map itself, so later changes the caller makes to it show here, but they
	 * are saved only by the next save.
	 */
	public synchronized void setLastListedPhotos(HashMap<Long, ListedPhoto> lastListed) {
		mCache.mLastListedPhotos = lastListed;
		saveData();
	}

	/**
	 * Returns the live map; edits to it reach disk only when a later setter saves.
	 */
	public synchronized HashMap<Long , ListedPhoto> getLastListedPhotos() {
		return mCache.mLastListedPhotos;
	}

	public synchronized void setShortcutSettings(String collectionId, long startDateMillis, HashMap<Long, ListedPhoto> lastListed) {
		mCache.mShortcutCollectionId  = collectionId;
		mCache.mSelectionStartTimeMillis = startDateMillis;
		// The shown start is the time of this call, and getShownMinutes counts from it.
		mCache.mShownStartTimeMillis  = System.currentTimeMillis();
		mCache.mLastListedPhotos = lastListed;
		saveData();

		notifyObservers();
	}

	public synchronized void clearShortcutSettings() {
		mCache.mShortcutCollectionId  = null;
		mCache.mSelectionStartTimeMillis = 0;
		mCache.mShownStartTimeMillis  = 0;
		mCache.mLastListedPhotos = null;
		// The save is queued before observers run, so they see the cleared values in memory even
		// if the file is not yet written.
		saveData();

		notifyObservers();
	}

}
