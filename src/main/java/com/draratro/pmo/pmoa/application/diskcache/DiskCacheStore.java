/*
 * Keeps Serializable objects as files under a per-user, per-directory path in app storage, and
 * reads, checks, deletes, copies, renames and moves them. Most public methods validate their
 * arguments, resolve a directory through getCacheDir, then do the file work inside a try block
 * that logs failures instead of throwing. getCacheDir picks the app files dir unless useExternal
 * is set or that lookup throws, then falls back to the external cache dir. Saves write to a
 * timestamped temp file and rename it into place under the lock object sNamedLock gives for the
 * target path, which is the same key restore synchronizes on. App-wide helpers clear, dump and
 * migrate whole storage roots.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.FileUtil;
import com.draratro.pmo.pmoa.util.NamedLock;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

class DiskCacheStore {

    private static final String TAG = "DiskCacheStore";

    /**
     * Shared by every method here: each file operation synchronizes on the object this returns for
     * an absolute path string, so writers, readers and movers of one path use the same key.
     */
    protected final static NamedLock sNamedLock = new NamedLock();

    /**
     * Throws NullPointerException rather than IllegalArgumentException, so callers see a distinct
     * type for a missing context.
     */
    private static void verifyContext(final Context context) throws NullPointerException {
        if (context == null) throw new NullPointerException("context == null");
    }

    /**
     * TextUtils.isEmpty rejects both null and "", so an empty id never reaches path building and
     * produces a root-level directory.
     */
    private static void verifyUserId(final String userId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(userId)) throw new IllegalArgumentException("userId == empty");
    }

    private static void verifyDirName(final String dirName) throws IllegalArgumentException {
        if (TextUtils.isEmpty(dirName)) throw new IllegalArgumentException("dirName == empty");
    }

    private static void verifyFileName(final String fileName) throws IllegalArgumentException {
        if (TextUtils.isEmpty(fileName)) throw new IllegalArgumentException("fileName == empty");
    }

    private static void verifyFile(final File file) throws IllegalArgumentException {
        if (file == null) throw new IllegalArgumentException("file == null");
    }

    private static void verifyCacheData(final Serializable cacheData) throws IllegalArgumentException {
        if (cacheData == null) throw new IllegalArgumentException("cacheData == null");
    }

    // データ保存 (異常系はエラーログのみ)
    public static void saveDataToDiskCache(final Context context,
                                           final String userId,
                                           final String cacheDirName,
                                           final String cacheFileName,
                                           final Serializable cacheData,
                                           final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // The log runs before validation, so invalid arguments are still recorded before the
        // exception is thrown.
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName + " file: " + cacheFileName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        verifyFileName(cacheFileName);
        verifyCacheData(cacheData);
        // Validation exceptions above reach the caller, but any failure from here on, including
        // directory creation, is only logged and the save is silently dropped.
        try {
            // Unlike restore, save creates the directory chain first, because the temp file cannot
            // be opened in a missing directory.
            final File cacheDir = DiskCacheStore.getOrCreateCacheDir(context, userId, cacheDirName, useExternal);
            final File cacheFile = new File(cacheDir, cacheFileName);
            DiskCacheStore.saveDataToDiskCache(cacheFile, cacheData);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    // データ保存 (異常系はエラーログのみ)
    private static void saveDataToDiskCache(final File cacheFile,
                                            final Serializable cacheData)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "file: " + cacheFile);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        File tmpFile = null;
        boolean isSuccess = false;
        try {
            // The temp name appends the current millisecond time, e.g. "data.bin" becomes
            // "data.bin.1700000000000.tmp", so concurrent saves of one file usually write separate
            // temp files.
            final long nowDate = new Date().getTime();
            final String tmpFilePath = cacheFile.getAbsolutePath() + "." + nowDate + ".tmp";
            tmpFile = new File(tmpFilePath);
            // Asks the runtime to remove the temp file at VM exit if it is still there.
            tmpFile.deleteOnExit();
            fos = new FileOutputStream(tmpFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(cacheData);
            // Set only after writeObject returns, so a serialization failure leaves it false and
            // the temp file is deleted below instead of renamed.
            isSuccess = true;
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        } finally {
            // The object stream is closed before the file stream; closing it flushes buffered
            // object data into the temp file before the rename.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    PmoLog.e(TAG, ex);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    PmoLog.e(TAG, ex);
                }
            }
        }
        // tmpFile stays null only if building the temp path failed, in which case there is nothing
        // to rename or delete.
        if (tmpFile != null) {
            if (isSuccess) {
                //noinspection ConstantConditions
                final String cacheFilePath = cacheFile.getAbsolutePath();
                // Only the rename holds the lock, not the slow serialization above, so a reader of
                // the same path waits just for the swap and sees either the old or the new
                // complete file.
                synchronized (DiskCacheStore.sNamedLock.getLock(cacheFilePath)) {
                    tmpFile.renameTo(cacheFile);
                }
            } else {
                tmpFile.delete();
            }
        }
    }

    // データ読み出し (異常系はエラーログのみ)
    public static Serializable restoreDataFromDiskCache(final Context context,
                                                        final String userId,
                                                        final String cacheDirName,
                                                        final String cacheFileName,
                                                        final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName + " file: " + cacheFileName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        verifyFileName(cacheFileName);
        Serializable cacheData = null;
        try {
            // Uses getCacheDir, not getOrCreateCacheDir, so reading a missing directory creates
            // nothing and just yields null.
            final File cacheDir = DiskCacheStore.getCacheDir(context, userId, cacheDirName, useExternal);
            final File cacheFile = new File(cacheDir, cacheFileName);
            cacheData = DiskCacheStore.restoreDataFromDiskCache(cacheFile);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        // Null covers every failure: missing file, unreadable data or a non-Serializable object,
        // so callers cannot tell them apart.
        return cacheData;
    }

    // データ読み出し (異常系はエラーログのみ)
    public static Serializable restoreDataFromDiskCache(final File cacheFile)
            throws IllegalArgumentException {
        PmoLog.v(TAG, "file: " + cacheFile);
        // This public overload accepts any file, so it validates only that the file is non-null;
        // it throws IllegalArgumentException for null.
        verifyFile(cacheFile);
        Serializable cacheData = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        //noinspection ConstantConditions
        final String cacheFilePath = cacheFile.getAbsolutePath();
        // Held for the whole read, so a save to the same path cannot rename a new file in while
        // the stream is being deserialized.
        synchronized (DiskCacheStore.sNamedLock.getLock(cacheFilePath)) {
            try {
                fis = new FileInputStream(cacheFile);
                ois = new ObjectInputStream(fis);
                final Object obj = ois.readObject();
                // readObject can return null or a plain object; both fall to the else branch, log,
                // and leave cacheData null via the generic catch.
                if (obj instanceof Serializable) {
                    cacheData = (Serializable) obj;
                } else {
                    PmoLog.e(TAG,"obj is not instanceof Serializable");
                    throw new Exception();
                }
            } catch (FileNotFoundException ex) {
                PmoLog.e(TAG, "FileNotFoundException: " + ex);
            } catch (Exception ex) {
                PmoLog.e(TAG, ex);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                        PmoLog.e(TAG, ex);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        PmoLog.e(TAG, ex);
                    }
                }
            }
        }
        return cacheData;
    }

    // データ削除 (異常系はエラーログのみ)
    public static void deleteDirFromDiskCache(final Context context,
                                              final String userId,
                                              final String cacheDirName,
                                              final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        try {
            // Resolves without creating, then hands the whole directory, including its contents,
            // to FileUtil.deleteDirectory.
            final File cacheDir = DiskCacheStore.getCacheDir(context, userId, cacheDirName, useExternal);
            FileUtil.deleteDirectory(cacheDir);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    // データ削除 (異常系はエラーログのみ)
    public static void deleteFileFromDiskCache(final Context context,
                                               final String userId,
                                               final String cacheDirName,
                                               final String cacheFileName,
                                               final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName + " file: " + cacheFileName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        verifyFileName(cacheFileName);
        try {
            final File cacheDir = DiskCacheStore.getCacheDir(context, userId, cacheDirName, useExternal);
            final File cacheFile = new File(cacheDir, cacheFileName);
            // isFile is false for a missing path and for a directory, so a directory with this
            // name is never deleted here.
            if (cacheFile.isFile() && cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    // 指定ファイルのキャッシュ有無 (異常系はエラーログのみ)
    public static boolean hasFileInDiskCache(final Context context,
                                             final String userId,
                                             final String cacheDirName,
                                             final String cacheFileName,
                                             final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName + " file: " + cacheFileName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        verifyFileName(cacheFileName);
        boolean hasCache = false;
        try {
            final File cacheDir = DiskCacheStore.getCacheDir(context, userId, cacheDirName, useExternal);
            final File cacheFile = new File(cacheDir, cacheFileName);
            // Only a regular file counts as cached; a directory of the same name returns false.
            if (cacheFile.isFile() && cacheFile.exists()) {
                hasCache = true;
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        return hasCache;
    }

    // ディレクトリ名を変更 (異常系はエラーログのみ)
    public static boolean renameCacheDir(final Context context,
                                         final String userId,
                                         final String srcDirName,
                                         final String dstDirName,
                                         final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " src: " + srcDirName + " dst: " + dstDirName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(srcDirName);
        verifyDirName(dstDirName);
        boolean isSuccess = false;
        try {
            // Both names resolve under the same user and the same storage choice, so the rename
            // never crosses between internal and external roots unless the internal lookup fails
            // for only one of them.
            final File srcDir = DiskCacheStore.getCacheDir(context, userId, srcDirName, useExternal);
            final File dstDir = DiskCacheStore.getCacheDir(context, userId, dstDirName, useExternal);
            if (srcDir.isDirectory()) {
                //noinspection ConstantConditions
                final String cacheFilePath = dstDir.getAbsolutePath();
                // The lock key is the destination path, so other operations on the destination
                // directory path wait for the rename.
                synchronized (DiskCacheStore.sNamedLock.getLock(cacheFilePath)) {
                    isSuccess = srcDir.renameTo(dstDir);
                }
                // A direct directory rename can fail, for example when the destination already
                // exists; the fallback then moves each top-level entry into dstDir one by one.
                if (!isSuccess) {
                    isSuccess = DiskCacheStore.moveFiles(srcDir, dstDir);
                }
            }
        } catch (IllegalStateException ex) {
            PmoLog.e(TAG, ex);
        }
        return isSuccess;
    }

    /**
     * ファイル移動
     *
     * 移動元と同じ移動先が指定された場合は何もしない
     *
     * @return boolean
     */
    private static boolean moveFiles(final File srcDir,
                                     final File dstDir) {
        // Starts true, so a missing or unreadable srcDir, where listFiles returns null, counts as
        // success with nothing moved.
        boolean isSuccess = true;
        final File[] srcFiles = srcDir.listFiles();
        if (srcFiles != null) {
            //noinspection ConstantConditions
            if (!srcDir.getAbsolutePath().equalsIgnoreCase(dstDir.getAbsolutePath())) {
                isSuccess = true;
                // Only top-level entries are renamed; each subdirectory moves as a single entry
                // together with its contents.
                for (final File srcFile : srcFiles) {
                    if (srcFile == null) {
                        PmoLog.e(TAG, "srcFile == null");
                        continue;
                    }
                    final String fileName = srcFile.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        PmoLog.e(TAG, "fileName == empty");
                        continue;
                    }
                    final File dstFile = new File(dstDir, fileName);
                    // Both the source and destination locks are held so no save or read on either
                    // path runs during the rename; each entry always takes the source lock first,
                    // then the destination.
                    synchronized (DiskCacheStore.sNamedLock.getLock(srcFile.getAbsolutePath())) {
                        synchronized (DiskCacheStore.sNamedLock.getLock(dstFile.getAbsolutePath())) {
                            // A failed entry does not stop the loop: the rest are still attempted
                            // and the method returns false at the end.
                            if (!srcFile.renameTo(dstFile)) {
                                isSuccess = false;
                            }
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    // ファイルをコピー (異常系はエラーログのみ)
    public static boolean copyCacheFiles(final Context context,
                                         final String userId,
                                         final String srcDirName,
                                         final String dstDirName,
                                         final boolean useExternal,
                                         final HashSet<String> ignoreFileNames)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " src: " + srcDirName + " dst: " + dstDirName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(srcDirName);
        verifyDirName(dstDirName);
        boolean isSuccess = false;
        try {
            final File srcDir = DiskCacheStore.getCacheDir(context, userId, srcDirName, useExternal);
            // The destination is created if needed, while a missing source yields null from
            // listFiles and copyFiles reports success.
            final File dstDir = DiskCacheStore.getOrCreateCacheDir(context, userId, dstDirName, useExternal);
            isSuccess = DiskCacheStore.copyFiles(srcDir, dstDir, ignoreFileNames);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        return isSuccess;
    }

    // ファイルコピー
    private static boolean copyFiles(final File srcDir,
                                     final File dstDir,
                                     final HashSet<String> ignoreFileNames) {
        // Same shape as moveFiles, but entries are copied with FileUtil.copyFile and names in
        // ignoreFileNames are skipped.
        boolean isSuccess = true;
        final File[] srcFiles = srcDir.listFiles();
        if (srcFiles != null) {
            //noinspection ConstantConditions
            if (!srcDir.getAbsolutePath().equalsIgnoreCase(dstDir.getAbsolutePath())) {
                isSuccess = true;
                for (final File srcFile : srcFiles) {
                    if (srcFile == null) {
                        PmoLog.e(TAG, "srcFile == null");
                        continue;
                    }
                    final String fileName = srcFile.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        PmoLog.e(TAG, "fileName == empty");
                        continue;
                    }
                    // Matching is by exact file name; a null set means every entry is copied.
                    if (ignoreFileNames != null && ignoreFileNames.contains(fileName)) {
                        PmoLog.d(TAG, "ignore: " + fileName);
                        continue;
                    }
                    final File dstFile = new File(dstDir, fileName);
                    synchronized (DiskCacheStore.sNamedLock.getLock(srcFile.getAbsolutePath())) {
                        synchronized (DiskCacheStore.sNamedLock.getLock(dstFile.getAbsolutePath())) {
                            // A failed copy marks the result false but the loop continues with the
                            // remaining files.
                            if (!FileUtil.copyFile(srcFile, dstFile)) {
                                isSuccess = false;
                            }
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    // キャッシュディレクトリを取得。なければ作成する
    public static File getOrCreateCacheDir(final Context context,
                                           final String userId,
                                           final String cacheDirName,
                                           final boolean useExternal)
            throws IOException, NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName);
        File cacheDir;
        // Resolution and validation come from getCacheDir; only creation is added, and its
        // IOException reaches the caller.
        cacheDir = getCacheDir(context, userId, cacheDirName, useExternal);
        FileUtil.createDirectory(cacheDir);
        return cacheDir;
    }

    // キャッシュディレクトリを取得（存在保証なし）
    public static File getCacheDir(final Context context,
                                   final String userId,
                                   final String cacheDirName,
                                   final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName);
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(cacheDirName);
        File cacheDir = null;
        // Internal storage is tried first unless external is requested; any exception there is
        // logged and falls through to the external cache path.
        if (!useExternal) {
            try {
                cacheDir = DiskCacheStore.getInternalDiskFilesDir(context, userId, cacheDirName);
            } catch (Exception ex) {
                PmoLog.e(TAG, ex);
            }
        }
        // Reached also when useExternal is true; if external storage is unavailable,
        // getDiskCacheDir throws IllegalStateException to the caller.
        if (cacheDir == null) {
            cacheDir = DiskCacheStore.getDiskCacheDir(context, userId, cacheDirName);
        }
        return cacheDir;
    }

    // キャッシュディレクトリを削除（空にする）
    public static void clearCacheDir(final Context context,
                                     final String userId,
                                     final String cacheDirName,
                                     final boolean useExternal)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "user:" + userId + " dir: " + cacheDirName);
        // No try block: resolution errors and whatever FileUtil.deleteFiles throws reach the
        // caller. The name suggests emptying the directory rather than deleting it.
        final File cacheDir = DiskCacheStore.getCacheDir(context, userId, cacheDirName, useExternal);
        FileUtil.deleteFiles(cacheDir);
    }

    // 全キャッシュディレクトリを削除
    public static void clearAllCacheDir(final Context context)
            throws NullPointerException, IllegalStateException {
        // Clears both cache roots for every user and directory, not just one cache directory; the
        // files dir is left alone.
        PmoLog.v(TAG);
        verifyContext(context);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
        final File intCacheDir = appContext.getCacheDir();
        if (intCacheDir != null) {
            FileUtil.deleteFiles(intCacheDir);
        }
        final File extCacheDir = appContext.getExternalCacheDir();
        if (extCacheDir != null) {
            FileUtil.deleteFiles(extCacheDir);
        }
    }

    // ファイル一覧を出力
    public static void dumpAppFiles(final Context context)
            throws NullPointerException, IllegalStateException {
        PmoLog.v(TAG);
        verifyContext(context);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
        try {
            //noinspection ConstantConditions
            final ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
            // Lists files from the app's data directory root, which contains files, cache,
            // databases and shared_prefs.
            FileUtil.dumpFiles(new File(appInfo.dataDir + File.separator));
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    // ディスクキャッシュディレクトリパスを取得 (App内部専用ストレージ/外部ストレージ)
    private static File getDiskCacheDir(final Context context,
                                        final String userId,
                                        final String dirName)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(dirName);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("context == null");
        }
        final String rootDirPath;
        //noinspection ConstantConditions
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            //noinspection ConstantConditions
            final File extCacheDir = appContext.getExternalCacheDir();
            if (extCacheDir != null) {
                rootDirPath = extCacheDir.getPath();
            } else {
                rootDirPath = null;
            }
        } else {
            rootDirPath = null;
        }
        //noinspection ConstantConditions
        if (TextUtils.isEmpty(rootDirPath)) {
            throw new IllegalStateException("rootDirPath == empty");
        }
        // The root is the external cache dir, so data here can be removed along with the app's
        // cache.
        return getCacheDir(rootDirPath, userId, dirName);
    }

    // ディスクキャッシュディレクトリパスを取得 (App内部専用ストレージ/内部ストレージ)
    private static File getInternalDiskFilesDir(final Context context,
                                                final String userId,
                                                final String dirName)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(dirName);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
         //noinspection ConstantConditions
        final String rootDirPath = appContext.getFilesDir().getPath();
        if (TextUtils.isEmpty(rootDirPath)) {
            throw new IllegalStateException("rootDirPath == empty");
        }
        return getCacheDir(rootDirPath, userId, dirName);
    }

    // ディスクキャッシュディレクトリパスを取得 (App内部専用ストレージ/内部ストレージ)
    private static File getInternalDiskCacheDir(final Context context,
                                                final String userId,
                                                final String dirName)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        verifyContext(context);
        verifyUserId(userId);
        verifyDirName(dirName);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
         //noinspection ConstantConditions
        final String rootDirPath = appContext.getCacheDir().getPath();
        if (TextUtils.isEmpty(rootDirPath)) {
            throw new IllegalStateException("rootDirPath == empty");
        }
        // Used only by moveFromFilesDirToCacheDir; getCacheDir never returns this internal cache
        // path.
        return getCacheDir(rootDirPath, userId, dirName);
    }

    // ディスクキャッシュディレクトリパスを取得
    private static File getCacheDir(final String rootDirPath,
                                    final String userId,
                                    final String dirName) {
        // Maps '-', ':' and '.' to '_', e.g. user "ab-c:d.e" becomes "ab_c_d_e"; ids differing
        // only in these characters therefore share one directory.
        final String escapedUserId = userId.replace('-','_').replace(':','_').replace('.','_');
        final String escapedDirName = dirName.replace('-','_').replace(':','_').replace('.','_');
        // The final path is root/user/dir, e.g. filesDir/ab_c_d_e/images, and the file name is
        // appended by callers.
        return new File(rootDirPath + File.separator + escapedUserId + File.separator + escapedDirName);
    }

    // キャッシュディレクトリ内のファイルをファイル保存ディレクトリへ移行する
    public static void migrateCacheDirs(final Context context)
            throws NullPointerException, IllegalStateException {
        verifyContext(context);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
        //noinspection ConstantConditions
        final String cacheDirPath = appContext.getCacheDir().getPath();
        if (TextUtils.isEmpty(cacheDirPath)) {
            throw new IllegalStateException("cacheDirPath == empty");
        }
        //noinspection ConstantConditions
        final String dataDirPath = appContext.getFilesDir().getPath();
        if (TextUtils.isEmpty(dataDirPath)) {
            throw new IllegalStateException("dataDirPath == empty");
        }
        // Moves every top-level entry of the internal cache dir into the files dir, keeping names,
        // so a user directory under cache lands at the matching path that getInternalDiskFilesDir
        // resolves.
        final File srcDir = new File(cacheDirPath);
        final File dstDir = new File(dataDirPath);
        final File[] srcFiles = srcDir.listFiles();
        if (srcFiles != null) {
            //noinspection ConstantConditions
            if (!srcDir.getAbsolutePath().equalsIgnoreCase(dstDir.getAbsolutePath())) {
                for (final File srcFile : srcFiles) {
                    if (srcFile == null) {
                        PmoLog.e(TAG, "srcFile == null");
                        continue;
                    }
                    final String fileName = srcFile.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        PmoLog.e(TAG, "fileName == empty");
                        continue;
                    }
                    final File dstFile = new File(dstDir, fileName);
                    synchronized (DiskCacheStore.sNamedLock.getLock(srcFile.getAbsolutePath())) {
                        synchronized (DiskCacheStore.sNamedLock.getLock(dstFile.getAbsolutePath())) {
                            // The rename result is ignored; an entry that fails to move, for
                            // example because the destination already exists, stays in the cache
                            // dir with no log.
                            srcFile.renameTo(dstFile);
                        }
                    }
                }
            }
        }
    }

    // ファイル保存ディレクトリからキャッシュディレクトリへファイルを移動する
    public static void moveFromFilesDirToCacheDir(final Context context,
                                                  final String userId,
                                                  final String dirName)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Both paths are built for the same user and directory, one under filesDir and one under
        // the internal cache dir; validation in these helpers throws before any file is touched.
        final File filesDir = DiskCacheStore.getInternalDiskFilesDir(context, userId, dirName);
        final File cacheDir = DiskCacheStore.getInternalDiskCacheDir(context, userId, dirName);
        // A failed mkdirs is only logged; moveFiles then tries each rename and returns false,
        // which is also only logged.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            PmoLog.e(TAG, "mkdirs failed: " + cacheDir);
        }
        if (!DiskCacheStore.moveFiles(filesDir, cacheDir)) {
            PmoLog.e(TAG, "moveFiles failed: " + filesDir);
        }
    }

    // 全App保存ファイルを削除する
    public static boolean clearAllAppFiles(final Context context)
            throws NullPointerException, IllegalStateException {
        // Starts true and turns false if any existing directory fails to clear; directories that
        // do not exist are skipped and do not count as failures.
        boolean isSuccess = true;
        final ArrayList<File> dirList = getAppDirs(context);
        final int dirSize = dirList.size();
        for (int i = 0; i < dirSize; i++) {
            final File dir = dirList.get(i);
            if (dir.exists()) {
                if (!FileUtil.deleteFiles(dir)) {
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }

    /**
     * AppDBファイル、AppData保存ファイル、AppCache保存ファイル
     * の保存先パスを取得
     * @param context コンテキスト
     * @return ArrayList<File>
     * @throws NullPointerException
     * @throws IllegalStateException
     */
    private static ArrayList<File> getAppDirs(final Context context)
            throws NullPointerException, IllegalStateException {
        verifyContext(context);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }
        // Up to five roots: files, cache, external cache, databases and shared_prefs; null roots
        // are skipped, and the last two are missing if the package lookup throws.
        final ArrayList<File> dirList = new ArrayList<File>();
        // 内部ストレージ
        final File intFilesDir = appContext.getFilesDir();
        if (intFilesDir != null) {
            dirList.add(intFilesDir);
        }
        final File intCacheDir = appContext.getCacheDir();
        if (intCacheDir != null) {
            dirList.add(intCacheDir);
        }
        // 外部ストレージ
        final File extCacheDir = appContext.getExternalCacheDir();
        if (extCacheDir != null) {
            dirList.add(extCacheDir);
        }
        // データベース/共有プリファレンス
        try {
            //noinspection ConstantConditions
            final ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
            // Built from dataDir by string joining, so these paths are added whether or not the
            // directories exist; clearAllAppFiles checks exists before deleting.
            dirList.add(new File(appInfo.dataDir + File.separator + "databases" + File.separator));
            dirList.add(new File(appInfo.dataDir + File.separator + "shared_prefs" + File.separator));
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        return dirList;
    }

    /**
     * パラメータfilterがtrueを返すフォルダが
     * FilesDirにあるかを返す
     * @param context コンテキスト
     * @param filter 条件を満たしているかを判定するフィルター
     * @return boolean
     */
    public static boolean hasDirsInFilesDir(final Context context,final FilenameFilter filter)
            throws NullPointerException, IllegalStateException {
        verifyContext(context);
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }

        boolean ret = false;
        final File file = appContext.getFilesDir();

        if (file != null) {
            // The filter sees each entry's name in filesDir; the method returns true as soon as
            // one matching entry is a directory, so matching plain files do not count.
            final File[] dirs = file.listFiles(filter);
            if (dirs != null && dirs.length != 0) {
                final int size = dirs.length;
                for (int i = 0 ; i < size ; ++i) {
                    if (dirs[i] != null && dirs[i].isDirectory()) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

}
