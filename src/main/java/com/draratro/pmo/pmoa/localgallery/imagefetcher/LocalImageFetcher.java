/*
 * Builds thumbnails of local image and video files, backed by the shared in-memory ImageCache, a
 * per-key status map and two fixed thread pools. Callers must call start() before posting
 * requests; stop() discards the pools, and posting then does nothing until start() runs again. A
 * cache miss is decoded on the decode pool, which records the outcome in mStatusMap. A cache hit
 * is handed on through the return pool. In both cases the listener is called through
 * mUiThreadHandler. getRequestStatus answers synchronously with the cached bitmap or with a broken
 * or loading placeholder chosen from the recorded status.
 */
package com.draratro.pmo.pmoa.localgallery.imagefetcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmowebimagecache.CacheKeyString;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageSize;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.ThumbnailUtil;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.draratro.tablet.PersonalSpace.R;

public class LocalImageFetcher {

    private static final String TAG = "LocalImageFetcher";
    
    /* Status */
    public static final int STATUS_UNKNOWN = 0;
    /**
     * These values are stored in mStatusMap and carried in results. STATUS_NOT_REQUESTED is
     * reported for keys that were never posted or whose finished bitmap has since left the cache.
     */
    public static final int STATUS_SUCCEEDED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_LOADING = 3;
    public static final int STATUS_NOT_REQUESTED = 4;
    
    /* Thread Pool */
    private static final int EXECUTOR_DECODE_THREADS = 5;
    /**
     * The decode pool runs createThumbnail; the return pool only relays cache hits to the handler.
     */
    private static final int EXECUTOR_RETURN_THREADS = 4;
    
    private Context mAppContext;
    
    /**
     * These are null until start() and are set back to null by stop(). postThumbnailImageRequest
     * refuses to submit work while either one is null.
     */
    private ExecutorService mDecodeExecutor = null;
    private ExecutorService mReturnExecutor = null;

    /**
     * A Handler made with the no-argument constructor binds to the Looper of the constructing
     * thread, so every listener callback runs on that thread.
     */
    private Handler mUiThreadHandler;
    
    private ImageCache mImageCache;
    /**
     * Keys come from getKeyString. Decode threads write the map while callers read it, so every
     * access synchronizes on the map itself. Entries are overwritten but never removed.
     */
    private HashMap<String, Integer> mStatusMap = new HashMap<String, Integer>();
    
    /* Constructer */

    public LocalImageFetcher(Context context) {
        // Any failure here is only logged, so the object can exist with null fields. The cache
        // helpers tolerate a null mImageCache.
        try{
            mAppContext = context.getApplicationContext();
            if(mAppContext == null) {
                throw new IllegalStateException("mAppContext == null");
            }
    
            // new Handler() throws on a thread without a Looper; that exception is caught below
            // and logged.
            mUiThreadHandler = new Handler();
            if(mUiThreadHandler == null) {
                throw new IllegalStateException("mUiThreadHandler == null");
            }
    
            mImageCache = ImageCache.getInstance();
            if(mImageCache == null) {
                throw new IllegalStateException("mImageCache == null");
            }
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        } catch(OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
    }
    
    /* Public Method */

    public void start() {
        try{
            // Only a missing pool is created, so calling start() again keeps the existing pools
            // and any queued work.
            if(mDecodeExecutor == null){
                mDecodeExecutor = Executors.newFixedThreadPool(EXECUTOR_DECODE_THREADS);
            }
    
            if(mReturnExecutor == null){
                mReturnExecutor = Executors.newFixedThreadPool(EXECUTOR_RETURN_THREADS);
            }
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        } catch(OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
    }
    
    public void stop() {
        try{
            if((mDecodeExecutor != null) && (mDecodeExecutor.isShutdown() == false)) {
                // shutdownNow interrupts running decodes and drops queued ones. Dropped requests
                // never call their listener, and their keys stay at STATUS_LOADING.
                mDecodeExecutor.shutdownNow();
            }
            // Nulling the field lets a later start() create a fresh pool.
            mDecodeExecutor = null;
    
            if((mReturnExecutor != null) && (mReturnExecutor.isShutdown() == false)) {
                mReturnExecutor.shutdownNow();
            }
            mReturnExecutor = null;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch(OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
    }
    
    public Bitmap getRectangularBrokenImage(int widthPixelSize, int heightPixelSize) {
        int backgroundColor = mAppContext.getResources().getColor(R.color.common_icon_background);
        return getRectangularBrokenImage(widthPixelSize, heightPixelSize, backgroundColor);
    }

    public Bitmap getRectangularBrokenImage(int widthPixelSize, int heightPixelSize, int backgroundColor) {
        Bitmap emptyImage = null;
        try {
            // The drawable is composed onto a background rectangle of the requested size. The
            // exception below only routes the failure to the catch, so this method returns null
            // after logging and does not throw.
            int iconPixelSize = FetchImageSize.getIconSizeInRectImage(widthPixelSize,
                    heightPixelSize);
            emptyImage = getRectangularResourceImage(R.drawable.img_thm_broken, iconPixelSize,
                    widthPixelSize, heightPixelSize, backgroundColor);
        
            if(emptyImage == null) {
                PmoLog.e(TAG, "getRectangularResourceImage() failed. RESOURCE: " + R.drawable.img_thm_broken);
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return emptyImage;
    }

    public Bitmap getRectangularLoadingImage(int width, int height) {
        int backgroundColor = mAppContext.getResources().getColor(R.color.common_icon_background);
        return getRectangularLoadingImage(width, height, backgroundColor);
    }
    
    public Bitmap getRectangularLoadingImage(int width, int height, int bgColor) {
        Bitmap bmpImage = null;
        try {
            // On OutOfMemoryError, half of the memory cache is evicted and the build is retried
            // once. If the second attempt also fails it is logged and null is returned.
            bmpImage = getEmptyRectImage(width, height, bgColor);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
            try {
                ImageCache.evictHalfFromMemCache();

                bmpImage = getEmptyRectImage(width, height, bgColor);
            } catch (Error err) {
                PmoLog.e(TAG, "Error: " + err);
            }
        }
        
        return bmpImage;
    }
    
    private Bitmap getEmptyRectImage(int width, int height, int bgColor) {
        Bitmap emptyRectImage = null;
        try {
            // The key is built from the size and the colour, so each distinct rectangle is built
            // once and then shared from the cache.
            String memKeyString = CacheKeyString.getEmptyRectKeyString(width, height, bgColor);
    
            if (TextUtils.isEmpty(memKeyString)) {
                throw new IllegalStateException("keyString is empty");
            }
    
            emptyRectImage = getBitmapFromMemoryCache(memKeyString);
    
            if (emptyRectImage == null) {
                emptyRectImage = ThumbnailUtil.createRectImage(width, height, bgColor);
    
                if (emptyRectImage == null) {
                    throw new IllegalStateException("emptyRectImage is invalid");
                }
    
                // When the cache refuses the new bitmap, it is dropped in favour of whatever the
                // cache holds under the key, which may be null.
                if (addBitmapToMemoryCache(memKeyString, emptyRectImage) == false) {
                    emptyRectImage = getBitmapFromMemoryCache(memKeyString);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        
        return emptyRectImage;
    }

    public Bitmap getRectangularResourceImage(int resourceId, int iconPixelSize,
            int widthPixelSize, int heightPixelSize, int backgroundColor) {
        Bitmap bmpImage = null;
        try {
            bmpImage = getRectangularResourceImageInternal(resourceId, iconPixelSize, widthPixelSize,
                    heightPixelSize, backgroundColor);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);

            // Same single retry after evicting half the cache, as in getRectangularLoadingImage.
            try {
                ImageCache.evictHalfFromMemCache();

                bmpImage = getRectangularResourceImageInternal(resourceId, iconPixelSize,
                        widthPixelSize, heightPixelSize, backgroundColor);
            } catch (Error err) {
                PmoLog.e(TAG, "Error: " + err);
            }
        }
        
        return bmpImage;
    }

    private Bitmap getRectangularResourceImageInternal(int resourceId, int iconPixelSize,
            int widthPixelSize, int heightPixelSize, int backgroundColor) {
        Bitmap resourceImage = null;
        try {
            // The key covers only the resource id and the rectangle size. A later call with the
            // same id and size gets the cached image whatever icon size or colour it passes.
            String keyString = CacheKeyString.getResourceKeyString(resourceId,
                    widthPixelSize, heightPixelSize, false);

            if (TextUtils.isEmpty(keyString)) {
                throw new IllegalStateException("keyString is empty");
            }

            resourceImage = getBitmapFromMemoryCache(keyString);
            if (resourceImage == null) {
                // リソースのアイコンをBitmapデコード
                Bitmap iconImage = BitmapUtil.decodeResource(mAppContext.getResources(), resourceId,
                        iconPixelSize, iconPixelSize);
                if (iconImage == null) {
                    throw new IllegalStateException("iconImage is invalid");
                }

                // アイコン付きの矩形画像を作成
                resourceImage = ThumbnailUtil.createRectImageWithIcon(iconImage, iconPixelSize,
                        widthPixelSize, heightPixelSize, backgroundColor);

                if (resourceImage == null) {
                    throw new IllegalStateException("resourceImage is invalid");
                }

                // キャッシュに登録
                if (addBitmapToMemoryCache(keyString, resourceImage) == false) {
                    resourceImage = getBitmapFromMemoryCache(keyString);

                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return resourceImage;
    }

    /**
     * Answers without decoding anything. A cache hit gives SUCCEEDED with the real bitmap;
     * otherwise the result's bitmap is a placeholder, so callers must check status before treating
     * it as the thumbnail.
     */
    public ThumbnailImageResult getRequestStatus(Context context, ThumbnailImageRequest request) {
        try {
            if (request == null) {
                PmoLog.e(TAG, "request == null");
                return null;
            }

            // MemoryCacheをチェックし、すでに登録済なら参照するThumbnailImageResultを返す
            String keyString = getKeyString(request);
            Bitmap cachedBmp = getBitmapFromMemoryCache(keyString);

            if (cachedBmp != null) {
                return new ThumbnailImageResult(request, STATUS_SUCCEEDED, cachedBmp);
            }

            // キャッシュに登録されていなければ、リクエストの状態を確認する
            int status;
            synchronized (mStatusMap) {
                if (mStatusMap.containsKey(keyString)) {
                    status = mStatusMap.get(keyString).intValue();
                } else {
                    status = STATUS_NOT_REQUESTED;
                }
                
                // 画像取得が終わっているにも関わらずキャッシュに登録されていなければ、
                // 1度ImageCacheから破棄されたことを意味する
                if (status == STATUS_SUCCEEDED) {
                    mStatusMap.put(keyString, STATUS_NOT_REQUESTED);
                    status = STATUS_NOT_REQUESTED;
                }
            }

            Bitmap bmpData = null;

            // FAILED gets the broken placeholder. LOADING and NOT_REQUESTED both get the loading
            // placeholder sized to the request.
            if (status == STATUS_FAILED) {
                bmpData = getRectangularBrokenImage(request.widthPixelSize, request.heightPixelSize);
            } else {
                bmpData = getRectangularLoadingImage(request.widthPixelSize, request.heightPixelSize);
            }

            return new ThumbnailImageResult(request, status, bmpData);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch(OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
        
        return null;
    }

    /**
     * Called on the mUiThreadHandler thread with the request, its final status and the bitmap,
     * which is null when the status is FAILED.
     */
    public interface OnFetchThumbnailImageListener {
        void onThumbnailImageFetched(ThumbnailImageResult result);
    }

    /**
     * The square variant decodes to a side equal to the smaller of the request's width and height.
     */
    public void postSquareThumbnailImageRequest(final ThumbnailImageRequest request,
            final OnFetchThumbnailImageListener listener, final Context context) {
        postThumbnailImageRequest(request, listener, context, true);
    }

    public void postRectThumbnailImageRequest(final ThumbnailImageRequest request,
            final OnFetchThumbnailImageListener listener, final Context context) {
        postThumbnailImageRequest(request, listener, context, false);
    }
    
    private void postThumbnailImageRequest(final ThumbnailImageRequest request,
            final OnFetchThumbnailImageListener listener, final Context context,
            final boolean isSquareRequested) {
        // The checks below throw only to reach the catch at the end. A null request, a null
        // listener or an unstarted fetcher is logged and never produces a callback.
        try {
            if (request == null) {
                throw new IllegalArgumentException("request == null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            if (mDecodeExecutor == null || mReturnExecutor == null) {
                throw new IllegalStateException("Executor == null");
            }
    
            final String keyString = getKeyString(request);
            final Bitmap cachedBmp = getBitmapFromMemoryCache(keyString);
            
            // もしMemoryCacheへの登録が完了していれば(==キャッシュに登録されていれば)、再度thumbnailのデコードを行わず復帰
            if (cachedBmp == null) {
                // デコード中であることを記録
                synchronized (mStatusMap) {
                    // LOADING is recorded before submitting, so a concurrent getRequestStatus
                    // reports loading. If submit is rejected by a shut-down pool, the outer catch
                    // logs it and the key stays LOADING.
                    mStatusMap.put(keyString, STATUS_LOADING);
                }
                
                mDecodeExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap thumbnail = null;
                            try {
                                // Requests for the same key are not merged; each post that misses
                                // the cache decodes on its own.
                                Bitmap tmpBmp = createThumbnail(request, context, isSquareRequested);
                                if (tmpBmp != null) {
                                    // 正しくデコードができていれば、memory cacheに登録する
                                    if (addBitmapToMemoryCache(keyString, tmpBmp) == true) {
                                        thumbnail = tmpBmp;
                                    } else {
                                        thumbnail = getBitmapFromMemoryCache(keyString);
                                    }
                                }
                            } catch (RejectedExecutionException e) {
                                PmoLog.e(TAG, e);
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                            int status;
                            // Status depends only on whether a bitmap was obtained: a decode
                            // failure and a refused cache add with no cached copy both count as
                            // STATUS_FAILED.
                            if (thumbnail == null) {
                                status = STATUS_FAILED;
                            } else {
                                status = STATUS_SUCCEEDED;
                            }
                            synchronized (mStatusMap) {
                                mStatusMap.put(keyString, status);
                            }
                            final int resultStatus = status;
                            final Bitmap bmpData = thumbnail;
                            // The status is written before the callback is posted, so a
                            // getRequestStatus run from inside the listener already sees the final
                            // status.
                            mUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ThumbnailImageResult result = new ThumbnailImageResult(request, resultStatus, bmpData);
                                    listener.onThumbnailImageFetched(result);
                                }
                            });
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                        catch (OutOfMemoryError e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                });
            } else {
                // Even a cache hit is delivered asynchronously through the handler, so the
                // listener never runs inside this call. mStatusMap is left unchanged on this path.
                mReturnExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mUiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ThumbnailImageResult result = new ThumbnailImageResult(request, STATUS_SUCCEEDED, cachedBmp);
                                listener.onThumbnailImageFetched(result);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        catch(OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns false when there is no cache, when the cache refuses the bitmap, or when
     * setBitmapToMemCache throws.
     */
    private boolean addBitmapToMemoryCache(String key, Bitmap value) {
        boolean result = false;
        try {
            if (mImageCache != null) {
                result = mImageCache.setBitmapToMemCache(key, value);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        
        return result;
    }
    
    /**
     * Nothing is caught here; every caller runs this inside its own try block.
     */
    private Bitmap getBitmapFromMemoryCache(String key) {
        Bitmap image = null;
        if (mImageCache != null) {
            image = mImageCache.getBitmapFromMemCache(key);
        }
        return image;
    }
    
    private Bitmap createThumbnail(ThumbnailImageRequest request, Context context,
            boolean isSquareRequested) {
        Bitmap thumbnail = null;
        try {
            if (request == null) {
                throw new IllegalArgumentException("request == null");
            }
    
            // userDataが文字列ならcontentIdとして使用し、それ以外は-1を指定
            long contentId = -1;
            if (request.userData != null && request.userData instanceof String) {
                String tmp = (String) request.userData;
                contentId = Long.valueOf(tmp);
            }
    
            // contentType 2 selects the video-file path; every other value, including
            // MEDIA_TYPE_IMAGE as sent by LocalImageUtil, takes the image-file path.
            if (request.contentType != 2) {
    
                if (isSquareRequested == true) {
                    // The square side is the smaller dimension: a 200x150 request decodes a
                    // 150x150 square.
                    thumbnail = ThumbnailUtil.createSquareBitmapFromImageFile(context, contentId, request.srcFilePath,
                                    Math.min(request.widthPixelSize, request.heightPixelSize), request.isSoundPhoto);
                } else {
                    thumbnail = ThumbnailUtil.createRectBitmapFromImageFile(context, contentId, request.srcFilePath,
                                    request.widthPixelSize, request.heightPixelSize, request.isSoundPhoto, true);
                }
    
            } else {
    
                if (isSquareRequested == true) {
                    thumbnail = ThumbnailUtil.createSquareBitmapFromVideoFile(context, contentId, request.srcFilePath,
                                    Math.min(request.widthPixelSize, request.heightPixelSize));
                } else {
                    thumbnail = ThumbnailUtil.createRectBitmapFromVideoFile(context, contentId, request.srcFilePath,
                            request.widthPixelSize, request.heightPixelSize, true);
                }
    
            }
        } catch (NumberFormatException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }
    
    /**
     * For example, "/a/b.jpg" at 200x200 with type 1 gives "local::/a/b.jpg::200::200::1". The
     * square flag, isSoundPhoto and userData are not part of the key, so square and rectangular
     * requests of equal size share one cache entry and one status.
     */
    private String getKeyString(ThumbnailImageRequest request) {
        return "local" + "::" + request.srcFilePath + "::" + request.widthPixelSize + "::"
                + request.heightPixelSize + "::" + request.contentType;
    }
    
}
