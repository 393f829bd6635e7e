/*
 * Holds one process-wide list of shared collections and exposes its operations. getInstance lazily
 * creates the instance with double-checked locking, and each public method forwards directly to
 * the SsList it owns. releaseInstance releases that list, drops the instance and releases the
 * SsCacheController singleton, so the next getInstance starts with a new SsList.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.content.Context;

import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.cache.SsCacheController;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;

import java.util.ArrayList;

/**
 * 選択共有
 */
public class SelectiveShare {

    private static final String TAG = "SelectiveShare";

    /**
     * volatile makes a fully constructed instance visible to other threads in the double-checked
     * locking below.
     */
    private static volatile SelectiveShare sInstance = null;

    public static SelectiveShare getInstance() {
        PmoLog.v(TAG);
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads from each creating one.
        if (sInstance == null) {
            synchronized(SelectiveShare.class) {
                if (sInstance == null) {
                    sInstance = new SelectiveShare();
                }
            }
        }
        return sInstance;
    }

    /**
     * SsCacheController is released outside the lock and even when no instance exists, so calling
     * this twice still releases the cache controller both times.
     */
    public static void releaseInstance() {
        PmoLog.v(TAG);
        synchronized(SelectiveShare.class) {
            if (sInstance != null) {
                sInstance.release();
                sInstance = null;
            }
        }
        SsCacheController.releaseInstance();
    }

    //----------
    // メンバ
    //----------
    /** 選択共有リスト */
    private SsList mSsList;

    //----------------
    // コンストラクタ
    //----------------
    private SelectiveShare() {
        PmoLog.v(TAG);

        // 選択共有リスト
        mSsList = new SsList();
    }

    private void release() {
        // Called only from releaseInstance, after which this object is no longer reachable through
        // getInstance.
        mSsList.release();
    }

    public ArrayList<SsCollection> getSsCollectionList(final PmoSsConnect pmo, final SsList.SsCollectionListListener listener) throws IllegalArgumentException {
        return mSsList.getSsCollectionList(pmo, listener);
    }

    public void refreshSsCollectionList(final PmoSsConnect pmo, final SsList.SsCollectionListListener listener) throws IllegalArgumentException {
        mSsList.refreshSsCollectionList(pmo, listener);
    }

    public void clearNewSsCollectionList() {
        mSsList.clearNewCollectionList();
    }

    public void setCoverItem(String collectionId, LibraryItem item) throws IllegalArgumentException {
        mSsList.setCoverItem(collectionId, item);
    }

    public SsCollection getSsCollection(String collectionId) throws IllegalArgumentException {
        return mSsList.getSsCollection(collectionId);
    }

    public void createSsCollection(String title, String description, final PmoSsConnect pmo, final SsList.CreateSsCollectionListener listener) throws IllegalArgumentException {
        mSsList.createSsCollection(title, description, pmo, listener);
    }

    public void deleteSsCollection(String collectionId, final PmoSsConnect pmo, final SsList.DeleteSsCollectionListener listener) throws IllegalArgumentException {
        mSsList.deleteSsCollection(collectionId, pmo, listener);
    }

    public void leaveSsCollection(String collectionId, final PmoSsConnect pmo, final SsList.LeaveSsCollectionListener listener) throws IllegalArgumentException {
        mSsList.leaveSsCollection(collectionId, pmo, listener);
    }

    /**
     * Takes no PmoSsConnect, so it changes only the local list.
     */
    public void removeNotFoundSsCollection(String collectionId) {
        mSsList.removeSsCollection(collectionId);
    }

    /**
     * An overload of the id-only lookup that also takes a context, a connection and a listener.
     */
    public SsCollection getSsCollection(final Context context, final String collectionId, final PmoSsConnect pmo, final SsList.SsCollectionInfoListener listener) throws IllegalArgumentException {
        return mSsList.getSsCollection(context, collectionId, pmo, listener);
    }
}
