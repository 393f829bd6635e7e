/*
 * Synchronous static helpers that persist three kinds of album cache object through
 * DiskCacheController, each with a "my albums" and a "friends" variant chosen by isMyAlbum. The
 * album list and additional info are one file each. Album info is one file per album id inside a
 * subdirectory. Every method catches and logs exceptions from DiskCacheController, so disk
 * failures never reach the caller. Restores return null on any failure.
 */
package com.draratro.pmo.pmoa.album.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;

public class AlbumCacheStore {

	private final static String TAG = "AlbumCacheStore";

	private static final String FILENAME_LIST_CACHE_MY = "my_list.ser";
	private static final String FILENAME_LIST_CACHE_FRIENDS = "friends_list.ser";
	private static final String FILENAME_ADDITIONAL_MY = "my_list_additional.ser";
	private static final String FILENAME_ADDITIONAL_FRIENDS = "friends_list_additional.ser";
	private static final String FILENAME_FORMAT_ALBUM_INFO = "collection_%s.ser";
	private static final String DIRNAME_ALBUM_INFO_MY = "my_collection_info";
	private static final String DIRNAME_ALBUM_INFO_FRIENDS = "friends_collection_info";
	
	/**
	 * All files and subdirectories live under the ALBUM disk-cache directory.
	 */
	private static final DiskCacheController.DirId DIR_ID = DiskCacheController.DirId.ALBUM;

	/*
	 * -------------------------------------------------------------------------
	 * アルバム一覧キャッシュ保存／復元
	 * -------------------------------------------------------------------------
	 */
	
	public static void saveAlbumListData(boolean isMyAlbum, AlbumCacheDtoAlbumsList albumsCache) throws IllegalArgumentException {
		
		// Runs before the try block, so a validation IllegalArgumentException propagates while
		// disk errors below are only logged.
		AlbumCacheDtoAlbumsList.validateIfThrow(albumsCache);
		
		String fileName = isMyAlbum ? FILENAME_LIST_CACHE_MY : FILENAME_LIST_CACHE_FRIENDS;
		try {
			DiskCacheController.saveDataToDiskCache(DIR_ID, fileName, albumsCache);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
	
	public static AlbumCacheDtoAlbumsList restoreAlbumListData(boolean isMyAlbum) throws IllegalArgumentException {
		
		AlbumCacheDtoAlbumsList cachedData = null;
		
		try {
			String fileName = isMyAlbum ? FILENAME_LIST_CACHE_MY : FILENAME_LIST_CACHE_FRIENDS;
			Serializable obj = DiskCacheController.restoreDataFromDiskCache(DIR_ID, fileName);
			// The instanceof check makes a file holding some other type read as a cache miss
			// (null) instead of throwing ClassCastException.
			if (obj != null && obj instanceof AlbumCacheDtoAlbumsList) {
				cachedData = (AlbumCacheDtoAlbumsList)obj;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return cachedData;
	}
	
	public static void clearAlbumListData(boolean isMyAlbum) throws IllegalArgumentException {
		try {
			String fileName = isMyAlbum ? FILENAME_LIST_CACHE_MY : FILENAME_LIST_CACHE_FRIENDS;
			DiskCacheController.deleteFileFromDiskCache(DIR_ID, fileName);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	
	/*
	 * -------------------------------------------------------------------------
	 * アルバム一覧拡張データキャッシュ保存／復元
	 * -------------------------------------------------------------------------
	 */
	
	public static void saveAlbumAdditionalInfo(boolean isMyAlbum, AlbumCacheDtoAdditionalInfo cacheData) throws IllegalArgumentException {
		
		AlbumCacheDtoAdditionalInfo.validateIfThrow(cacheData);
		
		String fileName = isMyAlbum ? FILENAME_ADDITIONAL_MY : FILENAME_ADDITIONAL_FRIENDS;
		try {
			DiskCacheController.saveDataToDiskCache(DIR_ID, fileName, cacheData);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
	
	public static AlbumCacheDtoAdditionalInfo restoreAlbumAdditionalInfo(boolean isMyAlbum) throws IllegalArgumentException {
		
		AlbumCacheDtoAdditionalInfo cachedData = null;
		
		try {
			String fileName = isMyAlbum ? FILENAME_ADDITIONAL_MY : FILENAME_ADDITIONAL_FRIENDS;
			Serializable obj = DiskCacheController.restoreDataFromDiskCache(DIR_ID, fileName);
			// Same rule as restoreAlbumListData: the wrong type, null or a read error all give
			// null.
			if (obj != null && obj instanceof AlbumCacheDtoAdditionalInfo) {
				cachedData = (AlbumCacheDtoAdditionalInfo)obj;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return cachedData;
	}
	
	public static void clearAlbumAdditionalInfo(boolean isMyAlbum) throws IllegalArgumentException {
		try {
			String fileName = isMyAlbum ? FILENAME_ADDITIONAL_MY : FILENAME_ADDITIONAL_FRIENDS;
			DiskCacheController.deleteFileFromDiskCache(DIR_ID, fileName);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
	
	
	/*
	 * -------------------------------------------------------------------------
	 * アルバム情報キャッシュ保存／復元
	 * -------------------------------------------------------------------------
	 */
	
	public static void saveAlbumInfo(boolean isMyAlbum, AlbumCacheDtoAlbumInfo cacheData) throws IllegalArgumentException {
		
		// Outside the try block, so an invalid cacheData throws to the caller before any file name
		// is built.
		AlbumCacheDtoAlbumInfo.validateIfThrow(cacheData);
		
		try {
			// Example: mId "x42" with isMyAlbum true writes "collection_x42.ser" inside
			// "my_collection_info".
			String filename = String.format(FILENAME_FORMAT_ALBUM_INFO, cacheData.mId);
			String dirName = isMyAlbum ? DIRNAME_ALBUM_INFO_MY : DIRNAME_ALBUM_INFO_FRIENDS;
			DiskCacheController.saveDataToDiskCache(DIR_ID, dirName, filename, cacheData);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
	
	public static AlbumCacheDtoAlbumInfo restoreAlbumInfo(boolean isMyAlbum, final String albumId) throws IllegalArgumentException {
		
		// Checked before the try block so the exception propagates rather than being logged and
		// turned into null.
		if (TextUtils.isEmpty(albumId)) {
			throw new IllegalArgumentException("albumId == empty");
		}
		
		AlbumCacheDtoAlbumInfo cachedData = null;
		
		try {
			// Built the same way as in saveAlbumInfo, so the same id and isMyAlbum read back the
			// file that save wrote.
			String filename = String.format(FILENAME_FORMAT_ALBUM_INFO, albumId);
			String dirName = isMyAlbum ? DIRNAME_ALBUM_INFO_MY : DIRNAME_ALBUM_INFO_FRIENDS;
			Serializable obj = DiskCacheController.restoreDataFromDiskCache(DIR_ID, dirName, filename);
			if (obj != null && obj instanceof AlbumCacheDtoAlbumInfo) {
				cachedData = (AlbumCacheDtoAlbumInfo)obj;
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return cachedData;
	}
	
	public static void clearAlbumInfo(boolean isMyAlbum, final String albumId) throws IllegalArgumentException {
		
		if (TextUtils.isEmpty(albumId)) {
			throw new IllegalArgumentException("albumId == empty");
		}
		
		try {
			// Uses the same name scheme as saveAlbumInfo, so it deletes exactly the file written
			// for this id and variant.
			String filename = String.format(FILENAME_FORMAT_ALBUM_INFO, albumId);
			String dirName = isMyAlbum ? DIRNAME_ALBUM_INFO_MY : DIRNAME_ALBUM_INFO_FRIENDS;
			DiskCacheController.deleteFileFromDiskCache(DIR_ID, dirName, filename);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
}
