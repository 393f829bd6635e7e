/*
 * Serves content thumbnails, user avatars, original files and sound files to UI code through a
 * shared memory and disk cache (ImageCache) and background downloads, and builds placeholder
 * bitmaps for images that are not available yet. Callers read synchronously first: getCached* and
 * request*IfNotCached return a cached bitmap or a placeholder. The post* methods queue a task on
 * mFetchExecutor only when mCacheStatusMap does not already hold LOADING for that key. Each task
 * checks the disk cache, downloads through mRequestManager when needed, stores the result, records
 * a final FetchStatus and posts the listener callback to mUiThreadHandler. start() must run before
 * any post* call, because stop() shuts down and nulls both executors.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener.OnFetchAvatarImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener.OnFetchOriginalFileListener;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener.OnFetchRectThumbnailListener;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener.OnFetchSoundFileListener;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileResult;
import com.draratro.pmo.pmoa.util.BitmapCropper;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.ThumbnailUtil;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.tablet.PersonalSpace.R;

public class PmoWebImageCache extends PmoWebConnect {
    private static final String TAG = "PmoWebImageCache";
    /**
     * Fixed pool for download and decode tasks: at most ten run at once, and further submitted
     * tasks wait in the pool's unbounded queue until a thread is free.
     */
    private static final int EXECUTOR_FETCH_THREADS = 10;
    /**
     * Used only to relay cache-hit callbacks onto mUiThreadHandler, so that a listener is never
     * invoked inside the post* call that found the hit.
     */
    private static final int EXECUTOR_RETURN_THREADS = 2;

    /**
     * Flags are ORed into requestOption and tested with a bitwise AND. For example,
     * FLAG_DECODE_TO_TARGET_SIZE | FLAG_NOT_DRAW_ICON gives 2 | 8 = 10. For rectangular thumbnails
     * this flag only enters the memory-cache key. For avatars it makes targetPixelSize the decode
     * size instead of the size chosen by FetchImageSize.
     */
    public static final int FLAG_DECODE_TO_TARGET_SIZE = 1 << 1;
    /**
     * When set, getCached* returns a result with a null image on a memory miss instead of a
     * loading, pending or broken placeholder; the status is still reported.
     */
    public static final int FLAG_NOT_USE_TEMP_IMAGE = 1 << 2;
    /**
     * Suppresses both the play icon and the note icon, and is part of the memory key, so an
     * icon-free variant is cached apart from the decorated one.
     */
    public static final int FLAG_NOT_DRAW_ICON = 1 << 3;
    /**
     * Selects BitmapCropper.createRectCroppedBitmap instead of ThumbnailUtil.createRectThumbnail
     * when a task shapes the thumbnail to the decode size.
     */
    public static final int FLAG_CIRCUMSCRIBED_IMAGE = 1 << 4;

    protected ExecutorService mFetchExecutor;
    protected ExecutorService mReturnExecutor;
    protected Handler mUiThreadHandler;
    /**
     * Fetch state per key: memory keys for thumbnails and avatars, disk keys for original and
     * sound files. Always read and written under mCacheStatusMapLock. This class only overwrites
     * entries and never removes them, so the map grows with every distinct key requested.
     */
    protected HashMap<String, FetchStatus> mCacheStatusMap = new HashMap<String, FetchStatus>();
    protected final Object mCacheStatusMapLock = new Object();
    protected final Object mFetchSourceFileLock = new Object();
    /**
     * Original-file fetchers that are currently downloading, keyed by disk key, so
     * cancelOriginalFileRequest can reach them. An entry exists only from just before
     * fetchSourceFile until the task's finally block.
     */
    protected HashMap<String, PmoSourceFileFetcher> mFetchSourceFileMap = new HashMap<String, PmoSourceFileFetcher>();
    protected final Object mFetchSoundFileLock = new Object();
    /**
     * Same role as mFetchSourceFileMap for sound downloads, guarded by mFetchSoundFileLock and
     * read by cancelSoundFileRequest.
     */
    protected HashMap<String, PmoSoundFileFetcher> mFetchSoundFileMap = new HashMap<String, PmoSoundFileFetcher>();

    protected ImageCache mImageCache;

    /**
     * new Handler() binds to the Looper of the calling thread, so the instance must be built on
     * the UI thread for callbacks to land there. On a thread without a Looper the Handler
     * constructor throws. That exception is only logged here, and it leaves mUiThreadHandler and
     * mImageCache null.
     */
    public PmoWebImageCache(PmoBaseActivity activity) {
        super(activity);

        try {
            mUiThreadHandler = new Handler();
            mImageCache = ImageCache.getInstance();
            verifyImageCachePointer(mImageCache);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The verifiers throw instead of returning a flag. Callers run them inside try blocks whose
     * catch logs the exception, so a bad key, bitmap or cache turns the whole call into a logged
     * no-op that returns null, false or UNKNOWN.
     */
    protected static void verifyKeyStringParam(String keyString)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(keyString)) {
            PmoLog.e(TAG, "keyString == empty");
            throw new IllegalArgumentException();
        }
    }

    protected static void verifyBitmapParam(Bitmap bitmap)
            throws IllegalArgumentException {
        if (bitmap == null) {
            PmoLog.e(TAG, "invalid bitmap");
            throw new IllegalArgumentException();
        }
    }

    protected static void verifyImageCachePointer(ImageCache imageCache)
            throws IllegalStateException {
        if (imageCache == null) {
            PmoLog.e(TAG, "imageCache == null");
            throw new IllegalStateException();
        }
    }

    /**
     * Throws InterruptedException rather than IllegalStateException. The post* methods catch it in
     * a dedicated branch that logs at debug level and resets the key to NOT_CACHED, which is how a
     * call made after stop() is told apart from a real error.
     */
    protected void verifyExecutorPointer()
            throws InterruptedException {
        if ((mFetchExecutor == null)
                || (mReturnExecutor == null)) {
            PmoLog.d(TAG, "executor == null");
            throw new InterruptedException();
        }
    }

    /**
     * Static call on ImageCache, so it empties the memory cache as a whole. mCacheStatusMap is
     * left alone. Any SUCCEEDED entries are turned back into NOT_CACHED by getCurrentCacheStatus
     * on the next miss.
     */
    public void evictAllFromMemCache() {
        PmoLog.e(TAG);
        ImageCache.evictAllFromMemCache();
    }

    /**
     * Like evictAllFromMemCache it leaves statuses untouched. Keys whose bitmaps were dropped read
     * as NOT_CACHED on their next miss and are fetched again.
     */
    public void evictHalfFromMemCache() {
        PmoLog.e(TAG);
        ImageCache.evictHalfFromMemCache();
    }

    /**
     * バックグラウンドスレッドのサービスを開始します.<br>
     */
    @Override
    public void start() {
        PmoLog.v(TAG);
        try {
            super.start();

            // If the image cache is missing, the throw skips executor creation below. Every later
            // post* call then fails verifyExecutorPointer and only resets its key to NOT_CACHED.
            verifyImageCachePointer(mImageCache);

            // LOADING だった要素が残っているとその画像のリクエストが開始されないので
            // SUCCEEDED 以外を強制的にNOT_CACHED に変更します.
            synchronized (mCacheStatusMapLock) {
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so calling put while iterating keySet does not raise
                // ConcurrentModificationException.
                for (Iterator<String> it = mCacheStatusMap.keySet().iterator(); it.hasNext();) {
                    String memKeyString = it.next();
                    FetchStatus status = mCacheStatusMap.get(memKeyString);
                    // FAILED and PENDING are reset as well. Because request*IfNotCached posts only
                    // on NOT_CACHED, a restart is the point where failed or pending thumbnails and
                    // avatars get another fetch.
                    if ((status != null) && (status != FetchStatus.SUCCEEDED)) {
                        mCacheStatusMap.put(memKeyString, FetchStatus.NOT_CACHED);
                        PmoLog.d(TAG, "NOT_CACHED : " + memKeyString);
                    }
                }
            }

            // Pools are created only when null. A second start() without stop() keeps the running
            // pools and their queued tasks.
            if (mFetchExecutor == null) {
                PmoLog.d(TAG, "Executors.newFixedThreadPool(" + EXECUTOR_FETCH_THREADS + ")");
                mFetchExecutor = Executors.newFixedThreadPool(EXECUTOR_FETCH_THREADS);
            }
            if (mReturnExecutor == null) {
                PmoLog.d(TAG, "Executors.newFixedThreadPool(" + EXECUTOR_RETURN_THREADS + ")");
                mReturnExecutor = Executors.newFixedThreadPool(EXECUTOR_RETURN_THREADS);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void stop() {
        PmoLog.v(TAG);
        try {
            // Posts onEndRequest to the UI thread before the tasks are stopped. A task stopped
            // mid-run still posts its own finish as it ends.
            notifyConnectionFinished();

            // shutdownNow interrupts running tasks and discards queued ones. Interrupted tasks
            // take their Thread.interrupted() branch and set NOT_CACHED. Discarded tasks never
            // run, so their keys stay LOADING until start() rewrites them.
            super.stop();

            if ((mFetchExecutor != null)
                    && (!mFetchExecutor.isShutdown())) {
                PmoLog.d(TAG, "mFetchExecutor.shutdownNow()");
                mFetchExecutor.shutdownNow();
                // Nulling the field makes verifyExecutorPointer throw, so any post* call between
                // stop() and start() resets its key instead of submitting to a terminated pool.
                mFetchExecutor = null;
            }
            if ((mReturnExecutor != null)
                    && (!mReturnExecutor.isShutdown())) {
                PmoLog.d(TAG, "mReturnExecutor.shutdownNow()");
                mReturnExecutor.shutdownNow();
                // Pending cache-hit relays are dropped here, so their listeners are never called.
                mReturnExecutor = null;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void shutdown() {
        PmoLog.v(TAG);
        try {
            // Unlike stop(), does not shut down the executors itself; it only posts the end
            // notification before delegating to the superclass.
            notifyConnectionFinished();
            super.shutdown();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Each fetch task calls this first and notifyConnectionFinished exactly once on whichever path
     * it leaves by. onBeginRequest and onEndRequest therefore reach the UI thread in pairs, plus
     * one extra end from stop() or shutdown(). Exceptions from the callback are logged inside the
     * Runnable, so they do not escape into the Looper.
     */
    protected void notifyConnectionStarted() {
        try {
            if (mUiThreadHandler == null) {
                PmoLog.e(TAG, "mUiThreadHandler == null");
                throw new IllegalStateException();
            }

            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onBeginRequest();
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Posted from every exit of a fetch task, including the interrupted and cancelled early
     * returns, so observers of onEndRequest are not left waiting.
     */
    protected void notifyConnectionFinished() {
        try {
            if (mUiThreadHandler == null) {
                PmoLog.e(TAG, "mUiThreadHandler == null");
                throw new IllegalStateException();
            }

            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onEndRequest();
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Absent keys read as NOT_CACHED. An empty key makes the verifier throw, so the method returns
     * UNKNOWN, which callers treat like any status other than NOT_CACHED and therefore post no
     * request.
     */
    protected FetchStatus getCurrentCacheStatus(String memKeyString) {
        FetchStatus status = FetchStatus.UNKNOWN;
        try {
            verifyKeyStringParam(memKeyString);

            synchronized (mCacheStatusMapLock) {
                if (mCacheStatusMap.containsKey(memKeyString)) {
                    status = mCacheStatusMap.get(memKeyString);
                } else {
                    status = FetchStatus.NOT_CACHED;
                }
                // In the shown callers this runs only after a memory-cache miss, so SUCCEEDED
                // means the bitmap is no longer held. Reporting and storing NOT_CACHED lets
                // request*IfNotCached post a new fetch instead of waiting forever.
                if (status == FetchStatus.SUCCEEDED) {
                    PmoLog.d(TAG, "FetchStatus.SUCCEEDED => FetchStatus.NOT_CACHED :" + memKeyString);
                    mCacheStatusMap.put(memKeyString, FetchStatus.NOT_CACHED);
                    status = FetchStatus.NOT_CACHED;
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return status;
    }

    /**
     * Check and set happen under one lock, so when two threads post the same key only the first
     * gets false and submits a task. Any status other than LOADING, including FAILED and
     * SUCCEEDED, is overwritten with LOADING. On an empty key nothing is stored and false is
     * returned.
     */
    protected boolean setCacheStatusLoading(String memKeyString) {
        boolean alreadySet = false;
        try {
            verifyKeyStringParam(memKeyString);

            synchronized (mCacheStatusMapLock) {
                FetchStatus status = mCacheStatusMap.get(memKeyString);
                if ((status != null)
                        && (status == FetchStatus.LOADING)) {
                    // already started
                    alreadySet = true;
                } else {
                    // first
                    mCacheStatusMap.put(memKeyString, FetchStatus.LOADING);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return alreadySet;
    }

    /**
     * Overwrites unconditionally, so the last writer wins. Tasks call this once when they finish;
     * the error and interrupt paths call it with NOT_CACHED so the key can be requested again.
     */
    protected void setCacheStatusFinished(String memKeyString, FetchStatus result) {
        try {
            verifyKeyStringParam(memKeyString);

            synchronized (mCacheStatusMapLock) {
                mCacheStatusMap.put(memKeyString, result);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public Bitmap getBitmapFromMemCache(String keyString) {
        return mImageCache.getBitmapFromMemCache(keyString);
    }

    /**
     * A false return is treated throughout this class as meaning another thread stored the same
     * key first; callers then re-read the key to use the cached instance.
     */
    public boolean setBitmapToMemCache(String keyString, Bitmap image) {
        return mImageCache.setBitmapToMemCache(keyString, image);
    }

    private int getDefaultBackgroundColor() {
        // Resolved from resources on every call; every placeholder overload without a color
        // argument goes through here.
        int defaultBackgroundColor = mAppContext.getResources().getColor(R.color.common_icon_background);
        return defaultBackgroundColor;
    }

    /**
     * Placeholder overloads without a color use getDefaultBackgroundColor, and every overload ends
     * in a private builder that caches by size and color. Only the first call for a given
     * combination decodes and draws.
     */
    public Bitmap getRectBrokenImage(int width, int height) {
        int backgroundColor = getDefaultBackgroundColor();
        return getRectBrokenImage(width, height, backgroundColor);
    }

    public Bitmap getRectBrokenImage(int width, int height, int backgroundColor) {
        return getRectImageWithIcon(R.drawable.img_thm_broken, width, height, backgroundColor);
    }

    public Bitmap getSquareBrokenImage(int size) {
        int backgroundColor = getDefaultBackgroundColor();
        return getSquareBrokenImage(size, backgroundColor);
    }

    public Bitmap getSquareBrokenImage(int size, int backgroundColor) {
        // Passes size as the icon size, so the broken icon is drawn at the full side length.
        // getRectBrokenImage instead lets FetchImageSize.getIconSizeInRectImage choose the icon
        // size.
        return getRectImageWithIcon(R.drawable.img_thm_broken, size, size, size, backgroundColor);
    }

    public Bitmap getCircleBrokenImage(int size) {
        int backgroundColor = getDefaultBackgroundColor();
        return getCircleBrokenImage(size, backgroundColor);
    }

    public Bitmap getCircleBrokenImage(int size, int backgroundColor) {
        // Also uses the full size as the icon size; the composed square is then cropped to a
        // circle by getCircleResourceImage_Internal.
        return getCircleResourceImage(R.drawable.img_thm_broken, size, size, size, backgroundColor);
    }

    public Bitmap getRectPendingImage(int width, int height) {
        int backgroundColor = getDefaultBackgroundColor();
        return getRectPendingImage(width, height, backgroundColor);
    }

    public Bitmap getRectPendingImage(int width, int height, int backgroundColor) {
        return getRectImageWithIcon(R.drawable.img_thm_pending, width, height, backgroundColor);
    }

    public Bitmap getSquarePendingImage(int size) {
        int backgroundColor = getDefaultBackgroundColor();
        return getSquarePendingImage(size, backgroundColor);
    }

    public Bitmap getSquarePendingImage(int size, int backgroundColor) {
        // Unlike getSquareBrokenImage, this uses the four-argument overload, so the pending icon
        // size comes from FetchImageSize.getIconSizeInRectImage(size, size).
        return getRectImageWithIcon(R.drawable.img_thm_pending, size, size, backgroundColor);
    }

    public Bitmap getRectLoadingImage(int width, int height) {
        int backgroundColor = getDefaultBackgroundColor();
        return getRectLoadingImage(width, height, backgroundColor);
    }

    public Bitmap getSquareLoadingImage(int size) {
        int backgroundColor = getDefaultBackgroundColor();
        // Delegates with equal sides, so it shares the cache key and bitmap with
        // getRectLoadingImage(size, size) for the same color.
        return getRectLoadingImage(size, size, backgroundColor);
    }

    public Bitmap getRectLoadingImage(int width, int height, int backgroundColor) {
        // The loading placeholder is a plain filled rectangle with no icon.
        return getEmptyRectImage(width, height, backgroundColor);
    }

    private Bitmap getEmptyRectImage(int width, int height, int backgroundColor) {
        Bitmap emptyRectImage = null;
        try {
            // The key is derived from width, height and color, so 100×80 and 80×100 are cached as
            // separate bitmaps.
            String memKeyString = CacheKeyString.getEmptyRectKeyString(width, height, backgroundColor);
            verifyKeyStringParam(memKeyString);

            emptyRectImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (emptyRectImage == null) {
                emptyRectImage = ThumbnailUtil.createRectImage(width, height, backgroundColor);
                // Throwing here sends control to the catch, so a failed draw returns null instead
                // of caching nothing under a valid key.
                if (emptyRectImage == null) {
                    throw new IllegalStateException("loadingImage is invalid");
                }
                verifyBitmapParam(emptyRectImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, emptyRectImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    if (emptyRectImage != null) {
                        emptyRectImage = null;
                    }
                    emptyRectImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return emptyRectImage;
    }

    public Bitmap getCircleLoadingImage(int size) {
        int backgroundColor = getDefaultBackgroundColor();
        return getCircleLoadingImage(size, backgroundColor);
    }

    public Bitmap getCircleLoadingImage(int size, int backgroundColor) {
        return getEmptyCircleImage(size, backgroundColor);
    }

    /**
     * Draws a filled square, crops it to a circle and caches only the circle. The intermediate
     * square is not stored under any key.
     */
    private Bitmap getEmptyCircleImage(int size, int backgroundColor) {
        Bitmap circleImage = null;
        try {
            String memKeyString = CacheKeyString.getEmptyCircleKeyString(size, backgroundColor);
            verifyKeyStringParam(memKeyString);

            circleImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (circleImage == null) {
                Bitmap emptyRectImage = ThumbnailUtil.createRectImage(size, size, backgroundColor);
                if (emptyRectImage == null) {
                    throw new IllegalStateException("loadingImage is invalid");
                }
                verifyBitmapParam(emptyRectImage);
                circleImage = BitmapUtil.cropBitmapToCircle(emptyRectImage);
                verifyBitmapParam(circleImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, circleImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    circleImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return circleImage;
    }

    public Bitmap getRectUnknownImage(int width, int height) {
        int backgroundColor = getDefaultBackgroundColor();
        return getRectUnknownImage(width, height, backgroundColor);
    }

    public Bitmap getRectUnknownImage(int width, int height, int backgroundColor) {
        return getRectImageWithIcon(R.drawable.img_thm_unknown, width, height, backgroundColor);
    }

    public Bitmap getRectImageWithIcon(int iconResId, int imageWidth, int imageHeight, int backgroundColor) {
        // The icon size is derived from the image dimensions by FetchImageSize, so callers of this
        // overload only choose the image size.
        int iconSize = FetchImageSize.getIconSizeInRectImage(imageWidth, imageHeight);
        return getRectImageWithIcon_Internal(iconResId, iconSize, imageWidth, imageHeight, backgroundColor);
    }

    public Bitmap getRectImageWithIcon(int iconResId, int iconSize, int imageWidth, int imageHeight, int backgroundColor) {
        return getRectImageWithIcon_Internal(iconResId, iconSize, imageWidth, imageHeight, backgroundColor);
    }

    private Bitmap getRectImageWithIcon_Internal(int iconResId, int iconSize, int imageWidth, int imageHeight, int backgroundColor) {
        Bitmap resourceImage = null;
        try {
            // The icon size and color are appended because CacheKeyString's key covers only the
            // resource and image size. For example, icon 48 on color c gives "<key>_48_c", so two
            // sizes of icon on the same background do not collide.
            String memKeyString = CacheKeyString.getRectImageWithIconKeyString(iconResId, imageWidth, imageHeight, false)
                    + "_" + iconSize + "_" + backgroundColor;
            verifyKeyStringParam(memKeyString);

            resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (resourceImage == null) {
                // The icon is decoded straight at iconSize×iconSize and then handed, with the full
                // image size and color, to ThumbnailUtil.createRectImageWithIcon. If the decode
                // yields null, the verifier throws and the method returns null.
                Bitmap iconImage = BitmapUtil.decodeResource(mAppContext.getResources(), iconResId, iconSize, iconSize);
                verifyBitmapParam(iconImage);
                resourceImage = ThumbnailUtil.createRectImageWithIcon(iconImage, iconSize, imageWidth, imageHeight, backgroundColor);
                verifyBitmapParam(resourceImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, resourceImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return resourceImage;
    }

    public Bitmap getSquareResourceImage(Context context, int resourceId, int imageSize) {
        // A color of 0 is passed for callers that give none.
        int backgroundColor = 0;
        return getSquareResourceImage_Internal(context, resourceId, imageSize, backgroundColor);
    }

    public Bitmap getSquareResourceImage(Context context, int resourceId, int imageSize, int backgroundColor) {
        return getSquareResourceImage_Internal(context, resourceId, imageSize, backgroundColor);
    }

    private Bitmap getSquareResourceImage_Internal(Context context, int resourceId, int imageSize, int backgroundColor) {
        Bitmap resourceImage = null;
        try {
            // The "::square" suffix keeps the square variant apart from getRectResourceImage's key
            // for the same resource and a size×size rectangle.
            String memKeyString = CacheKeyString.getResourceKeyString(resourceId, imageSize, imageSize, false)
                    + "::square";
            verifyKeyStringParam(memKeyString);

            resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (resourceImage == null) {
                // Builds the bitmap through ThumbnailUtil.createSquareThumbnailFromResource from
                // the given Context rather than mAppContext.
                resourceImage = ThumbnailUtil.createSquareThumbnailFromResource(context, resourceId, imageSize, false, false);
                verifyBitmapParam(resourceImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, resourceImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return resourceImage;
    }

    public Bitmap getRectResourceImage(Context context, int resourceId, int imageWidth, int imageHeight) {
        int backgroundColor = 0;
        return getRectResourceImage_Internal(context, resourceId, imageWidth, imageHeight, backgroundColor);
    }

    public Bitmap getRectResourceImage(Context context, int resourceId, int imageWidth, int imageHeight, int backgroundColor) {
        return getRectResourceImage_Internal(context, resourceId, imageWidth, imageHeight, backgroundColor);
    }

    private Bitmap getRectResourceImage_Internal(Context context, int resourceId, int imageWidth, int imageHeight, int backgroundColor) {
        Bitmap resourceImage = null;
        try {
            boolean isSquare = false;
            // isSquare is false here and true in getCircleResourceImage_Internal, which keeps
            // rectangle and circle variants of one resource apart.
            String memKeyString = CacheKeyString.getResourceKeyString(resourceId, imageWidth, imageHeight, isSquare);
            verifyKeyStringParam(memKeyString);

            resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (resourceImage == null) {
                resourceImage = ThumbnailUtil.createRectBitmapFromResource(context, resourceId, imageWidth, imageHeight, false);
                verifyBitmapParam(resourceImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, resourceImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    resourceImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return resourceImage;
    }

    public Bitmap getCircleResourceImage(int resourceId, int imageWidth, int imageHeight, int backgroundColor) {
        int iconSize = FetchImageSize.getIconSizeInRectImage(imageWidth, imageHeight);
        return getCircleResourceImage_Internal(resourceId, iconSize, imageWidth, imageHeight, backgroundColor);
    }

    public Bitmap getCircleResourceImage(int resourceId, int iconSize, int imageWidth, int imageHeight, int backgroundColor) {
        return getCircleResourceImage_Internal(resourceId, iconSize, imageWidth, imageHeight, backgroundColor);
    }

    /**
     * Composes the icon on a rectangle exactly like getRectImageWithIcon_Internal, then crops the
     * result to a circle. The key uses isSquare true plus the icon size and color, so it never
     * matches the rectangular variant.
     */
    private Bitmap getCircleResourceImage_Internal(int resourceId, int iconSize, int imageWidth, int imageHeight, int backgroundColor) {
        Bitmap circleImage = null;
        try {
            boolean isSquare = true;
            String memKeyString = CacheKeyString.getResourceKeyString(resourceId, imageWidth, imageHeight, isSquare)
                    + "_" + iconSize + "_" + backgroundColor;
            verifyKeyStringParam(memKeyString);

            circleImage = mImageCache.getBitmapFromMemCache(memKeyString);
            if (circleImage == null) {
                Bitmap iconImage = BitmapUtil.decodeResource(mAppContext.getResources(), resourceId, iconSize, iconSize);
                verifyBitmapParam(iconImage);
                Bitmap resourceImage = ThumbnailUtil.createRectImageWithIcon(iconImage, iconSize, imageWidth, imageHeight, backgroundColor);
                verifyBitmapParam(resourceImage);
                circleImage = BitmapUtil.cropBitmapToCircle(resourceImage);
                verifyBitmapParam(circleImage);

                if (!mImageCache.setBitmapToMemCache(memKeyString, circleImage)) {
                    // 別スレッドでキャッシュデータが生成されている
                    circleImage = mImageCache.getBitmapFromMemCache(memKeyString);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return circleImage;
    }

    /**
     * サムネイルを取得する（キャッシュされていなければ取得リクエスト）
     * @param request サムネイルリクエストクラスオブジェクト
     * @param listener サムネイルリクエスト結果を受け取るリスナーオブジェクト
     * @return Bitmap サムネイル画像データ
     * @throws IllegalArgumentException リクエストが不正な場合
     * */
    public Bitmap requestRectThumbnailImageIfNotCached(RectThumbnailRequest request, OnFetchRectThumbnailListener listener)
            throws IllegalArgumentException {
        // Option 0 means placeholders on a miss, icons drawn where the content type calls for
        // them, and ThumbnailUtil scaling rather than circumscribed cropping.
        int requestOption = 0;
        return requestRectThumbnailImageIfNotCached(request, listener, requestOption);
    }

    /**
     * サムネイルを取得する（キャッシュされていなければ取得リクエスト）
     * @param request サムネイルリクエストクラスオブジェクト
     * @param listener サムネイルリクエスト結果を受け取るリスナーオブジェクト
     * @return Bitmap サムネイル画像データ
     * @throws IllegalArgumentException リクエストが不正な場合
     **/
    public Bitmap requestRectThumbnailImageIfNotCached(RectThumbnailRequest request, final OnFetchRectThumbnailListener listener, int requestOption)
            throws IllegalArgumentException {
        Bitmap avatar = null;
        // Called outside the try, so an invalid request reaches the caller as
        // IllegalArgumentException. Every other failure is logged and yields null.
        verifyRectThumbnailRequest(request);

        try {
            RectThumbnailResult result = getCachedRectThumbnail(request, requestOption);
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // Only NOT_CACHED triggers a fetch. LOADING already has a task queued, and FAILED or
            // PENDING are kept until start() resets them, so the placeholder returned for those
            // stays in place.
            if (result.result == FetchStatus.NOT_CACHED) {
                postRectThumbnailRequest(request, listener, requestOption);
            }

            // This is the cached thumbnail on a hit, otherwise the placeholder chosen by
            // getCachedRectThumbnail, or null when FLAG_NOT_USE_TEMP_IMAGE is set.
            avatar = result.image;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return avatar;
    }

    private static void verifyRectThumbnailRequest(RectThumbnailRequest request)
            throws IllegalArgumentException {
        // The rules are: a non-null request with a width and height of at least 1, non-null
        // content, and a non-empty content id. A missing modification date is only logged and the
        // request goes ahead.
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }
        if (request.dstWidth <= 0) {
            throw new IllegalArgumentException("request.dstWidth == " + request.dstWidth);
        }
        if (request.dstHeight <= 0) {
            throw new IllegalArgumentException("request.dstHeight == " + request.dstHeight);
        }
        if (request.content == null) {
            throw new IllegalArgumentException("request.content == null");
        }
        if (TextUtils.isEmpty(request.content.mId)) {
            throw new IllegalArgumentException("request.content.mId == empty");
        }
        if (request.content.mModifiedDate == null) {
            PmoLog.e(TAG, "request.content.mModifiedDate == null");
        }
    }

    /**
     * サムネイルを非同期取得する
     * （キャッシュに存在しないサムネイルの要求があった場合、キャッシュにとってくるためのリクエスト判定のみ行い、実際のキャッシュ取得は非同期リクエストで行う）
     * @param request サムネイルリクエストクラスオブジェクト
     * @param requestOption リクエストオプション（FLAG_*）
     * @return MemCacheにキャッシュ済みであれば True 　そうでなければ（取得リクエストを行い） False
     **/
    public boolean requestRectThumbnailIfNotCached(RectThumbnailRequest request, int requestOption)
            throws IllegalArgumentException {
        boolean isCached = false;
        verifyRectThumbnailRequest(request);

        try {

            // Checks the memory cache and, on a miss, posts a fetch with no listener, so the
            // bitmap only lands in the memory cache for a later read.
            final ContentDto content = request.content;
            final boolean doesDecodeToTargetSize = (requestOption & FLAG_DECODE_TO_TARGET_SIZE) > 0;
            final boolean doesCropToCircumscribedRect = (requestOption & FLAG_CIRCUMSCRIBED_IMAGE) > 0;
            final boolean doesApplyOrientation = content.canRotate();
            // Content that cannot rotate uses ORIENTATION_NORMAL, so its key and decode size
            // ignore mThumbnailOrientation.
            final int orientation = doesApplyOrientation ? content.mThumbnailOrientation : ExifInterface.ORIENTATION_NORMAL;
            // The decode size comes from OrientationUtil.getRotatedSize for this orientation.
            // Tasks scale to this size first and rotate afterwards.
            final Pair<Integer, Integer> decodeSize = OrientationUtil.getRotatedSize(request.dstWidth, request.dstHeight, orientation, content.canRotate());
            // A play icon is added for content of type 2 and a note icon for type 1 sound photos,
            // unless FLAG_NOT_DRAW_ICON is set. Both choices are part of the memory key.
            final boolean doesAddPlayIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0) && (content.mType == 2);
            final boolean doesAddNoteIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0) && (content.mType == 1) && content.isSoundPhoto();
            // This derivation is repeated in getCachedRectThumbnail and postRectThumbnailRequest.
            // All three must stay identical, or the reader looks up a key the task never writes.
            String memKeyString = CacheKeyString.getMemKeyString(request, decodeSize.first, decodeSize.second, orientation, doesDecodeToTargetSize, doesCropToCircumscribedRect, doesAddPlayIcon, doesAddNoteIcon);

            // Runs before the cache lookup, so after stop() this returns false without consulting
            // the cache. The generic catch logs the exception; no status has been set for the key
            // at this point.
            verifyExecutorPointer();
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            if(cachedBmp != null){
                PmoLog.d(TAG, "getBitmapFromMemCache() memKeyString:" + memKeyString);
                isCached = true;
            }

            if (!isCached) {
                // postRectThumbnailRequest repeats the memory check and applies the LOADING gate,
                // so a burst of calls for one key queues one task.
                postRectThumbnailRequest(request, null, requestOption);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return isCached;
    }

    /**
     * キャッシュ済みのサムネイルデータをMemCacheより取得する
     *
     * @param request サムネイルリクエストクラスオブジェクト
     * @return キャッシュデータまたは一時画像を持つ RectThumbnailResult 例外発生時は NULL
     */
    public RectThumbnailResult getCachedRectThumbnail(RectThumbnailRequest request)
            throws IllegalArgumentException {
        int requestOption = 0;
        return getCachedRectThumbnail(request, requestOption);
    }

    /**
     * キャッシュ済みのサムネイルデータをMemCacheより取得する
     *
     * @param request サムネイルリクエストクラスオブジェクト
     * @return キャッシュデータまたは一時画像を持つ RectThumbnailResult 例外発生時は NULL
     */
    public RectThumbnailResult getCachedRectThumbnail(RectThumbnailRequest request, int requestOption)
            throws IllegalArgumentException {
        verifyRectThumbnailRequest(request);

        RectThumbnailResult result = null;
        try {
            final ContentDto content = request.content;
            final boolean doesDecodeToTargetSize = (requestOption & FLAG_DECODE_TO_TARGET_SIZE) > 0;
            final boolean doesCropToCircumscribedRect = (requestOption & FLAG_CIRCUMSCRIBED_IMAGE) > 0;
            final boolean doesApplyOrientation = content.canRotate();
            final int orientation = doesApplyOrientation ? content.mThumbnailOrientation : ExifInterface.ORIENTATION_NORMAL;
            final Pair<Integer, Integer> decodeSize = OrientationUtil.getRotatedSize(request.dstWidth, request.dstHeight, orientation, content.canRotate());
            final boolean doesAddPlayIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0 ) && (content.mType == 2);
            final boolean doesAddNoteIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0 ) && (content.mType == 1) && content.isSoundPhoto();
            String memKeyString = CacheKeyString.getMemKeyString(request, decodeSize.first, decodeSize.second, orientation, doesDecodeToTargetSize, doesCropToCircumscribedRect, doesAddPlayIcon, doesAddNoteIcon);

            // A hit is reported as SUCCEEDED with ResponseStatus.UNKNOWN because no network
            // response was involved.
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            if (cachedBmp != null) {
                result = new RectThumbnailResult(request, FetchStatus.SUCCEEDED, ResponseStatus.UNKNOWN, cachedBmp);
            } else {
                // getCurrentCacheStatus also rewrites a stale SUCCEEDED to NOT_CACHED, which is
                // what makes the thumbnail eligible for a new fetch after eviction.
                FetchStatus status = getCurrentCacheStatus(memKeyString);
                PmoLog.d(TAG, "status:" + status + " :" + memKeyString);

                // Placeholder choice, traced: content with mStatus 1 shows broken when FAILED,
                // otherwise loading. Type 2 content with a known positive width and height, and
                // not FAILED, shows loading. Any other FAILED shows broken, and anything else
                // shows pending. For example, mStatus 2 and type 1 while NOT_CACHED shows pending.
                // After the task, getThumbnailStatus returns FAILED for mStatus 2, so the next
                // read shows broken.
                if((requestOption & FLAG_NOT_USE_TEMP_IMAGE) == 0){
                    if (content.mStatus == 1) {
                        // 崩れマーク(STATUS_NO_THUMBNAIL)
                        if (status == FetchStatus.FAILED) {
                            Bitmap tmpImage = getRectBrokenImage(request.dstWidth, request.dstHeight);
                            result = new RectThumbnailResult(request, status,
                                    ResponseStatus.UNKNOWN, tmpImage);
                        } else {
                            Bitmap tmpImage = getRectLoadingImage(request.dstWidth, request.dstHeight);
                            result = new RectThumbnailResult(request, status,
                                    ResponseStatus.UNKNOWN, tmpImage);
                        }
                    } else if ((content.mType == 2)
                            && (content.mWidth != null) && (content.mWidth > 0)
                            && (content.mHeight != null) && (content.mHeight > 0)
                            && (status != FetchStatus.FAILED)) {
                        Bitmap tmpImage = getRectLoadingImage(request.dstWidth, request.dstHeight);
                        result = new RectThumbnailResult(request, status,
                                ResponseStatus.UNKNOWN, tmpImage);
                    } else if (status == FetchStatus.FAILED) {
                        Bitmap tmpImage = getRectBrokenImage(request.dstWidth, request.dstHeight);
                        result = new RectThumbnailResult(request, status,
                                ResponseStatus.UNKNOWN, tmpImage);
                    } else {
                        Bitmap tmpImage = getRectPendingImage(request.dstWidth, request.dstHeight);
                        result = new RectThumbnailResult(request, status,
                                ResponseStatus.UNKNOWN, tmpImage);
                    }
                } else {
                    // The status is still set, so callers can decide whether to post a request
                    // even without a placeholder.
                    result = new RectThumbnailResult(request, status, ResponseStatus.UNKNOWN, null);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return result;
    }

    public void postRectThumbnailRequest(RectThumbnailRequest request, OnFetchRectThumbnailListener listener)
            throws IllegalArgumentException {
        int requestOption = 0;
        postRectThumbnailRequest(request, listener, requestOption);
    }

    /**
     * Checks the memory cache, gates on LOADING, then queues a task. The task reads or downloads
     * the encoded thumbnail into the disk cache, shapes it to the decode size, rotates it, adds
     * icons, stores it in memory, records a final status and notifies the listener on the UI
     * thread.
     */
    public void postRectThumbnailRequest(RectThumbnailRequest request, final OnFetchRectThumbnailListener listener, int requestOption)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "requestOption:" + requestOption);

        verifyRectThumbnailRequest(request);

        String errorKeyString = null;
        try {
            final ContentDto content = request.content;
            final boolean doesDecodeToTargetSize = (requestOption & FLAG_DECODE_TO_TARGET_SIZE) > 0;
            final boolean doesCropToCircumscribedRect = (requestOption & FLAG_CIRCUMSCRIBED_IMAGE) > 0;
            final boolean doesAddPlayIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0) && (content.mType == 2);
            final boolean doesAddNoteIcon = !((requestOption & FLAG_NOT_DRAW_ICON) > 0) && (content.mType == 1) && content.isSoundPhoto();
            final boolean doesApplyOrientation = request.content.canRotate();
            final int orientation = doesApplyOrientation ? request.content.mThumbnailOrientation : ExifInterface.ORIENTATION_NORMAL;
            final Pair<Integer, Integer> decodeSize = OrientationUtil.getRotatedSize(request.dstWidth, request.dstHeight, orientation, request.content.canRotate());
            final String contentId = request.content.mId;

            // The disk key depends only on the request and this request size, so variants that
            // differ by flags, icons or cropping but need the same server size share one
            // downloaded file. Each variant keeps its own memory entry.
            final String requestSize = FetchImageSize.getRequestSizeForRectangularImage(decodeSize.first, decodeSize.second);
            final String memKeyString = CacheKeyString.getMemKeyString(request, decodeSize.first, decodeSize.second, orientation, doesDecodeToTargetSize, doesCropToCircumscribedRect, doesAddPlayIcon, doesAddNoteIcon);
            final String diskKeyString = CacheKeyString.getDiskKeyString(request, requestSize);
            // Holds the key until the task is submitted. If anything throws in between, the code
            // after the catch resets the key to NOT_CACHED, so it does not stay LOADING and block
            // later requests.
            errorKeyString = memKeyString;

            // Checked after the key is built, so the InterruptedException branch has a key to
            // reset.
            verifyExecutorPointer();
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            // A hit is marked SUCCEEDED and delivered through the return pool and then the UI
            // handler, so the listener always runs later on the UI thread, never inside this call.
            // Without a listener, nothing is submitted.
            if (cachedBmp != null) {
                PmoLog.d(TAG, "getBitmapFromMemCache() memKeyString:" + memKeyString);
                setCacheStatusFinished(memKeyString, FetchStatus.SUCCEEDED);
                if (listener != null) {
                     mReturnExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRectThumbnailFetched(new RectThumbnailResult(request,
                                            FetchStatus.SUCCEEDED,
                                            ResponseStatus.UNKNOWN, cachedBmp));
                                }
                            });
                        }
                    });
                }
                return;
            }

            // If another call has already marked this key LOADING, its task will store the bitmap,
            // and this call returns without notifying its own listener.
            boolean bAlreadyStarted = setCacheStatusLoading(memKeyString);
            if (bAlreadyStarted) {
                return;
            }

            mFetchExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Posts onBeginRequest when the task actually starts running on a pool thread,
                    // not when it is queued.
                    notifyConnectionStarted();

                    // Cleared only at the end of the successful path. If an exception escapes, the
                    // key is reset to NOT_CACHED below, because a key left LOADING would make
                    // setCacheStatusLoading skip every later request for it.
                    String runErrorKeyString = memKeyString;
                    try {
                        FetchFileResult fetchResult = null;

                        // disk cacheに画像がキャッシュされていればキャッシュ画像を使う
                        Bitmap thumbnail = mImageCache.getBitmapFromDiskCache(diskKeyString);
                        if (thumbnail == null) {
                            // When ContentHelper.canFetchThumbnail refuses, no download happens.
                            // thumbnail stays null, and getThumbnailStatus decides between FAILED
                            // and PENDING.
                            if (ContentHelper.canFetchThumbnail(content)) {
                                try {
                                    // Runs the download synchronously on this pool thread; a
                                    // failure inside is logged and leaves thumbnail null.
                                    fetchResult = PmoImageFetcher.fetchThumbnailImage(mRequestManager, contentId, requestSize);
                                    if ((fetchResult != null)
                                            && (fetchResult.fetchStatus == FetchStatus.SUCCEEDED)
                                            && (fetchResult.binary != null)) {
                                        // The encoded bytes are written to the disk cache and the
                                        // reference is dropped at once, then the bitmap is decoded
                                        // back from disk, so the same decode path is used for
                                        // fresh and cached files.
                                        mImageCache.setBinaryToDiskCache(diskKeyString, fetchResult.binary);
                                        fetchResult.binary = null;
                                        thumbnail = mImageCache.getBitmapFromDiskCache(diskKeyString);
                                    }
                                } catch (Exception e) {
                                    PmoLog.e(TAG, e);
                                }
                                // Drops the byte array on the failure paths too, so the result
                                // object does not keep the download alive while the task
                                // continues.
                                if (fetchResult != null) {
                                    fetchResult.binary = null;
                                }
                            }
                        }
                        // Each shaping step keeps the previous bitmap when a helper returns null,
                        // so a failed step degrades the image instead of discarding it.
                        if ((thumbnail != null) && doesCropToCircumscribedRect) {
                            Bitmap newThumbnail = BitmapCropper.createRectCroppedBitmap(thumbnail, decodeSize.first, decodeSize.second);
                            if (newThumbnail != null) thumbnail = newThumbnail;
                        } else if (thumbnail != null) {
                            Bitmap newThumbnail = ThumbnailUtil.createRectThumbnail(mAppContext, thumbnail, decodeSize.first, decodeSize.second);
                            if (newThumbnail != null) thumbnail = newThumbnail;
                        }
                        // Rotation follows scaling because scaling targets the pre-rotation decode
                        // size; it uses the content's stored orientation, as the key computation
                        // does.
                        if ((thumbnail != null) && doesApplyOrientation) {
                            Bitmap newThumbnail = BitmapUtil.applyExifOrientation(thumbnail, request.content.mThumbnailOrientation);
                            if (newThumbnail != null) thumbnail = newThumbnail;
                        }
                        // Icons are drawn after rotation, so they are not turned with the picture.
                        if ((thumbnail != null) && doesAddPlayIcon) {
                            Bitmap newThumbnail = ThumbnailUtil.addPlayIcon(mAppContext, thumbnail);
                            if (newThumbnail != null)
                                thumbnail = newThumbnail;
                        }
                        if ((thumbnail != null) && doesAddNoteIcon) {
                            Bitmap newThumbnail = ThumbnailUtil.addNoteIcon(mAppContext, thumbnail);
                            if (newThumbnail != null)
                                thumbnail = newThumbnail;
                        }

                        if (thumbnail != null) {
                            // On a false return the bitmap already cached by another thread
                            // replaces the one built here, so the listener receives the shared
                            // instance.
                            if (!mImageCache.setBitmapToMemCache(memKeyString, thumbnail)) {
                                // 別スレッドでキャッシュデータが生成されている
                                thumbnail = mImageCache.getBitmapFromMemCache(memKeyString);
                            }
                        }

                        // && binds tighter than ||, so this reads "interrupted, or fetched and
                        // CANCELED". Thread.interrupted() also clears the flag. The bitmap may
                        // already be stored above; the key is still set to NOT_CACHED, and the
                        // listener is not called.
                        if (Thread.interrupted()
                                || (fetchResult != null)
                                && (fetchResult.fetchStatus == FetchStatus.CANCELED)) {
                            setCacheStatusFinished(memKeyString, FetchStatus.NOT_CACHED);
                            notifyConnectionFinished();
                            return;
                        }

                        // Without a download, for example on a disk-cache hit, the response is
                        // reported as UNKNOWN.
                        final ResponseStatus response = (fetchResult != null) ?
                                fetchResult.responseStatus : ResponseStatus.UNKNOWN;
                        // The status follows the content's state, so a task can report PENDING
                        // even with a bitmap in hand. A later getCachedRectThumbnail still finds
                        // that bitmap in memory and returns it.
                        final FetchStatus result = getThumbnailStatus(content, thumbnail);
                        setCacheStatusFinished(memKeyString, result);
                        if (listener != null) {
                            final Bitmap bmpData = thumbnail;
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRectThumbnailFetched(new RectThumbnailResult(request,
                                            result, response, bmpData));
                                }
                            });
                        }
                        // Reaching here means the status is final and the callback, if any, is
                        // posted; the reset below is skipped.
                        runErrorKeyString = null;
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                    if (runErrorKeyString != null) {
                        PmoLog.e(TAG, "runErrorKeyString: " + runErrorKeyString);
                        setCacheStatusFinished(runErrorKeyString, FetchStatus.NOT_CACHED);
                    }

                    // The normal and error paths both end here; only the cancel branch above posts
                    // its own finish and returns early.
                    notifyConnectionFinished();
                }

            });

            // The task is queued and now owns the key's status, so the reset after the catch must
            // not run.
            errorKeyString = null;
        } catch (InterruptedException e) {
            PmoLog.d(TAG, "InterruptedException: " + e + " errorKeyString: " + errorKeyString);
            // The key was set to LOADING only on the path past verifyExecutorPointer, and that
            // call is what throws here. Writing NOT_CACHED keeps the key requestable after
            // start().
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
            errorKeyString = null;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (errorKeyString != null) {
            PmoLog.e(TAG, "errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
        }
    }
    /**
     * Traced cases: content with mStatus 1 succeeds only with a bitmap, otherwise FAILED. Type 2
     * content with a positive width and height and a bitmap succeeds. Other content with mStatus 2
     * is FAILED, and everything else is PENDING, with or without a bitmap. getCachedRectThumbnail
     * maps these to broken, loading and pending placeholders.
     */
    protected static FetchStatus getThumbnailStatus(ContentDto content, Bitmap thumbnail) {
        // 過去にサムネイルがある場合、現在はサムネイル無しでもサムネイルのキャッシュがあれば表示する
        FetchStatus result;
        if (content.mStatus == 1) {
            result = (thumbnail != null) ? FetchStatus.SUCCEEDED : FetchStatus.FAILED;
        } else if ((content.mType == 2)
                && (content.mWidth != null) && (content.mWidth > 0)
                && (content.mHeight != null) && (content.mHeight > 0)
                && (thumbnail != null)) {
            result = FetchStatus.SUCCEEDED;
        } else if (content.mStatus == 2) {
            result = FetchStatus.FAILED;
        } else {
            result = FetchStatus.PENDING;
        }
        return result;
    }

    /**
     * Downloads synchronously on the calling thread at the download request size, bypassing every
     * cache. Returns the raw bytes only when the fetch SUCCEEDED, otherwise null.
     */
    public byte[] downloadThumbnailImage(String contentId, boolean addExif) {
        FetchFileResult result = PmoImageFetcher.fetchThumbnailImage(mRequestManager, contentId, FetchImageSize.getRequestSizeForDownload(), addExif);
        byte[] binary = (result != null) && (result.fetchStatus == FetchStatus.SUCCEEDED) ? result.binary : null;
        return binary;
    }

    private static void verifyOriginalFileRequest(OriginalFileRequest request)
            throws IllegalArgumentException {
        // Same rules as verifyRectThumbnailRequest, without the size checks; a missing
        // modification date is only logged.
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }
        if (request.content == null) {
            throw new IllegalArgumentException("request.content == null");
        }
        if (TextUtils.isEmpty(request.content.mId)) {
            throw new IllegalArgumentException("request.content.mId == empty");
        }
        if (request.content.mModifiedDate == null) {
            PmoLog.e(TAG, "request.content.mModifiedDate == null");
        }
    }

    /**
     * Statuses for original files are keyed by the disk key. The file lives in the ORIGINALS cache
     * directory under a name derived from that key. An existing file is reported at once;
     * otherwise a task copies it out of the disk cache or downloads it with progress callbacks.
     */
    public void postOriginalFileRequest(OriginalFileRequest request, final OnFetchOriginalFileListener listener)
            throws IllegalArgumentException {
        PmoLog.v(TAG);

        verifyOriginalFileRequest(request);

        String errorKeyString = null;
        try {
            final String contentId = request.content.mId;
            final long fileSize = request.content.mFileSize;
            String diskKeyString = CacheKeyString.getDiskKeyString(request);
            errorKeyString = diskKeyString;

            verifyExecutorPointer();

            File cacheDir = DiskCacheController.getOrCreateCacheDir(DiskCacheController.DirId.ORIGINALS);
            // The name replaces '-', ':', '.' and ' ' with '_' and appends ".tmp". For example,
            // "a-1:2.b c" becomes "a_1_2_b_c.tmp". The same mapping is used for sound files, in a
            // separate directory.
            final File cacheFile = new File(cacheDir, diskKeyString
                    .replace('-', '_').replace(':', '_').replace('.', '_').replace(' ', '_') + ".tmp");
            // An existing file is treated as complete, so it is reported SUCCEEDED without being
            // checked against the disk cache.
            if (cacheFile.isFile()) {
                setCacheStatusFinished(diskKeyString, FetchStatus.SUCCEEDED);

                // The callback is always relayed, and a null listener is only logged inside the UI
                // Runnable; the thumbnail path instead skips submitting when the listener is null.
                mReturnExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null) {
                                    PmoLog.d(TAG, "listener == null");
                                } else {
                                    listener.onOriginalFileFetched(new OriginalFileResult(request, FetchStatus.SUCCEEDED,
                                            ResponseStatus.UNKNOWN, cacheFile));
                                }
                            }
                        });
                    }
                });

                return;
            }

            boolean bAlreadyStarted = setCacheStatusLoading(diskKeyString);
            if (bAlreadyStarted) {
                return;
            }

            mFetchExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionStarted();

                    FetchFileResult fetchResult = null;
                    String runErrorKeyString = diskKeyString;
                    try {
                        // The disk cache is tried first by copying into the target file; only on
                        // failure is the network used.
                        boolean copyResult = mImageCache.copyFileFromDiskCache(diskKeyString, cacheFile);
                        if (!copyResult) {
                            try {
                                PmoSourceFileFetcher fileFetcher = new PmoSourceFileFetcher();
                                synchronized (mFetchSourceFileLock) {
                                    // Registered before the download starts, so
                                    // cancelOriginalFileRequest can reach a fetcher that is still
                                    // connecting.
                                    mFetchSourceFileMap.put(diskKeyString, fileFetcher);
                                }
                                // Each progress report is posted separately to the UI thread, so
                                // the listener sees them in order but after the download may
                                // already have moved on.
                                fetchResult = fileFetcher.fetchSourceFile(mRequestManager, contentId, fileSize, cacheFile, new PmoSourceFileFetcher.OnFetchListener() {
                                    @Override
                                    public void onProgress(final int progress) {
                                        mUiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener == null) {
                                                    PmoLog.d(TAG, "listener == null");
                                                } else if (listener != null) {
                                                    listener.onFetchProgress(progress);
                                                }
                                            }
                                        });
                                    }
                                });
                                // Only a successful download that left a file behind is copied
                                // into the disk cache, so a partial or cancelled file is not
                                // cached.
                                if ((fetchResult != null)
                                        && (fetchResult.fetchStatus == FetchStatus.SUCCEEDED)
                                        && cacheFile.isFile()) {
                                    mImageCache.copyFileToDiskCache(diskKeyString, cacheFile);

                                }
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }
                        // A cancel through fetcher.cancel() or an interrupt from stop() lands
                        // here. The key becomes NOT_CACHED and no callback is sent. The finally
                        // block still removes the fetcher entry.
                        if (Thread.interrupted()
                                || (fetchResult != null)
                                && (fetchResult.fetchStatus == FetchStatus.CANCELED)) {
                            setCacheStatusFinished(diskKeyString, FetchStatus.NOT_CACHED);
                            notifyConnectionFinished();
                            return;
                        }

                        final ResponseStatus response = (fetchResult != null) ?
                                fetchResult.responseStatus : ResponseStatus.UNKNOWN;
                        // A disk-cache copy counts as SUCCEEDED. Otherwise the fetcher's own
                        // status is used, or FAILED when no fetch result exists because the
                        // download threw.
                        final FetchStatus result = (copyResult) ? FetchStatus.SUCCEEDED :
                                ((fetchResult != null) ? fetchResult.fetchStatus : FetchStatus.FAILED);
                        setCacheStatusFinished(diskKeyString, result);
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null) {
                                    PmoLog.d(TAG, "listener == null");
                                } else {
                                    listener.onOriginalFileFetched(new OriginalFileResult(request,
                                            result, response, cacheFile));
                                }
                            }
                        });
                        runErrorKeyString = null;
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    } finally {
                        // Runs on every path, including a disk-cache copy where nothing was
                        // registered; removing a missing key is harmless.
                        synchronized (mFetchSourceFileLock) {
                            mFetchSourceFileMap.remove(diskKeyString);
                        }
                    }
                    if (runErrorKeyString != null) {
                        PmoLog.e(TAG, "runErrorKeyString: " + runErrorKeyString);
                        setCacheStatusFinished(runErrorKeyString, FetchStatus.NOT_CACHED);
                    }

                    notifyConnectionFinished();
                }
            });
            errorKeyString = null;
        } catch (InterruptedException e) {
            PmoLog.d(TAG, "InterruptedException: " + e + " errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
            errorKeyString = null;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (errorKeyString != null) {
            PmoLog.e(TAG, "errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
        }
    }

    /**
     * Returns whatever fetcher.cancel() reports. It returns false when no download is running for
     * the key: the file came from cache, the task is still queued, or it has already finished.
     */
    public boolean cancelOriginalFileRequest(OriginalFileRequest request) {
        boolean result = false;
        try {
            String diskKeyString = CacheKeyString.getDiskKeyString(request);
            PmoSourceFileFetcher fileFetcher = null;
            synchronized (mFetchSourceFileLock) {
                fileFetcher = mFetchSourceFileMap.get(diskKeyString);
            }
            if (fileFetcher != null) {
                result = fileFetcher.cancel();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    private static void verifySoundFileRequest(SoundFileRequest request)
            throws IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }
        if (request.content == null) {
            throw new IllegalArgumentException("request.content == null");
        }
        if (TextUtils.isEmpty(request.content.mId)) {
            throw new IllegalArgumentException("request.content.mId == empty");
        }
        if (request.content.mModifiedDate == null) {
            PmoLog.e(TAG, "request.content.mModifiedDate == null");
        }
    }

    public boolean requestSoundFileIfNotCached(SoundFileRequest request)
            throws IllegalArgumentException {
        return requestSoundFileIfNotCached(request, null);
    }

    /**
     * Cached means the sound file already exists in the SOUND directory. After stop(),
     * verifyExecutorPointer throws, and the method returns false without posting.
     */
    public boolean requestSoundFileIfNotCached(SoundFileRequest request, OnFetchSoundFileListener listener)
            throws IllegalArgumentException {

        boolean isCached = false;
        verifySoundFileRequest(request);

        try {
            String diskKeyString = CacheKeyString.getDiskKeyString(request);
            verifyExecutorPointer();
            File cacheDir = DiskCacheController.getOrCreateCacheDir(DiskCacheController.DirId.SOUND);
            File cacheFile = new File(cacheDir, diskKeyString.replace('-', '_').replace(':', '_').replace('.', '_').replace(' ', '_') + ".tmp");
            isCached = cacheFile.isFile();

            if (!isCached) {
                // postSoundFileRequest checks the file again before submitting, so a file that
                // appeared in between is reported as cached to the listener.
                postSoundFileRequest(request, listener);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return isCached;
    }

    /**
     * Returns true only when the file already exists, and false when a task is queued, a task is
     * already running, or an error occurred. Callers must rely on the listener for the final
     * result.
     */
    public boolean postSoundFileRequest(SoundFileRequest request, final OnFetchSoundFileListener listener)
            throws IllegalArgumentException {
        PmoLog.v(TAG);

        verifySoundFileRequest(request);

        String errorKeyString = null;
        try {
            final String contentId = request.content.mId;
            String diskKeyString = CacheKeyString.getDiskKeyString(request);
            errorKeyString = diskKeyString;

            verifyExecutorPointer();

            File cacheDir = DiskCacheController.getOrCreateCacheDir(DiskCacheController.DirId.SOUND);
            final File cacheFile = new File(cacheDir, diskKeyString
                    .replace('-', '_').replace(':', '_').replace('.', '_').replace(' ', '_') + ".tmp");
            if (cacheFile.isFile()) {
                setCacheStatusFinished(diskKeyString, FetchStatus.SUCCEEDED);

                // With no listener, nothing is submitted, so a cached sound file produces no
                // callback at all.
                if(listener != null) {
                    mReturnExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSoundFileFetched(new SoundFileResult(request, FetchStatus.SUCCEEDED, cacheFile));
                                }
                            });
                        }
                    });
                }

                return true;
            }

            boolean bAlreadyStarted = setCacheStatusLoading(diskKeyString);
            if (bAlreadyStarted) {
                return false;
            }

            mFetchExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    notifyConnectionStarted();

                    FetchFileResult fetchResult = null;
                    String runErrorKeyString = diskKeyString;
                    try {
                        // Same order as original files: copy out of the disk cache, else download
                        // into cacheFile and copy a successful file back into the disk cache. No
                        // progress is reported.
                        boolean copyResult = mImageCache.copyFileFromDiskCache(diskKeyString, cacheFile);
                        if (!copyResult) {
                            try {
                                PmoSoundFileFetcher fileFetcher = new PmoSoundFileFetcher();
                                synchronized (mFetchSoundFileLock) {
                                    mFetchSoundFileMap.put(diskKeyString, fileFetcher);
                                }
                                fetchResult = fileFetcher.fetchSoundFile(mRequestManager, contentId, cacheFile);
                                if ((fetchResult != null)
                                        && (fetchResult.fetchStatus == FetchStatus.SUCCEEDED)
                                        && cacheFile.isFile()) {
                                    mImageCache.copyFileToDiskCache(diskKeyString, cacheFile);
                                }
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }
                        // Cancel and interrupt clear the key to NOT_CACHED and skip the callback;
                        // the finally block still drops the fetcher entry.
                        if (Thread.interrupted()
                                || (fetchResult != null)
                                && (fetchResult.fetchStatus == FetchStatus.CANCELED)) {
                            setCacheStatusFinished(diskKeyString, FetchStatus.NOT_CACHED);
                            notifyConnectionFinished();
                            return;
                        }

                        final FetchStatus result = (copyResult) ? FetchStatus.SUCCEEDED :
                                ((fetchResult != null) ? fetchResult.fetchStatus : FetchStatus.FAILED);
                        setCacheStatusFinished(diskKeyString, result);
                        if(listener != null) {
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSoundFileFetched(new SoundFileResult(request, result, cacheFile));
                                }
                            });
                        }
                        runErrorKeyString = null;
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    } finally {
                        synchronized (mFetchSoundFileLock) {
                            mFetchSoundFileMap.remove(diskKeyString);
                        }
                    }
                    if (runErrorKeyString != null) {
                        PmoLog.e(TAG, "runErrorKeyString: " + runErrorKeyString);
                        setCacheStatusFinished(runErrorKeyString, FetchStatus.NOT_CACHED);
                    }

                    notifyConnectionFinished();
                }
            });
            errorKeyString = null;
        } catch (InterruptedException e) {
            PmoLog.d(TAG, "InterruptedException: " + e + " errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
            errorKeyString = null;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (errorKeyString != null) {
            PmoLog.e(TAG, "errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
        }

        return false;
    }

    /**
     * Looks up the running sound fetcher by disk key; false when none is running or the lookup
     * throws.
     */
    public boolean cancelSoundFileRequest(SoundFileRequest request) {
        boolean result = false;
        try {
            String diskKeyString = CacheKeyString.getDiskKeyString(request);
            PmoSoundFileFetcher fileFetcher = null;
            synchronized (mFetchSoundFileLock) {
                fileFetcher = mFetchSoundFileMap.get(diskKeyString);
            }
            if (fileFetcher != null) {
                result = fileFetcher.cancel();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    public Bitmap requestAvatarImageIfNotCached(AvatarImageRequest request, OnFetchAvatarImageListener listener)
            throws IllegalArgumentException {
        int requestOption = 0;
        return requestAvatarImageIfNotCached(request, listener, requestOption);
    }

    /**
     * Unlike getCachedAvatarImage and postAvatarImageRequest, a null request is thrown to the
     * caller here. Otherwise the flow matches the thumbnail version: a fetch is posted only on
     * NOT_CACHED.
     */
    public Bitmap requestAvatarImageIfNotCached(AvatarImageRequest request, OnFetchAvatarImageListener listener, int requestOption)
            throws IllegalArgumentException {
        Bitmap avatar = null;
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }

        try {
            AvatarImageResult result = getCachedAvatarImage(request, requestOption);
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            if (result.result == FetchStatus.NOT_CACHED) {
                postAvatarImageRequest(request, listener, requestOption);
            }

            avatar = result.avatar;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return avatar;
    }

    public AvatarImageResult getCachedAvatarImage(AvatarImageRequest request) {
        int requestOption = 0;
        return getCachedAvatarImage(request, requestOption);
    }

    public AvatarImageResult getCachedAvatarImage(AvatarImageRequest request, int requestOption) {
        AvatarImageResult result = null;
        try {
            if (request == null) {
                PmoLog.e(TAG, "request == null");
            } else {
                // With FLAG_DECODE_TO_TARGET_SIZE the bitmap is built at exactly targetPixelSize,
                // for example 96 pixels. Otherwise FetchImageSize.getDecodeSizeForSquareAvatar
                // chooses the size. The choice enters the memory key, so both variants can be
                // cached side by side.
                final int decodeSize = ((requestOption & FLAG_DECODE_TO_TARGET_SIZE) > 0) ?
                        request.targetPixelSize : FetchImageSize.getDecodeSizeForSquareAvatar(request.targetPixelSize);
                String memKeyString = CacheKeyString.getMemKeyString(request, decodeSize);

                // get bitmap
                Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
                if (cachedBmp != null) {
                    result = new AvatarImageResult(request, FetchStatus.SUCCEEDED,
                            ResponseStatus.UNKNOWN, cachedBmp);
                } else {
                    FetchStatus status = getCurrentCacheStatus(memKeyString);
                    PmoLog.d(TAG, "status:" + status + " :" + memKeyString);

                    if ((requestOption & FLAG_NOT_USE_TEMP_IMAGE) == 0) {
                        // The placeholder shape follows request.cropToCircle: circle or square
                        // broken on FAILED, otherwise circle or square loading.
                        if (status == FetchStatus.FAILED) {
                            Bitmap brokenImage = (request.cropToCircle) ?
                                    getCircleBrokenImage(request.targetPixelSize) :
                                    getSquareBrokenImage(request.targetPixelSize);
                            result = new AvatarImageResult(request, status,
                                    ResponseStatus.UNKNOWN, brokenImage);
                        } else {
                            Bitmap loadingImage = (request.cropToCircle) ?
                                    getCircleLoadingImage(request.targetPixelSize) :
                                    getSquareLoadingImage(request.targetPixelSize);
                            result = new AvatarImageResult(request, status,
                                    ResponseStatus.UNKNOWN, loadingImage);
                        }
                    } else {
                        result = new AvatarImageResult(request, status, ResponseStatus.UNKNOWN, null);
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return result;
    }

    public void postAvatarImageRequest(AvatarImageRequest request, final OnFetchAvatarImageListener listener) {
        int requestOption = 0;
        postAvatarImageRequest(request, listener, requestOption);
    }

    /**
     * A null request is only logged. With a valid request the steps match
     * postRectThumbnailRequest: check memory, gate on LOADING, fetch on a pool thread, scale,
     * optionally crop to a circle, cache and notify.
     */
    public void postAvatarImageRequest(AvatarImageRequest request, final OnFetchAvatarImageListener listener, int requestOption) {
        PmoLog.v(TAG, "requestOption:" + requestOption);

        String errorKeyString = null;

        try {
            if (request == null) {
                PmoLog.e(TAG, "request == null");
                return;
            }

            final int decodeSize = ((requestOption & FLAG_DECODE_TO_TARGET_SIZE) > 0) ?
                    request.targetPixelSize : FetchImageSize.getDecodeSizeForSquareAvatar(request.targetPixelSize);
            final boolean isSsUser = request.isSsUser;
            final String userId = request.userId;

            // The server size and the disk key come from the decode size, so each distinct decode
            // size downloads and stores its own file.
            final String requestSize = FetchImageSize.getRequestSizeForAvatarImage(decodeSize);
            final String memKeyString = CacheKeyString.getMemKeyString(request, decodeSize);
            final String diskKeyString = CacheKeyString.getDiskKeyString(request, requestSize);
            errorKeyString = memKeyString;

            verifyExecutorPointer();

            // return bitmap
            Bitmap cachedBmp = mImageCache.getBitmapFromMemCache(memKeyString);
            if (cachedBmp != null) {
                setCacheStatusFinished(memKeyString, FetchStatus.SUCCEEDED);

                // The relay runs even without a listener; the null check happens on the UI thread
                // and only logs.
                mReturnExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null) {
                                    PmoLog.d(TAG, "listener == null");
                                } else {
                                    listener.onAvatarImageFetched(new AvatarImageResult(request, FetchStatus.SUCCEEDED,
                                            ResponseStatus.UNKNOWN, cachedBmp));
                                }
                            }
                        });
                    }
                });
                return;
            }

            // request bitmap
            boolean bAlreadyStarted = setCacheStatusLoading(memKeyString);
            // A true result means another task is already loading this key; that task's listener
            // receives the bitmap, and this call only returns.
            if (!bAlreadyStarted) {
                // A final copy for the anonymous Runnable, which needs the decode size after this
                // method returns.
                final int finalDecodeSize = decodeSize;
                mFetchExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        notifyConnectionStarted();

                        String runErrorKeyString = memKeyString;
                        try {
                            FetchFileResult fetchResult = null;

                            Bitmap avatar = mImageCache.getBitmapFromDiskCache(diskKeyString);
                            if (avatar == null) {
                                try {
                                    if (!isSsUser) {
                                        // isSsUser selects which PmoImageFetcher endpoint is
                                        // called; both store into the same disk key.
                                        fetchResult = PmoImageFetcher.fetchAvatarImage(mRequestManager, userId, requestSize);
                                    } else {
                                        fetchResult = PmoImageFetcher.fetchSsAvatarImage(mRequestManager, userId, requestSize);
                                    }
                                    if ((fetchResult != null)
                                            && (fetchResult.fetchStatus == FetchStatus.SUCCEEDED)
                                            && (fetchResult.binary != null)) {
                                        mImageCache.setBinaryToDiskCache(diskKeyString, fetchResult.binary);
                                        fetchResult.binary = null;
                                        avatar = mImageCache.getBitmapFromDiskCache(diskKeyString);
                                    }
                                } catch (Exception e) {
                                    PmoLog.e(TAG, e);
                                }
                                if (fetchResult != null) {
                                    fetchResult.binary = null;
                                }
                            }

                            // Scales to a finalDecodeSize square; if the helper returns null, the
                            // previous bitmap is kept.
                            Bitmap newAvatar = ThumbnailUtil.createRectThumbnail(mAppContext, avatar, finalDecodeSize, finalDecodeSize);
                            if (newAvatar != null)
                                avatar = newAvatar;

                            if (avatar != null) {
                                // The circle crop is applied before caching, so the memory entry
                                // holds the already cropped bitmap.
                                if (request.cropToCircle) {
                                    avatar = BitmapUtil.cropBitmapToCircle(avatar);
                                }
                                if (!mImageCache.setBitmapToMemCache(memKeyString, avatar)) {
                                    // 別スレッドでキャッシュデータが生成されている
                                    avatar = mImageCache.getBitmapFromMemCache(memKeyString);
                                }
                            }

                            // As in the thumbnail task, && binds tighter than ||. An interrupt or
                            // cancel resets the key to NOT_CACHED and skips the callback.
                            if (Thread.interrupted()
                                    || (fetchResult != null)
                                    && (fetchResult.fetchStatus == FetchStatus.CANCELED)) {
                                setCacheStatusFinished(memKeyString, FetchStatus.NOT_CACHED);
                                notifyConnectionFinished();
                                return;
                            }

                            final ResponseStatus response = (fetchResult != null) ?
                                    fetchResult.responseStatus : ResponseStatus.UNKNOWN;
                            // Unlike thumbnails, the avatar status depends only on whether a
                            // bitmap exists: null gives FAILED and anything else gives SUCCEEDED.
                            final FetchStatus result = (avatar == null) ?
                                    FetchStatus.FAILED : FetchStatus.SUCCEEDED;
                            setCacheStatusFinished(memKeyString, result);
                            final Bitmap bmpData = avatar;
                            // The callback is always posted; a null listener is only logged on the
                            // UI thread.
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener == null) {
                                        PmoLog.d(TAG, "listener == null");
                                    } else {
                                        listener.onAvatarImageFetched(new AvatarImageResult(request, result, response, bmpData));
                                    }
                                }
                            });
                            runErrorKeyString = null;
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                        if (runErrorKeyString != null) {
                            PmoLog.e(TAG, "runErrorKeyString: " + runErrorKeyString);
                            setCacheStatusFinished(runErrorKeyString, FetchStatus.NOT_CACHED);
                        }

                        notifyConnectionFinished();
                    }
                });
                // The task now owns the key, so the reset after the catch is skipped.
                errorKeyString = null;
            } else {
                return;
            }

        } catch (InterruptedException e) {
            PmoLog.d(TAG, "InterruptedException: " + e + " errorKeyString: " + errorKeyString);
            // Reached only after a stop(), when verifyExecutorPointer throws. The key was never
            // set to LOADING, and writing NOT_CACHED lets it be fetched after the next start().
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
            errorKeyString = null;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // A failure after the key was built but before submission leaves the key requestable
        // instead of stuck.
        if (errorKeyString != null) {
            PmoLog.e(TAG, "errorKeyString: " + errorKeyString);
            setCacheStatusFinished(errorKeyString, FetchStatus.NOT_CACHED);
        }
    }

}
