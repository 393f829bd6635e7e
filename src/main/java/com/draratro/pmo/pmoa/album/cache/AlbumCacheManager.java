/*
 * Runs album cache saves, restores and clears from AlbumCacheStore on a six-thread pool, and hands
 * the results to listeners by posting them to a Handler. It also offers two filters that trim
 * cached maps down to the albums in a given album list. Every start method first calls
 * verifyExecutorStatus and throws IllegalStateException if the pool cannot take work. cancelAll
 * drains the pool and replaces it, so the manager stays usable afterwards.
 */
package com.draratro.pmo.pmoa.album.cache;

import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.album.AlbumDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AlbumCacheManager {

	private final static String TAG = "AlbumCacheManager";
	/**
	 * Up to six store operations run at once, so a save and a later restore of the same file are
	 * not guaranteed to finish in the order they were submitted.
	 */
	private final static int EXECUTOR_THREADS = 6;
	private ExecutorService mExecutor = null;
	private Handler mUiThreadHandler = null;

	public AlbumCacheManager() {
		mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
		// Handler() binds to the Looper of the constructing thread, so listener callbacks run on
		// that thread; constructing on a thread without a Looper throws a RuntimeException.
		mUiThreadHandler = new Handler();
	}

	/*
	 * @param checkAlbumList
	 * =真：albumListのアルバムIDに応じて topItemMap をフィルタリングします。
	 * =偽：albumListはnullのまま渡してください。topItemMap は、フィルタリング処理なしで最終TreeMapに組込まれます。
	 */
	public TreeMap<String, ContentDto> filterIgnoreTopItemMap(
			boolean checkAlbumList,
			ArrayList<AlbumDto> albumList,
			TreeMap<String, ContentDto> topItemMap) {
		
		// The result is always a new map and topItemMap is not modified; kept ContentDto values
		// are the same objects, not copies.
		TreeMap<String, ContentDto> ret = new TreeMap<String, ContentDto>();
		
		for (Map.Entry<String, ContentDto> e : topItemMap.entrySet()) {		
			
			if (e == null) {
				PmoLog.e(TAG, "e == topItemEntry.");
				continue;
			}
			
			String topItemAlbumId = e.getKey();
			ContentDto topDto = e.getValue();
			
			// 事前チェック（この部分を通過したtopItemAlbumId, topDto は必ず有効）
			if (TextUtils.isEmpty(topItemAlbumId)) {
				PmoLog.e(TAG, "topItemAlbumId is invalid.");
				continue;
			}
			if (topDto == null || TextUtils.isEmpty(topDto.mId)) {
				PmoLog.d(TAG, "topDto is invalid.");
				continue;
			}
			// Placeholder entries are dropped even when checkAlbumList is false.
			if (topDto.mId.equals("id_dummy")) {
				PmoLog.d(TAG, "dummy item.");
				continue;
			}
			
			if (checkAlbumList == false) {
				ret.put(topItemAlbumId, topDto);
			}
			else if (albumList != null) {
				for (AlbumDto albumEntry : albumList) {
					if (albumEntry == null || TextUtils.isEmpty(albumEntry.mId)) {
						PmoLog.e(TAG, "albumEntry is invalid.");
						continue;
					}
					if (albumEntry.mId.equals(topItemAlbumId)) {
						ret.put(topItemAlbumId, topDto);
						break;
					}
				}
			}
			else {
				// With checkAlbumList true and no list, every valid entry is dropped and logged
				// once each, so the result is empty.
				PmoLog.e(TAG, "albumList is null.");
			}
		}
		return ret;
	}
	
	// filterIgnoreTopItemMap を参照。コメントが必要であるならあちらを。
	public TreeMap<String, AlbumCacheDtoFriendInfo> filterIgnoreUserInfoMap(
			boolean checkAlbumList,
			ArrayList<AlbumDto> albumList,
			TreeMap<String, AlbumCacheDtoFriendInfo> userInfoMap) {
					
		// Same flow as filterIgnoreTopItemMap, but the key is a user id compared against each
		// album's mOwnerId. Keys are not checked for emptiness. An empty key is kept when
		// checkAlbumList is false, and it can never match a non-empty owner id otherwise.
		TreeMap<String, AlbumCacheDtoFriendInfo> ret = new TreeMap<String, AlbumCacheDtoFriendInfo>();
		
		for (Map.Entry<String, AlbumCacheDtoFriendInfo> e : userInfoMap.entrySet()) {
			
			if (e == null) {
				PmoLog.e(TAG, "friendInfoEntry is null.");
				continue;
			}
			
			String userId = e.getKey();
			AlbumCacheDtoFriendInfo friendInfo = e.getValue();
			
			if (friendInfo == null || TextUtils.isEmpty(friendInfo.mUserId)) {
				PmoLog.d(TAG, "friendInfo is invalid.");
				continue;
			}
			
			// checkAlbumList が偽の場合、フィルタリング処理は無し。
			if (checkAlbumList == false) {
				ret.put(userId, friendInfo);
				continue;
			}
			
			if (albumList == null) {
				PmoLog.e(TAG, "albumList is null.");
				continue;
			}

			/*
			 * AlbumDto.mOwnerId のユーザーIDで、friendInfoが真に必要か調査
			 */
			for (AlbumDto album : albumList) {
				if (album == null || TextUtils.isEmpty(album.mOwnerId)) {
					PmoLog.e(TAG, "albumDto is invalid.");
					continue;
				}
				if (album.mOwnerId.equals(userId)) {
					ret.put(userId, friendInfo);
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Both callbacks run on the Handler's thread. onAlbumListCacheRestored receives null when
	 * nothing usable could be read.
	 */
	public interface AlbumCacheMgrListenerForAlbumListCache {
		public void onAlbumListCacheSaved();
		public void onAlbumListCacheRestored(AlbumCacheDtoAlbumsList albumsCache);
	}
	
	public void startToSaveAlbumListCache(
			final boolean isMyAlbum,
			final AlbumCacheDtoAlbumsList albumsCache,
			final AlbumCacheMgrListenerForAlbumListCache listener) 
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		// Checked on the caller's thread so the exception reaches the caller instead of being lost
		// inside the worker task.
		if (albumsCache == null) {
			throw new IllegalArgumentException("null == albumsCache");
		}
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// Anything thrown here stays in the discarded Future, so the listener is not
				// called. Disk errors are swallowed by the store, so onAlbumListCacheSaved still
				// fires after a failed write.
				AlbumCacheStore.saveAlbumListData(isMyAlbum, albumsCache);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumListCacheSaved();
						}
					});
				}
			}
		});
	}
	
	public void startToRestoreAlbumListCache(
			final boolean isMyAlbum,
			final AlbumCacheMgrListenerForAlbumListCache listener) 
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// May be null if the file is missing, unreadable or of another type.
				final AlbumCacheDtoAlbumsList restoreData = AlbumCacheStore.restoreAlbumListData(isMyAlbum);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumListCacheRestored(restoreData);
						}
					});
				}
			}
		});
	}
	
	public void startToClearAlbumListCache(
			final boolean isMyAlbum) 
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// Clears take no listener, so the caller cannot learn when the file is gone.
				AlbumCacheStore.clearAlbumListData(isMyAlbum);
			}
		});
	}
	
	public interface AlbumCacheMgrListenerForAdditionalInfoCache {
		public void onAlbumAdditionalInfoCacheSaved();
		public void onAlbumAdditionalInfoCacheRestored(AlbumCacheDtoAdditionalInfo additionalInfoCache);
	}
	
	public void startToSaveAdditionalInfoCache(
			final boolean isMyAlbum,
			final AlbumCacheDtoAdditionalInfo additionalInfo,
			final AlbumCacheMgrListenerForAdditionalInfoCache listener)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		// additionalInfo is not checked here; only the store's validation runs, on the worker,
		// where a throw is silent.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				AlbumCacheStore.saveAlbumAdditionalInfo(isMyAlbum, additionalInfo);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumAdditionalInfoCacheSaved();
						}
					});
				}
			}
		});
	}
	
	public void startToRestoreAdditionalInfoCache(
			final boolean isMyAlbum,
			final AlbumCacheMgrListenerForAdditionalInfoCache listener)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final AlbumCacheDtoAdditionalInfo restoreData = AlbumCacheStore.restoreAlbumAdditionalInfo(isMyAlbum);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumAdditionalInfoCacheRestored(restoreData);
						}
					});
				}
			}
		});
	}
	
	public void startToClearAdditionalInfoCache(
			final boolean isMyAlbum)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				AlbumCacheStore.clearAlbumAdditionalInfo(isMyAlbum);
			}
		});
	}
	
	public interface AlbumCacheMgrListenerForAlbumInfoCache {
		public void onAlbumInfoCacheSaved();
		public void onAlbumInfoCacheRestored(AlbumCacheDtoAlbumInfo albumInfoCache);
	}
	
	public void startToSaveAlbumInfoCache(
			final boolean isMyAlbum,
			final AlbumCacheDtoAlbumInfo albumInfo,
			final AlbumCacheMgrListenerForAlbumInfoCache listener)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();

		// The store builds the per-album file name from mId, so an empty id is rejected before
		// queuing.
		if (albumInfo == null || TextUtils.isEmpty(albumInfo.mId)) {
			throw new IllegalArgumentException();
		}
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				AlbumCacheStore.saveAlbumInfo(isMyAlbum, albumInfo);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumInfoCacheSaved();
						}
					});
				}
			}
		});
	}
	
	public void startToRestoreAlbumInfoCache(
			final boolean isMyAlbum,
			final String albumId,
			final AlbumCacheMgrListenerForAlbumInfoCache listener)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		// Rejected here because the store would throw the same error inside the worker, where it
		// would be lost.
		if (TextUtils.isEmpty(albumId)) {
			throw new IllegalArgumentException("albumId is invalid.");
		}
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final AlbumCacheDtoAlbumInfo restoreData = AlbumCacheStore.restoreAlbumInfo(isMyAlbum, albumId);
				if (listener != null) {
					mUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAlbumInfoCacheRestored(restoreData);
						}
					});
				}
			}
		});
	}
	
	public void startToClearAlbumInfoCache(
			final boolean isMyAlbum,
			final String albumId)
	throws IllegalArgumentException, IllegalStateException {
		
		verifyExecutorStatus();
		
		if (TextUtils.isEmpty(albumId)) {
			throw new IllegalArgumentException("albumId is invalid.");
		}
		
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				AlbumCacheStore.clearAlbumInfo(isMyAlbum, albumId);
			}
		});
	}
	
	public void cancelAll() {
		if (mExecutor == null) {
			return;
		}
		mExecutor.shutdown();
		try {
			// Blocks the calling thread for up to 10 seconds while queued and running tasks
			// finish. An interrupt just ends the wait early.
			mExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {}
		// Interrupts tasks still running and drops any still queued. Callbacks already posted to
		// mUiThreadHandler are not removed and will still be delivered.
		mExecutor.shutdownNow();
		mExecutor = null;
		// A fresh pool lets later start calls pass verifyExecutorStatus again.
		mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
	}
	
	// ↓↓↓ [内部関数]
	
	private void verifyExecutorStatus() throws IllegalStateException {
		// Guards every start method so that a null or shut-down pool fails fast with
		// IllegalStateException rather than RejectedExecutionException.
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
