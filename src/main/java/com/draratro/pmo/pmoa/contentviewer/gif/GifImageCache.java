/*
 * Serves single GIF frame bitmaps through two cache levels: the superclass's in-memory bitmap
 * cache and PNG files in the GIF disk cache directory. getGifImage answers from memory only, while
 * postGifFrameImageRequest queues a background restore of the frame file into memory and records
 * its progress per key in mStatusMap, which getGifImage then reports. addBitmapToCache writes a
 * frame into both levels. Each entry is found by the string from getKeyString, which also names
 * the file, so writes and reads must use requests with the same content, frame and image size.
 */
package com.draratro.pmo.pmoa.contentviewer.gif;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

class GifImageCache extends PmoWebImageCache {

    // デバッグ用
    private static final String TAG = "GifImageCache";

    /**
     * LOADING, SUCCEEDED and FAILED are stored in mStatusMap, NOT_REQUESTED is reported for keys
     * with no entry, and UNKNOWN only when the lookup itself failed.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SUCCEEDED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_LOADING = 3;
    public static final int STATUS_NOT_REQUESTED = 4;

    /**
     * Written by fetch tasks and read by getGifImage callers on other threads, so every access
     * locks on the map itself; entries are overwritten but never removed here.
     */
    private HashMap<String, Integer> mStatusMap = new HashMap<String, Integer>();


    public GifImageCache(PmoBaseActivity activity) {
        super(activity);
    }


    public interface OnFetchGifImageListener {
        public void onGifImageFetched(GifFrameImageResult result);
    }


    //--------------------------------------------------------------------
    // GifFrameImage 取得

    public GifFrameImageResult getGifImage(GifFrameImageRequest request) {
        // Never waits. A memory hit returns the bitmap with SUCCEEDED; otherwise the image is null
        // and the status is the last recorded one. A null request or any error is logged and
        // yields UNKNOWN with no image.
        Bitmap image = null;
        int status = STATUS_UNKNOWN;
        try {
            if (request == null) {
                throw new IllegalArgumentException("request == null");
            }
            String keyString = getKeyString(request);
            image = getBitmapFromMemoryCache(keyString);
            if (image != null) {
                // 画像取得成功
                status = STATUS_SUCCEEDED;
            } else {
                synchronized (mStatusMap) {
                    // 非同期処理の状態を確認
                    if (mStatusMap.containsKey(keyString)) {
                        status = mStatusMap.get(keyString).intValue();
                    } else {
                        // 非同期処理は未要求
                        status = STATUS_NOT_REQUESTED;
                    }
                    // The worker reported success but memory no longer holds the bitmap, so
                    // NOT_REQUESTED tells the caller to post again rather than wait.
                    if (status == STATUS_SUCCEEDED) {
                        // 非同期処理は未要求扱いにして再要求が可能なようにする
                        mStatusMap.put(keyString, STATUS_NOT_REQUESTED);
                        status = STATUS_NOT_REQUESTED;
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
        return new GifFrameImageResult(request, status, image);
    }

    /**
     * Returns true only for a memory hit, when nothing is queued. Otherwise it marks the key
     * LOADING and submits a task that restores the frame file and records SUCCEEDED or FAILED. A
     * null request or a missing executor is logged and returns false, and each repeated post for
     * one key queues another task.
     */
    public boolean postGifFrameImageRequest(final GifFrameImageRequest request) {
        boolean cacheFound = false;
        try {
            if (request == null) {
                throw new IllegalArgumentException("request == null");
            }
            if (mFetchExecutor == null || mReturnExecutor == null) {
                throw new IllegalStateException("Executor == null");
            }

            // メモリキャッシュを取得
            final String keyString = getKeyString(request);
            Bitmap image = getBitmapFromMemoryCache(keyString);
            if (image != null) {
                // メモリキャッシュが見つかった場合は何もせずに終了
                cacheFound = true;
            } else {
                // Stored before submit, so a getGifImage call in between already sees the request
                // as pending.
                synchronized (mStatusMap) {
                    // ステータスを「要求中」にする
                    mStatusMap.put(keyString, STATUS_LOADING);
                }

                // 非同期処理にポスト
                mFetchExecutor.submit(new Runnable() {
                    public void run() {
                        try {
                            int status = restoreBitmapFromCacheFile(keyString, request);
                            // 非同期処理の状態を更新
                            synchronized (mStatusMap) {
                                mStatusMap.put(keyString, status);
                            }
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        } catch (OutOfMemoryError e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                });
            }
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "IllegalStateException: " + e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
        }
        return cacheFound;
    }


    //--------------------------------------------------------------------
    // キャッシュの追加

    public boolean addBitmapToCache(GifFrameImageRequest request, Bitmap gifBitmap) {
        // The PNG file is written first and memory is updated only if that write succeeded; any
        // failure, including a null request, is logged and returns false. The result is the memory
        // cache's answer, so a successful file write can still return false.
        boolean result = false;
        try {
            // メモリキャッシュとディスクキャッシュ両方に追加する
            String keyString = getKeyString(request);
            // ファイルキャッシュに保存
            File cacheFile = getCacheFile(keyString);
            if (cacheFile == null) {
                throw new IllegalStateException("cacheFile == null");
            }
            saveBitmapToCacheFile(gifBitmap, cacheFile);
            // メモリキャッシュに保存
            result = addBitmapToMemoryCache(keyString, gifBitmap);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }


    //--------------------------------------------------------------------
    // ファイルキャッシュからの画像復帰

    private int restoreBitmapFromCacheFile(String keyString, GifFrameImageRequest request) {
        // Drops to FAILED whenever no bitmap ends up available: no cache directory, no file for
        // the key, a null decode or an error. The file is decoded at the request's decodeWidth and
        // decodeHeight.
        int status = STATUS_SUCCEEDED;
        Bitmap thumbnail = null;

        try {
            File cacheFile = getCacheFile(keyString);
            if (cacheFile == null) {
                throw new IllegalStateException("cacheFile == null");
            }
            if (!cacheFile.exists()) {
                throw new FileNotFoundException("cacheFile: " + cacheFile.getAbsolutePath());
            }
            Bitmap tmpBmp = BitmapUtil.decodeGifFrameFile(cacheFile.getAbsolutePath(), request.decodeWidth, request.decodeHeight);
            // If another task stored this key first, the add is refused and the stored bitmap is
            // read back; a null read-back also counts as FAILED.
            if (tmpBmp != null) {
                // 復帰したBitmapをメモリキャッシュに追加する
                if (addBitmapToMemoryCache(keyString, tmpBmp)) {
                    thumbnail = tmpBmp;
                } else {
                    // 既にメモリキャッシュに存在する場合
                    thumbnail = getBitmapFromMemoryCache(keyString);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (thumbnail == null) {
            status = STATUS_FAILED;
        }

        return status;
    }


    //--------------------------------------------------------------------
    // ストレージキャッシュの保存

    private static void saveBitmapToCacheFile(Bitmap srcBitmap, File dstFile) throws FileNotFoundException, IOException {
        // A false return from compress becomes IOException, and the finally block closes the
        // stream on success and failure alike; errors go to the caller.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstFile);
            boolean result = srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (!result) {
                throw new IOException("Bitmap#compress(PNG) failed. file: " + dstFile.getAbsolutePath());
            }
            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }


    //--------------------------------------------------------------------
    // メモリキャッシュの追加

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


    //--------------------------------------------------------------------
    // メモリキャッシュの取得

    private Bitmap getBitmapFromMemoryCache(String key) {
        Bitmap image = null;
        if (mImageCache != null) {
            image = mImageCache.getBitmapFromMemCache(key);
        }
        return image;
    }


    //--------------------------------------------------------------------
    // Utility methods

    private static String getKeyString(GifFrameImageRequest request) {
        // The decode size is not part of the key, so requests differing only there share one
        // entry. Example: id 42, frame 3, mModifiedDate value 1000 and size 320x240 give
        // "gif::42(3)::1000::320::240".
        return  "gif::" + request.content.mId                   +   // ID      -> contentId
                "(" + request.frameIndex + ")"                  +   // FRAME   -> frameIndex
                "::" + request.content.mModifiedDate            +   // MODIFY  -> 最終更新日時
                "::" + request.imageWidth                       +   // WIDTH   -> 画像幅
                "::" + request.imageHeight;                         // HEIGHT  -> 画像高さ
    }

    private static File getCacheFile(GifFrameImageRequest request) {
        String keyString = getKeyString(request);
        return getCacheFile(keyString);
    }

    /**
     * The key above becomes "gif__42(3)__1000__320__240.tmp". When the directory can't be obtained
     * this logs and returns null, which callers treat as an error.
     */
    private static File getCacheFile(String keyString) {
        File cacheFile = null;
        try {
            File cacheDir = DiskCacheController.getOrCreateCacheDir(DiskCacheController.DirId.GIF);
            cacheFile = new File(cacheDir, keyString.replace('-', '_').replace(':', '_').replace('.', '_').replace(' ', '_') + ".tmp");
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return cacheFile;
    }

}
