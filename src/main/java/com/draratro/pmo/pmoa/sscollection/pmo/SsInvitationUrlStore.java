/*
 * Keeps a per-collection table of invitation URLs, encrypted with CipherUtil, in a process-wide
 * singleton backed by a serialized HashMap in the disk cache. The table is loaded when the
 * singleton is created. setSsInvitationUrl and removeSsInvitationUrl change it in memory and then
 * rewrite the whole file, while getSsInvitationUrl looks up and decrypts one entry. The static
 * helpers reach the singleton through getVerifiedInvitationUrlStore, so callers need no instance
 * of their own.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.util.CipherUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.HashMap;

class SsInvitationUrlStore {

    private static final String CACHE_FILE_INVITATION_URLS = "InvitaionUrls.ser";

    private static final String TAG = "SsInvitationUrlStore";

    /**
     * Maps collection id to a URL string; values put here by setSsInvitationUrl are the encrypted
     * form, not the plain URL.
     */
    private HashMap<String, String> mInvitationUrlTable;

    /**
     * volatile so the double-checked locking in getSsInvitationUrlStore publishes a fully
     * constructed instance to other threads.
     */
    private static volatile SsInvitationUrlStore sInstance = null;

    public static final SsInvitationUrlStore getVerifiedInvitationUrlStore() throws IllegalStateException {
        SsInvitationUrlStore ssInvitationUrlStore = getSsInvitationUrlStore();
        if (ssInvitationUrlStore == null) {
            throw new IllegalStateException("invitationUrlStore == null");
        }
        return ssInvitationUrlStore;
    }

    public static void removeCachedSsInvitationUrl(final String ssCollectionId) throws IllegalStateException {

        PmoLog.v(TAG);

        // The id is checked before the singleton is touched, so an invalid id fails without
        // creating the store or loading the file.
        PmoSsVerifier.verifyCollectionId(ssCollectionId);

        SsInvitationUrlStore ssInvitationUrlStore = getVerifiedInvitationUrlStore();

        ssInvitationUrlStore.removeSsInvitationUrl(ssCollectionId);
    }

    private SsInvitationUrlStore() {
        mInvitationUrlTable = restoreInvitationUrls();
    }

    public static SsInvitationUrlStore getSsInvitationUrlStore() {
        PmoLog.v(TAG);
        if (sInstance == null) {
            synchronized (SsInvitationUrlStore.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance and loading the file twice.
                if (sInstance == null) {
                    sInstance = new SsInvitationUrlStore();
                }
            }
        }
        return sInstance;
    }

    public void setSsInvitationUrl(final Context context, final String ssCollectionId, final String ssInvitationUrl) throws IllegalArgumentException {

        PmoLog.v(TAG);

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }
        if (TextUtils.isEmpty(ssInvitationUrl)) {
            throw new IllegalArgumentException("ssInvitationUrl == empty");
        }

        // Encryption needs the Context; an empty result aborts with IllegalStateException before
        // the table or the file changes.
        String encryptSsInvitationUrl = CipherUtil.encrypt(context, ssInvitationUrl);
        if (TextUtils.isEmpty(encryptSsInvitationUrl)) {
            throw new IllegalStateException("encryptedUrl == empty");
        }

        mInvitationUrlTable.put(ssCollectionId, encryptSsInvitationUrl);
        // Each change writes the full table, so after every successful set or remove the disk copy
        // matches memory.
        saveInvitationUrls(mInvitationUrlTable);
    }

    public void removeSsInvitationUrl(final String ssCollectionId) throws IllegalArgumentException {

        PmoLog.v(TAG);

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }

        mInvitationUrlTable.remove(ssCollectionId);
        saveInvitationUrls(mInvitationUrlTable);
    }

    public String getSsInvitationUrl(final Context ctx, final String ssCollectionId) throws IllegalArgumentException {

        PmoLog.v(TAG);

        String ssInvitationUrl = null;

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }
        if (mInvitationUrlTable == null) {
            mInvitationUrlTable = restoreInvitationUrls();
        }
        if (mInvitationUrlTable == null) {
            throw new IllegalStateException("mInvitationUrlTable == null");
        }

        // A collection with no entry, or with an empty stored value, yields null without calling
        // decrypt.
        String encryptedInvitationUrl = mInvitationUrlTable.get(ssCollectionId);
        if (!TextUtils.isEmpty(encryptedInvitationUrl)) {
            ssInvitationUrl = CipherUtil.decrypt(ctx, encryptedInvitationUrl);
        }

        return ssInvitationUrl;

    }

    private static void saveInvitationUrls(final HashMap<String, String> invUrls) {
        // The live table itself, not a snapshot, is handed to the disk cache.
        DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.INVITATION, CACHE_FILE_INVITATION_URLS, invUrls);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> restoreInvitationUrls() {

        PmoLog.v(TAG);

        HashMap<String, String> invitationUrls = null;
        try {
            Serializable d = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.INVITATION, CACHE_FILE_INVITATION_URLS);
            // Only the HashMap type is checked; the unchecked cast assumes the entries are String
            // pairs.
            if (d != null && (d instanceof HashMap<?, ?>)) {
                invitationUrls = (HashMap<String, String>) d;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // A missing, unreadable or wrongly typed cache file gives an empty table, so the store
        // starts empty instead of failing to construct.
        if (invitationUrls == null) {
            invitationUrls = new HashMap<String, String>();
        }

        return invitationUrls;
    }

}
