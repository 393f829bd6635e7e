/*
 * Keeps images in two cache levels: an in-memory LruCache of Bitmaps keyed by the caller's URL or
 * ID, and a DiskLruCache whose keys are the MD5 hex of that same string. getInstance lazily builds
 * one shared instance and, whenever the disk cache is null or closed, hands an ImageCacheTask the
 * request to open it. Memory operations are guarded by LOCK_MEMORY_CACHE and disk reads and writes
 * by LOCK_DISK_CACHE. Lifecycle operations (open, clear, flush, close) take the class monitor
 * first and then the disk lock. Disk writers throw to the caller when the disk cache is not open,
 * while readers log the failure and return null or false.
 */
package com.draratro.pmo.pmoa.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.exception.CacheNotFoundException;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *  イメージキャッシュ管理クラス
 *  
 */
public class ImageCache {

    //*********************************
    // Definition of Constants
    //*********************************

    static final private String TAG = "ImageCache";
                                                    
    /**
     * Size in bytes of every BufferedInput/OutputStream wrapper and of each copy loop's scratch
     * buffer, so one loop pass moves at most 1024 bytes.
     */
    static final private int TEMP_BUFFER_SIZE = 1024;
    /**
     * Share of the device's maximum heap, in percent, that decideMemCacheSizeBytes gives to the
     * memory cache.
     */
    static final private long MEM_CACHE_SIZE_PERCENT = 40;
    
    // Disk キャッシュ エントリのインデックス
    static final private int DISK_CACHE_INDEX = 0;

    //*********************************
    // Definition of Members
    //*********************************

    static final private Object LOCK_DISK_CACHE = new Object();
    /**
     * Kept apart from LOCK_DISK_CACHE so memory lookups never wait behind disk I/O; both locks are
     * static, so they are shared by every instance.
     */
    static final private Object LOCK_MEMORY_CACHE = new Object();

    // Disk キャッシュ
    private DiskLruCache mDiskLruCache;
    // Disk キャッシュ ディレクトリ
    private File mDiskCacheDir;
    // Disk キャッシュメモリサイズ[Bytes]
    private long mDiskCacheSizeBytes;

    // キャッシュ (key : 画像URL or 画像ID, value : 画像)
    private LruCache<String, Bitmap> mMemLruCache;
    // Mem キャッシュメモリサイズ[Bytes]
    private int mMemCacheSizeBytes;

    // キャッシュのインスタンス
    static private volatile ImageCache sInstance = null;

    //*********************************
    // Definition of Methods
    //*********************************

    // デフォルトコンストラクタ
    public ImageCache() throws IllegalArgumentException, IllegalStateException, IOException {
        PmoLog.v(TAG);

        // The context is only used to read the maximum heap size for the memory cache budget.
        Context context = PmoApplication.getAppContext();

        // キャッシュ ディレクトリの取得
        mDiskCacheDir = DiskCacheController.getOrCreateCacheDir(DiskCacheController.DirId.IMAGES);

        // キャッシュ サイズの決定
        mDiskCacheSizeBytes = decideDiskCacheSizeBytes(mDiskCacheDir);
        // With a 256 MB maximum heap this is 268435456 * 40 / 100 = 107374182 bytes, and
        // BitmapLruCache receives that figure as its max size.
        mMemCacheSizeBytes = decideMemCacheSizeBytes(context);

        // LruCacheを初期化する（key : 画像URL or 画像ID, value : 画像）
        // LRU (Least Recently Used) : 最近使われていないものに関しては破棄する
        mMemLruCache = new BitmapLruCache(mMemCacheSizeBytes);

        // キャッシュ設定ログ出力
        dumpCacheSettingsIfDebug(mMemCacheSizeBytes, mDiskCacheSizeBytes, mDiskCacheDir);
        dumpHeapSizeIfDebug();
    }

    private static void dumpCacheSettingsIfDebug(
            final int memCacheSizeBytes, final long diskCacheSizeBytes, final File diskCacheDir) {
    }

    private static void dumpHeapSizeIfDebug() {
    }

    /**
     * Double-checked creation on the volatile sInstance builds at most one instance; construction
     * errors such as IOException propagate to the caller and leave sInstance null.
     */
    public static ImageCache getInstance() throws IllegalArgumentException, IllegalStateException, IOException {
        PmoLog.v(TAG);

        if (sInstance == null) {
            synchronized (ImageCache.class) {
                if (sInstance == null) {
                    // インスタンスの作成
                    sInstance = new ImageCache();
                }
            }
        }

        // イメージ キャッシュ初期化
        synchronized (ImageCache.class) {
            // Runs on every call, not only on first creation, so calling getInstance after close()
            // or a failed open asks for the disk cache to be opened again; callers should not
            // assume the disk cache is already open when this returns.
            if (sInstance.mDiskLruCache == null || sInstance.mDiskLruCache.isClosed()) {
                new ImageCacheTask(sInstance).startOpenCacheTask(null);
            }
        }

        return sInstance;
    }

    // ディスクキャッシュをフラッシュする
    public static void flushImageCache()
    {
        // Does nothing when no instance exists yet; it never creates one just to flush.
        PmoLog.v(TAG);

        // イメージ ディスクキャッシュのフラッシュ
        synchronized (ImageCache.class) {
            if (sInstance != null)
                new ImageCacheTask(sInstance).startFlushCacheTask(null);
        }
    }

    /**
     * メモリイメージキャッシュの使用メモリサイズを下げる。
     */
    public static void evictHalfFromMemCache() {
        // Takes the class monitor so sInstance cannot change between the null check and the trim.
        synchronized (ImageCache.class) {
            if (null != sInstance) {
                // 最大サイズの半分までキャッシュを削除する。
                sInstance.trimToSizeFromMemCache(sInstance.mMemCacheSizeBytes / 2);
            }
        }
    }

    /**
     * メモリイメージキャッシュの使用メモリを全て開放する。
     */
    public static void evictAllFromMemCache() {
        synchronized (ImageCache.class) {
            if (null != sInstance) {
                // LruCache.trimToSize keeps evicting while the size exceeds the limit, and no size
                // is below -1, so every entry is removed.
                sInstance.trimToSizeFromMemCache(-1);  // 全キャッシュを削除する。
            }
        }
    }

    /**
     * Chooses the disk cache size from the total capacity of the cache directory's volume, not its
     * free space; a 16 GB volume gets 96 MB and a 700 MB volume gets 48 MB.
     */
    private static int decideDiskCacheSizeBytes(final File cacheDirectory) {
        long diskSpaceBytes = cacheDirectory.getTotalSpace();

        // 端末のストレージサイズで分岐
        if (diskSpaceBytes > 1024L * 1024L * 1024L) {
            // 1GB を超える場合
            return 96 * 1024 * 1024;

        } else if (diskSpaceBytes > 512L * 1024L * 1024L) {
            // 512MB を超える場合
            return 48 * 1024 * 1024;
        } else {
            // Volumes of 512 MB or less, including a reported total of 0, get 24 MB.
            return 24 * 1024 * 1024;
        }
    }

    private static int decideMemCacheSizeBytes(final Context context) {

        // The heap figure is in megabytes, and the next line converts it to bytes.
        long maxHeapMegaBytes = DeviceUtil.getMaxHeapMegaBytes(context);

        // The multiplication happens in long because maxHeapMegaBytes is long, so it cannot
        // overflow before the division; only the final result is narrowed to int.
        return (int) (1024 * 1024 * maxHeapMegaBytes * MEM_CACHE_SIZE_PERCENT / 100);
    }

    // Disk キャッシュの初期化
    public void initDiskCache() {
        // Opens the disk cache only when it is null or closed, so repeated calls do not reopen it.
        // The lock order is the class monitor, then LOCK_DISK_CACHE, the same order clearCache,
        // flush and close use, which keeps them from deadlocking with one another.
        PmoLog.d(TAG);

        // 二重オープンブロック

        synchronized (ImageCache.class) {

            synchronized (LOCK_DISK_CACHE) {

                if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                    try {
                        File diskCacheDir = mDiskCacheDir;

                        // A null directory throws IllegalArgumentException, which the catches
                        // below do not handle, so it reaches the caller.
                        validateFile(diskCacheDir);

                        if (!diskCacheDir.exists()) {
                            // ディレクトリが存在しない場合
                            diskCacheDir.mkdirs();

                            // The usable-space check runs only when the directory has just been
                            // created; an existing directory skips it.
                            if (diskCacheDir.getUsableSpace() < mDiskCacheSizeBytes) {
                                // 使用量可能エリアを超えている場合
                                throw new IllegalStateException("usableSpace: " + diskCacheDir.getUsableSpace());
                            }

                        }

                        // Catches both a failed mkdirs and a path that exists but is a regular
                        // file.
                        if (!diskCacheDir.isDirectory() || !diskCacheDir.exists()) {
                            // 該当ディレクトリが存在しない場合
                            throw new IllegalStateException("invalid diskCacheDir: " + diskCacheDir);
                        }

                        // Opens with app version 1 and one value per entry, which is why every
                        // read and write uses index 0; mDiskCacheSizeBytes is the limit beyond
                        // which DiskLruCache evicts entries.
                        mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mDiskCacheSizeBytes);

                    } catch (IllegalStateException e) {
                        PmoLog.e(TAG, e);
                        // Null means "not open", which validateDiskCacheOpened rejects and
                        // getInstance treats as a reason to request another open.
                        mDiskLruCache = null;

                    } catch (IOException e) {
                        PmoLog.e(TAG, e);
                        mDiskLruCache = null;

                    }
                }

            }
        }
    }

    /**
     * Stores raw bytes under the MD5 hash of key. Validation errors and I/O errors in the copy
     * propagate to the caller, while failures while closing streams are only logged.
     */
    public void setBinaryToDiskCache(String key, byte[] byteArray) throws IllegalArgumentException,
            IllegalStateException, IOException {
        InputStream       is  = null;
        BufferedInputStream bis = null;
        OutputStream     os  = null;
        BufferedOutputStream bos = null;
        DiskLruCache.Editor editor = null;

        synchronized (LOCK_DISK_CACHE) {
            try {
                /**********************************
                 *  InputStreamを定義する
                 **********************************/
                validateKey(key);
                validateByteArray(byteArray);
                validateDiskCacheOpened(mDiskLruCache);

                String hashKeyForDisk = getHashKeyForDiskCache(key);
                // edit returns null when this entry already has an edit in progress; the method
                // then returns without writing and without an error.
                editor = mDiskLruCache.edit(hashKeyForDisk);

                if (editor == null) {
                    return;
                }

                is = new ByteArrayInputStream(byteArray);
                bis = new BufferedInputStream(is, TEMP_BUFFER_SIZE);

                /**********************************
                 *  OutputStreamを定義する
                 **********************************/
                os = editor.newOutputStream(0);
                bos = new BufferedOutputStream(os, TEMP_BUFFER_SIZE);

                /**********************************
                 *  InputStreamをもとに
                 * OutputStreamに書き出す
                 **********************************/
                byte[] buffer = new byte[TEMP_BUFFER_SIZE];

                int size;

                while((size = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, size);
                }

                bos.flush();

                // The commit makes the new value visible to readers. Nulling the editor afterwards
                // tells the finally block not to abort, while any exception before this point
                // leaves it set so the partial write is discarded.
                editor.commit();
                editor = null;

            } finally {

                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException e) {
                    // Logs close and abort failures without rethrowing them, so they never replace
                    // an exception coming from the try body.
                    PmoLog.e(TAG, "key: " + key, e);
                }
            }
        }
    }

    /**
     * Encodes the bitmap as PNG whatever its source format; PNG is lossless, so the quality
     * argument 100 has no effect. getBitmapFromDiskCache later decodes this data with
     * BitmapFactory.
     */
    public void setBitmapToDiskCache(String bitmapUrl, Bitmap bitmap) throws IllegalArgumentException,
            IllegalStateException, IOException {
        OutputStream os = null;
        BufferedOutputStream bos = null;
        DiskLruCache.Editor editor = null;

        synchronized (LOCK_DISK_CACHE) {

            try {
                validateKey(bitmapUrl);
                validateBitmap(bitmap);
                validateDiskCacheOpened(mDiskLruCache);

                String hashKeyForDisk = getHashKeyForDiskCache(bitmapUrl);
                editor = mDiskLruCache.edit(hashKeyForDisk);

                // Another edit on the same key is open, so this write is skipped silently.
                if (editor == null) {
                    return;
                }

                os = editor.newOutputStream(0);
                // バッファーサイズは固定の1024を利用
                bos = new BufferedOutputStream(os, TEMP_BUFFER_SIZE);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();

                // Commit, then clear the editor so the finally block does not abort the stored
                // entry.
                editor.commit();
                editor = null;

            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException e) {
                    PmoLog.e(TAG, "key: " + bitmapUrl, e);
                }
            }
        }
    }

    // ファイルを直接ディスクキャッシュに入れるためのメソッド
    public void copyFileToDiskCache(String bitmapUrl, File srcFile) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Copies the file's bytes into the entry unchanged, with no decoding or re-encoding, so
        // the cached data has the source file's format.
        PmoLog.v(TAG, "key: " + bitmapUrl);

        InputStream is = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        DiskLruCache.Editor editor = null;

        synchronized (LOCK_DISK_CACHE) {

            try {
                validateKey(bitmapUrl);
                // Rejects null, missing paths and directories, since isFile is false for all
                // three.
                validateFileExists(srcFile);
                validateDiskCacheOpened(mDiskLruCache);

                String hashKeyForDisk = getHashKeyForDiskCache(bitmapUrl);
                editor = mDiskLruCache.edit(hashKeyForDisk);

                // A concurrent edit on this key means the copy is skipped without an error.
                if (editor == null) {
                    return;
                }

                is = new FileInputStream(srcFile);
                bis = new BufferedInputStream(is, TEMP_BUFFER_SIZE);

                os = editor.newOutputStream(0);
                bos = new BufferedOutputStream(os, TEMP_BUFFER_SIZE);

                byte[] buffer = new byte[TEMP_BUFFER_SIZE];

                int size;
                while ((size = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, size);
                }

                bos.flush();
                // Committing before the editor is cleared follows the same abort-on-failure rule
                // as setBinaryToDiskCache.
                editor.commit();
                editor = null;

            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException e) {
                    PmoLog.e(TAG, "key: " + bitmapUrl, e);
                }
            }
        }
    }

    /**
     * Returns true only when the whole entry has been copied and flushed into desFile. A cache
     * miss, a closed cache, an invalid argument and any I/O error are all logged and give false,
     * so no exception reaches the caller.
     */
    public boolean copyFileFromDiskCache(String bitmapUrl, File desFile) {
        PmoLog.v(TAG, "key: " + bitmapUrl);

        // Diskから画像をinputstreamを取得
        InputStream diskisw = null;
        DiskLruCache.Snapshot snapshotForDisk = null;

        // 出力ストリーム
        FileOutputStream fos = null;
        BufferedInputStream bufisw = null;
        BufferedOutputStream bufos = null;

        // 成否判定
        boolean result = false;

        synchronized (LOCK_DISK_CACHE) {

            try {
                validateKey(bitmapUrl);
                validateFile(desFile);
                validateDiskCacheOpened(mDiskLruCache);

                /**********************************
                 *  InputStreamを定義する
                 **********************************/
                String hashKeyForDisk = getHashKeyForDiskCache(bitmapUrl);
                // get returns null when no complete entry exists for this hash.
                snapshotForDisk = mDiskLruCache.get(hashKeyForDisk);

                // A miss is signalled by an exception so that it jumps straight to its own catch,
                // which logs at verbose level because a miss is expected.
                if (snapshotForDisk == null) {
                    // ID：xxx が存在しない場合
                    throw new CacheNotFoundException("cache not found");
                }

                diskisw = snapshotForDisk.getInputStream(0);
                validateInputStream(diskisw);

                /**********************************
                 *  OutputStreamを定義する
                 **********************************/
                fos = new FileOutputStream(desFile);
                bufisw = new BufferedInputStream(diskisw, TEMP_BUFFER_SIZE);
                bufos = new BufferedOutputStream(fos, TEMP_BUFFER_SIZE);

                /**********************************
                 *  InputStreamをもとに
                 * OutputStreamに書き出す
                 **********************************/
                byte[] buffer = new byte[TEMP_BUFFER_SIZE];

                int size;

                // 読み込むバイトがなくなるまで
                while ((size = bufisw.read(buffer)) != -1) {
                    bufos.write(buffer, 0, size);
                }

                bufos.flush();

                // Only set once the loop and flush have finished, so any earlier throw leaves the
                // result false.
                result = true;

            } catch (CacheNotFoundException e) {
                PmoLog.v(TAG, "key: " + bitmapUrl, e);

            } catch (IOException e) {
                PmoLog.e(TAG, "key: " + bitmapUrl, e);

            } catch (Exception e) {
                PmoLog.e(TAG, "key: " + bitmapUrl, e);

            } finally {
                try {
                    /**********************************
                     * 全てのストリームを閉じる
                     **********************************/

                    // snapshotを閉じる
                    if (snapshotForDisk != null) {
                        // Snapshot.close also closes the entry's input streams, so closing diskisw
                        // afterwards is harmless.
                        snapshotForDisk.close();
                    }

                    if (diskisw != null) {
                        diskisw.close();
                    }

                    if (bufisw != null) {
                        bufisw.close();
                    }

                    if (fos != null) {
                        fos.close();
                    }

                    if (bufos != null) {
                        bufos.close();
                    }

                } catch (IOException e) {
                    PmoLog.e(TAG, "key: " + bitmapUrl, e);
                }
            }

            return result;

        }
    }

    // 画像のみを扱うのでvalueはBitmapとする
    public boolean setBitmapToMemCache(String bitmapUrl, Bitmap bitmap) {

        // Returns true only when the key was absent and the bitmap was inserted. An existing entry
        // is kept rather than replaced, and the get call also marks that entry as recently used.
        boolean result = false;

        try {
            validateKey(bitmapUrl);
            validateBitmap(bitmap);

            synchronized (LOCK_MEMORY_CACHE) {

                // Can only be null if construction did not finish; the exception is caught below
                // and turns into a false result.
                if (mMemLruCache == null) {
                    throw new IllegalStateException("mMemLruCache == null");
                }

                if (mMemLruCache.get(bitmapUrl) == null) {
                    mMemLruCache.put(bitmapUrl, bitmap);
                    result = true;
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, "key: " + bitmapUrl, e);
        }

        return result;
    }

    // 対象のキーの画像を失効
    public void removeBitmapFromMemCache(String bitmapUrl) {

        try {
            validateKey(bitmapUrl);

            synchronized (LOCK_MEMORY_CACHE) {

                if (mMemLruCache == null) {
                    throw new IllegalStateException("mMemLruCache == null");
                }

                // Removing a key that is not cached does nothing.
                mMemLruCache.remove(bitmapUrl);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, "key: " + bitmapUrl, e);
        }
    }

    /**
     * メモリキャッシュの破棄を行う。
     */
    public void trimToSizeFromMemCache(int maxSize) {
        // Evicts least-recently-used entries until the size is at most maxSize without changing
        // the configured max size; a negative value empties the cache, and a null cache is skipped
        // quietly.
        PmoLog.d(TAG, "maxSize: " + maxSize);

        try {
            synchronized (LOCK_MEMORY_CACHE) {

                if (mMemLruCache != null) {
                    PmoLog.v(TAG, "[MemoryCache]" + " size:" + mMemLruCache.size() + " maxSize:" + mMemLruCache.maxSize());
                    mMemLruCache.trimToSize(maxSize);
                    PmoLog.v(TAG, "[MemoryCache]" + " size:" + mMemLruCache.size() + " maxSize:" + mMemLruCache.maxSize());
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

    }

    /**
     * Returns null on a miss, an empty key or any failure, and a hit also moves the entry to
     * most-recently-used.
     */
    public Bitmap getBitmapFromMemCache(String bitmapUrl) {

        Bitmap cacheOfBitmap = null;

        try {
            validateKey(bitmapUrl);

            synchronized (LOCK_MEMORY_CACHE) {

                if (mMemLruCache == null) {
                    throw new IllegalStateException("mMemLruCache == null");
                }

                cacheOfBitmap = mMemLruCache.get(bitmapUrl);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, "key: " + bitmapUrl, e);
        }

        return cacheOfBitmap;
    }

    // 対象のキーのディスクキャッシュを取得
    public Bitmap getBitmapFromDiskCache(String bitmapUrl) {
        // ディスクキャッシュ
        InputStream diskisw = null;
        DiskLruCache.Snapshot snapshotForDisk = null;
        BufferedInputStream bufisw = null;
        Bitmap cacheOfBitmap = null;

        synchronized (LOCK_DISK_CACHE) {

            try {
                validateKey(bitmapUrl);
                validateDiskCacheOpened(mDiskLruCache);

                String hashKeyForDisk = getHashKeyForDiskCache(bitmapUrl);
                snapshotForDisk = mDiskLruCache.get(hashKeyForDisk);

                if (snapshotForDisk == null) {
                    // ID：xxx が存在しない場合
                    throw new CacheNotFoundException("cache not found");
                }

                diskisw = snapshotForDisk.getInputStream(0);
                validateInputStream(diskisw);

                bufisw = new BufferedInputStream(diskisw, TEMP_BUFFER_SIZE);
                // decodeStream returns null when the stored bytes are not a decodable image, and
                // that null is returned as it is.
                cacheOfBitmap = BitmapFactory.decodeStream(bufisw);

            } catch (CacheNotFoundException e) {
                // Expected misses are logged at verbose level with only the message and no stack
                // trace.
                PmoLog.v(TAG, "key: " + bitmapUrl + " " + e.getMessage());

            } catch (IOException e) {
                PmoLog.e(TAG, "key: " + bitmapUrl, e);

            } catch (Exception e) {
                PmoLog.e(TAG, "key: " + bitmapUrl, e);

            } finally {
                try {
                    /**********************************
                     * 全てのストリームを閉じる
                     **********************************/

                    // snapshotを閉じる
                    if (snapshotForDisk != null) {
                        snapshotForDisk.close();
                    }

                    if (diskisw != null) {
                        diskisw.close();
                    }

                    if (bufisw != null) {
                        bufisw.close();
                    }

                } catch (IOException e) {
                    PmoLog.e(TAG, "key: " + bitmapUrl, e);
                }
            }

            return cacheOfBitmap;

        }
    }

    /**
     * Clears both levels. evictAllFromMemCache works on sInstance rather than on this object, and
     * re-entering the class monitor is allowed because Java monitors are reentrant.
     */
    public void clearCache() {
        PmoLog.d(TAG);

        synchronized (ImageCache.class) {

            evictAllFromMemCache();

            synchronized(LOCK_DISK_CACHE) {
                // ディスクキャッシュの初期化
                if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                    try {
                        // delete closes the cache and removes its files, so the instance cannot be
                        // used afterwards.
                        mDiskLruCache.delete();
                    } catch (IOException e) {
                        PmoLog.e(TAG, e);
                    }

                    // Nulling the field makes initDiskCache pass its null check and open a fresh,
                    // empty cache in the same directory.
                    mDiskLruCache = null;
                    // 再度生成し直す
                    initDiskCache();
                }

            }
        }
    }

    public void flush() {
        PmoLog.v(TAG);

        // Writes the DiskLruCache journal to disk; a null cache is skipped.
        synchronized (ImageCache.class) {

            synchronized (LOCK_DISK_CACHE) {
                if (mDiskLruCache != null) {
                    try {
                        mDiskLruCache.flush();
                    } catch (IOException e) {
                        PmoLog.e(TAG, e);
                    }
                }
            }
        }
    }

    public void close() {
        PmoLog.d(TAG);

        // The field is cleared only after a successful close, and a later getInstance call sees
        // the null and requests a reopen.
        synchronized (ImageCache.class) {

            synchronized (LOCK_DISK_CACHE) {
                if (mDiskLruCache != null) {
                    try {
                        if (!mDiskLruCache.isClosed()) {
                            mDiskLruCache.close();
                            mDiskLruCache = null;
                        }
                    } catch (IOException e) {
                        PmoLog.e(TAG, e);
                    }
                }
            }
        }
    }

    // すべてのキャッシュ終了
    public void clean() {
        // The order matters. initDiskCache first ensures the disk cache is open so that
        // clearCache's "is open" check passes and the files are really deleted. clearCache then
        // reopens an empty cache, and close shuts it. If opening fails, only the memory cache is
        // cleared.
        PmoLog.d(TAG);

        synchronized (ImageCache.class) {

            // ディスクキャッシュ再生成
            initDiskCache();

            // クリアとして初期化へと近づける
            clearCache();

            // 現在のキャッシュを閉じる
            close();
        }
    }

    // diskcacheのkeyをUrlからhashにして保持する
    private static String getHashKeyForDiskCache(String key) {
        // Hashing maps any URL, whatever its length or characters, to a fixed 32-character
        // lowercase hex key for DiskLruCache.
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            PmoLog.e(TAG, e);
            // The fallback hashCode may be negative and shorter, so keys made through this path
            // differ from the MD5 ones for the same input.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < bytes.length; ++idx) {
            // Masking turns the signed byte into 0..255; for example byte -1 becomes 255, which
            // prints as "ff".
            int val = bytes[idx] & 0xff;
            if (val < 0x10) {
                // Pads single-digit values so each byte always takes two characters; for example
                // 0x0a is written as "0a", not "a".
                builder.append("0");
            }
            builder.append(Integer.toHexString(val));
        }
        return builder.toString();
    }

    private static void validateKey(final String key) throws IllegalArgumentException {
        // TextUtils.isEmpty treats both null and "" as empty, so neither can reach the hashing or
        // the LruCache.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key == empty");
        }
    }

    private static void validateByteArray(final byte[] byteArray) throws IllegalArgumentException {
        if (byteArray == null) {
            throw new IllegalArgumentException("byteArray == null");
        }
        // A zero-length array would make the copy loop commit an empty entry, so it is rejected
        // before an editor is opened.
        if (byteArray.length == 0) {
            throw new IllegalArgumentException("byteArray.length == 0");
        }
    }

    private static void validateBitmap(final Bitmap bitmap) throws IllegalArgumentException {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap == null");
        }
    }

    private static void validateFile(final File file) throws IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file == null");
        }
    }

    private static void validateFileExists(final File file) throws IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file == null");
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException("!file.isFile() : " + file.getAbsolutePath());
        }
    }

    /**
     * Thrown as IllegalStateException because a missing stream means the cache entry is unusable,
     * not that the caller passed a bad argument.
     */
    private static void validateInputStream(final InputStream inputStream) throws IllegalStateException {
        if (inputStream == null) {
            throw new IllegalStateException("inputStream == null");
        }
    }

    /**
     * Used by every disk read and write: a cache that never opened (null) and one that has been
     * closed or deleted are both rejected before any hashing or editing.
     */
    private static void validateDiskCacheOpened(final DiskLruCache diskCache) throws IllegalStateException {
        if (diskCache == null) {
            throw new IllegalStateException("diskCache == null");
        }
        if (diskCache.isClosed()) {
            throw new IllegalStateException("diskCache.isClosed()");
        }
    }
}
