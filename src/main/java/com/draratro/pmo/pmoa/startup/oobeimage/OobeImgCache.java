/*
 * Stores generated introduction images in the shared ImageCache under keys built from app
 * language, today's date text, image kind and size, and tracks a load status per key.
 * requestOobeImage returns a memory hit at once, or starts a background disk read that promotes
 * the result to memory and reports it to the listener through the handler. addOobeImage writes an
 * image to disk and then promotes it synchronously through the same load path. The first
 * getInstance call must run on a thread with a Looper, because the constructor binds its Handler
 * to that thread.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OobeImgCache {
    /**
     * Used both as the generated bitmap size and inside every cache key, so changing it leaves
     * images stored under the old size unreachable.
     */
    public static final int OOBE_IMAGE_WIDTH = 960;
    public static final int OOBE_IMAGE_HEIGHT = 636;
    private static final String TAG = "OobeImageCache";

    public interface OnFetchOobeImageListener {
        void onOobeImageFetched(OobeImgResponse response);
    }

    public enum OobeKind {
        OOBE_ORGANIZE,
        OOBE_REDISCOVER,
        OOBE_MULTI_CLIENT,
        OOBE_ALL_SYNC
    }

    public enum CacheStatus {
        STATUS_UNKNOWN,
        STATUS_CACHED,
        STATUS_NOT_CACHED,
        STATUS_LOADING
    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile OobeImgCache sInstance;

    private Context mAppContext;

    private Handler mUiThreadHandler;

    private ImageCache mImageCache;
    /**
     * Absent means the key was never requested or its last load threw.
     */
    private ConcurrentMap<String, CacheStatus> mStatusMap = new ConcurrentHashMap<String, CacheStatus>();

    private OobeImgCache(Context context) throws IllegalArgumentException, IllegalStateException, IOException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        mAppContext = context.getApplicationContext();
        if (mAppContext == null) {
            throw new IllegalStateException("mAppContext == null");
        }
        // Handler() binds to the current thread's Looper and throws if that thread has none.
        // Listener callbacks therefore run on whichever thread built the singleton.
        mUiThreadHandler = new Handler();
        if (mUiThreadHandler == null) {
            throw new IllegalStateException("mUiThreadHandler == null");
        }
        mImageCache = ImageCache.getInstance();
        if (mImageCache == null) {
            throw new IllegalStateException("mImageCache == null");
        }
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance whatever
     * context they pass.
     */
    public static OobeImgCache getInstance(Context context) throws IllegalArgumentException, IllegalStateException, IOException {
        PmoLog.v(TAG);
        if (sInstance == null) {
            synchronized (OobeImgCache.class) {
                if (sInstance == null) {
                    sInstance = new OobeImgCache(context);
                }
            }
        }
        return sInstance;
    }

    public OobeImgResponse requestOobeImage(Context context, OobeKind oobeKind, OnFetchOobeImageListener listener)
            throws NullPointerException, IllegalStateException {

        if (oobeKind == null) {
            throw new NullPointerException("oobeKind == null");
        }
        String cacheKey = getCacheKeyString(context, oobeKind);
        Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(cacheKey);
        CacheStatus status;
        // On a memory miss, an absent status or a stale CACHED one (the bitmap has since left
        // memory) starts a disk load. LOADING or NOT_CACHED is returned as it is without a new
        // load, and this call's listener is then never invoked.
        if (cachedBmp == null) {
            status = mStatusMap.get(cacheKey);
            if (status == null || status == CacheStatus.STATUS_CACHED) {
                status = CacheStatus.STATUS_LOADING;
                mStatusMap.put(cacheKey, status);
                asyncLoadOobeImage(cacheKey, listener);
            }
        } else {
            // Recording CACHED on a hit lets a later eviction be seen as stale by the miss branch.
            status = CacheStatus.STATUS_CACHED;
            mStatusMap.put(cacheKey, status);
        }
        return new OobeImgResponse(status, cachedBmp);
    }

    private void asyncLoadOobeImage(final String cacheKey, final OnFetchOobeImageListener listener) {
        ExecutorService executor = null;
        try {
            // A new pool per request. Calling shutdown right after submit still lets the submitted
            // task run, and the pool's thread ends afterward instead of staying idle.
            executor = Executors.newCachedThreadPool();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    loadOobeImage(cacheKey, listener);
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * Promotes a disk-cached image into memory and records CACHED or NOT_CACHED. If an exception
     * occurs, it is logged, the stored status is cleared so a later request retries, and the
     * listener receives NOT_CACHED.
     */
    private void loadOobeImage(final String cacheKey, final OnFetchOobeImageListener listener) {
        try {
            final Bitmap oobeImage = mImageCache.getBitmapFromDiskCache(cacheKey);
            CacheStatus status;
            if (oobeImage != null) {
                mImageCache.setBitmapToMemCache(cacheKey, oobeImage);
                status = CacheStatus.STATUS_CACHED;
            } else {
                status = CacheStatus.STATUS_NOT_CACHED;
            }
            mStatusMap.put(cacheKey, status);
            if (listener != null) {
                // The anonymous Runnable can only capture a final local, and status is assigned on
                // two branches, so a final copy is made.
                final CacheStatus status1 = status;
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOobeImageFetched(new OobeImgResponse(status1, oobeImage));
                    }
                });
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            mStatusMap.remove(cacheKey);
            if (listener != null) {
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOobeImageFetched(new OobeImgResponse(CacheStatus.STATUS_NOT_CACHED, null));
                    }
                });
            }
        }
    }

    public void addOobeImage(Context context, OobeKind oobeKind, Bitmap oobeImage) throws NullPointerException, IllegalStateException, IllegalArgumentException, IOException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (oobeKind == null) {
            throw new NullPointerException("oobeKind == null");
        }
        if (oobeImage == null) {
            throw new NullPointerException("oobeImage == null");
        }
        String cacheKey = getCacheKeyString(context, oobeKind);
        mImageCache.setBitmapToDiskCache(cacheKey, oobeImage);
        // Runs on the calling thread with no listener, so on return the image is in memory and
        // marked CACHED, unless reading it back fails or returns nothing.
        loadOobeImage(cacheKey, null);
    }

    private boolean isOobeImageLoaded(Context context, OobeKind oobeKind) throws NullPointerException, IllegalStateException, IllegalArgumentException {
        Bitmap image = getOobeImageFromMemCache(context, oobeKind);
        return image != null;
    }

    public Bitmap getOobeImageFromMemCache(Context context, OobeKind oobeKind) throws NullPointerException, IllegalStateException, IllegalArgumentException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (oobeKind == null) {
            throw new NullPointerException("oobeKind == null");
        }
        String cacheKey = getCacheKeyString(context, oobeKind);
        return mImageCache.getBitmapFromMemCache(cacheKey);
    }

    public Bitmap getOobeImageFromDiskCache(Context context, OobeKind oobeKind) throws NullPointerException, IllegalStateException, IllegalArgumentException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (oobeKind == null) {
            throw new NullPointerException("oobeKind == null");
        }
        String cacheKey = getCacheKeyString(context, oobeKind);
        return mImageCache.getBitmapFromDiskCache(cacheKey);
    }

    public void setOobeImageToMemCache(Context context, OobeKind oobeKind, Bitmap oobeImage) throws NullPointerException, IllegalStateException, IllegalArgumentException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (oobeKind == null) {
            throw new NullPointerException("oobeKind == null");
        }
        String cacheKey = getCacheKeyString(context, oobeKind);
        mImageCache.setBitmapToMemCache(cacheKey, oobeImage);
    }

    public boolean isIntroductionImageOnMemCache(Context context) {
        // True only when all three introduction kinds are in memory; the check stops at the first
        // one that is missing.
        return (isOobeImageLoaded(context, OobeKind.OOBE_ORGANIZE)
                && isOobeImageLoaded(context, OobeKind.OOBE_REDISCOVER)
                && isOobeImageLoaded(context, OobeKind.OOBE_MULTI_CLIENT));
    }

    public boolean isAllSyncImageOnMemCache(Context context) {
        return isOobeImageLoaded(context, OobeKind.OOBE_ALL_SYNC);
    }

    private static String getCacheKeyString(Context context, OobeKind oobeKind) {
        Locale appLocale = LocaleUtil.getAppLocale(context);
        String language = appLocale.getLanguage();
        String todaysDateText = LocaleUtil.getTodayText(context);
        // Because today's date text is part of the key, an image cached on an earlier day is not
        // found. A key looks like oobe::en::<today>::OOBE_REDISCOVER::960::636.
        return "oobe::" + language + "::" + todaysDateText + "::" + oobeKind + "::" + OOBE_IMAGE_WIDTH + "::" + OOBE_IMAGE_HEIGHT;
    }
}
