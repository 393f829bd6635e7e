/*
 * Serializable snapshot of the shortcut settings that SsShortcutSettings writes to and reads from
 * disk. The copy constructor gives an independent object with its own HashMap, although the
 * ListedPhoto values stay shared. readObject restores the fields by default and then sets the
 * version to CACHE_VERSION, so a stored version number is read but not kept.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

@SuppressLint( { "UseSparseArrays" })
public class SsShortcutSettingsCache implements Serializable {

	// A fixed serialVersionUID keeps existing files readable as long as field changes stay
	// serialization-compatible.
	private static final long serialVersionUID = -2910924888119088120L;

	// キャッシュバージョン
	private static final int CACHE_VERSION = 1;

	private int		mCacheVersion ;

	//----- SsShortcut設定 -----
	public String	mShortcutCollectionId;
	public long		mSelectionStartTimeMillis;
	public long		mShownStartTimeMillis;

	public HashMap<Long, ListedPhoto> mLastListedPhotos;

	public SsShortcutSettingsCache() {
		mCacheVersion	= CACHE_VERSION;

		mShortcutCollectionId		= null;
		mSelectionStartTimeMillis	= 0;
		mShownStartTimeMillis		= 0;

		mLastListedPhotos = null;
	}

	public SsShortcutSettingsCache(SsShortcutSettingsCache cache) {
		mCacheVersion	= cache.getCacheVersion();

		mShortcutCollectionId		= cache.mShortcutCollectionId;
		mSelectionStartTimeMillis	= cache.mSelectionStartTimeMillis;
		mShownStartTimeMillis		= cache.mShownStartTimeMillis;

		mLastListedPhotos = (cache.mLastListedPhotos == null ? null : new HashMap<Long, ListedPhoto>(cache.mLastListedPhotos));
	}

	private void readObject(ObjectInputStream pStream) throws NotActiveException, ClassNotFoundException, IOException {
		pStream.defaultReadObject();
		@SuppressWarnings("unused")
		int ver = mCacheVersion;
		mCacheVersion = CACHE_VERSION;
	}

	public int getCacheVersion() {
		return mCacheVersion;
	}

}
