/*
 * Maps a logical cache directory id onto calls to DiskCacheStore. Each public operation turns the
 * id into an owner segment (the fixed shared id or a user id), a directory name (optionally with a
 * sub-directory appended) and an internal/external storage flag, then hands these to
 * DiskCacheStore along with the application context. Per-user directories need a non-empty user id
 * from AccountManager, or an IllegalStateException is thrown before the store is touched. The bulk
 * cleanup, migration and inspection methods log and swallow exceptions. Apart from the lists and
 * sets of directory ids, which nothing here changes after class initialisation, there is no state.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;

public class DiskCacheController {

    private static final String TAG = "DiskCacheController";
    /**
     * The same constant is the owner segment for every shared directory and the one name
     * hasSignedInUserCache skips, compared ignoring case.
     */
    private static final String APP_SHARED_USER_ID = "shared";

    // Cache Dir names
    private static final String DIR_NAME_SETTINGS           = "settings";
    private static final String DIR_NAME_DASHBOARD          = "dashboard";
    private static final String DIR_NAME_CALENDAR           = "calendar";
    private static final String DIR_NAME_ALBUM              = "album";
    private static final String DIR_NAME_SS_COLLECTION      = "ss_collection";
    private static final String DIR_NAME_INVITATION         = "invitation";
    private static final String DIR_NAME_RECALLWIDGET       = "recallwidget";
    private static final String DIR_NAME_ANNOUNCEMENT       = "announcement";
    private static final String DIR_NAME_PULLNOTIFICATION   = "pullnotification";
    private static final String DIR_NAME_UPLOAD             = "upload";
    /**
     * IMAGES resolves to this name, so the enum constant and the folder name on disk differ;
     * changing any of these strings leaves data already cached under the old name unreachable.
     */
    private static final String DIR_NAME_IMAGES             = "thumbnail";
    private static final String DIR_NAME_PROXYS             = "proxy";
    /**
     * Resolves for DirId.ORIGINALS, not a DOWNLOAD id, in getCacheDirName.
     */
    private static final String DIR_NAME_DOWNLOAD           = "original";
    private static final String DIR_NAME_AVATAR             = "avatar";
    private static final String DIR_NAME_SOUND              = "sound";
    private static final String DIR_NAME_GIF                = "gif";

    // dirs kept on external storage
    private static final HashSet<DirId> EXTERNAL_DIRS = new HashSet<DirId>() {
        // The double-brace initialiser makes an anonymous HashSet subclass, which inherits
        // Serializable, hence the declared serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            // SOUND is the only external directory; it is also in APP_SHARED_DIRS, so its files
            // live under the shared owner on external storage.
            add(DirId.SOUND);
        }
    };

    // dirs shared by all users
    private static final HashSet<DirId> APP_SHARED_DIRS = new HashSet<DirId>() {
        private static final long serialVersionUID = 1L;
        {
            // Ids in this set always resolve to APP_SHARED_USER_ID, so their files are the same
            // whoever is signed in and AccountManager is never consulted for them.
            add(DirId.ANNOUNCEMENT);
            add(DirId.PULLNOTIFICATION);
            add(DirId.UPLOAD);
            add(DirId.IMAGES);
            add(DirId.PROXYS);
            add(DirId.ORIGINALS);
            add(DirId.AVATAR);
            add(DirId.SOUND);
            add(DirId.GIF);
        }
    };

    /**
     * Every constant needs a case in getCacheDirName; a constant without one reaches its default
     * branch and throws at runtime.
     */
    public static enum DirId {
        SETTINGS,
        DASHBOARD,
        CALENDAR,
        ALBUM,
        SSCOLLECTION,
        INVITATION,
        RECALLWIDGET,
        ANNOUNCEMENT,
        PULLNOTIFICATION,
        UPLOAD,
        IMAGES,
        PROXYS,
        ORIGINALS,
        AVATAR,
        SOUND,
        GIF
    }

    /**
     * All five entries are in APP_SHARED_DIRS, so clearCacheDirByUserChanged resolves them to the
     * shared owner and does not use oldUserId for them; a per-user id added here would be resolved
     * against oldUserId instead.
     */
    private static final DirId[] DEL_DIRS_BY_USER_CHANGED = new DirId[] {
        DirId.ORIGINALS,
        DirId.PROXYS,
        DirId.AVATAR,
        DirId.SOUND,
        DirId.GIF
    };

    /**
     * Same as the user-changed list without PROXYS; every entry is shared, so clearing these needs
     * no signed-in user.
     */
    private static final DirId[] DEL_DIRS_BY_APP_FINISHED = new DirId[] {
        DirId.ORIGINALS,
        DirId.AVATAR,
        DirId.SOUND,
        DirId.GIF
    };


    /**
     * The default branch is only reached by a DirId with no case above; a null id fails in the
     * switch itself with NullPointerException before any case is chosen.
     */
    private static String getCacheDirName(final DirId cacheDirId) throws IllegalStateException {
        String cacheDirName;
        switch (cacheDirId) {
            case SETTINGS:
                cacheDirName = DIR_NAME_SETTINGS;
                break;
            case DASHBOARD:
                cacheDirName = DIR_NAME_DASHBOARD;
                break;
            case CALENDAR:
                cacheDirName = DIR_NAME_CALENDAR;
                break;
            case ALBUM:
                cacheDirName = DIR_NAME_ALBUM;
                break;
            case SSCOLLECTION:
                cacheDirName = DIR_NAME_SS_COLLECTION;
                break;
            case INVITATION:
                cacheDirName = DIR_NAME_INVITATION;
                break;
            case RECALLWIDGET:
                cacheDirName = DIR_NAME_RECALLWIDGET;
                break;
            case ANNOUNCEMENT:
                cacheDirName = DIR_NAME_ANNOUNCEMENT;
                break;
            case PULLNOTIFICATION:
                cacheDirName = DIR_NAME_PULLNOTIFICATION;
                break;
            case UPLOAD:
                cacheDirName = DIR_NAME_UPLOAD;
                break;
            case IMAGES:
                cacheDirName = DIR_NAME_IMAGES;
                break;
            case PROXYS:
                cacheDirName = DIR_NAME_PROXYS;
                break;
            case ORIGINALS:
                cacheDirName = DIR_NAME_DOWNLOAD;
                break;
            case AVATAR:
                cacheDirName = DIR_NAME_AVATAR;
                break;
            case SOUND:
                cacheDirName = DIR_NAME_SOUND;
                break;
            case GIF:
                cacheDirName = DIR_NAME_GIF;
                break;
            default:
                throw new IllegalStateException("DirId: " + cacheDirId);
        }
        return cacheDirName;
    }

    /**
     * Membership in EXTERNAL_DIRS alone decides the storage flag passed to DiskCacheStore.
     */
    private static boolean useExternal(final DirId cacheDirId) {
        return EXTERNAL_DIRS.contains(cacheDirId);
    }

    /**
     * Resolves the owner segment from the account signed in at call time, so the same id can point
     * at different folders before and after a user change.
     */
    private static String getCacheUserId(final DirId cacheDirId) throws IllegalStateException {
        String cacheUserId;
        if (APP_SHARED_DIRS.contains(cacheDirId)) {
            cacheUserId = APP_SHARED_USER_ID;
        } else {
            Context context = PmoApplication.getAppContext();
            cacheUserId = AccountManager.getMyUserId(context);
            // Null or empty both fail here, which makes every per-user operation throw when nobody
            // is signed in rather than write under a blank owner.
            if (TextUtils.isEmpty(cacheUserId)) {
                throw new IllegalStateException("userId == empty");
            }
        }
        return cacheUserId;
    }

    /**
     * The given userId is used as is: unlike the one-argument overload it neither consults
     * AccountManager nor checks for empty, and it is ignored for shared directories.
     */
    private static String getCacheUserId(final String userId,
                                         final DirId cacheDirId) throws IllegalStateException {
        String cacheUserId;
        if (APP_SHARED_DIRS.contains(cacheDirId)) {
            cacheUserId = APP_SHARED_USER_ID;
        } else {
            cacheUserId = userId;
        }
        return cacheUserId;
    }

    private static String getCacheDirPath(final DirId cacheDirId,
                                           final String subDirName) throws IllegalArgumentException, IllegalStateException {
        // Rejects null and empty before the id is resolved, so IllegalArgumentException takes
        // precedence over an unknown id.
        if (TextUtils.isEmpty(subDirName)) {
            throw new IllegalArgumentException("subDirName == empty");
        }
        // ex: dirN/sub/subsub
        String basePath = getCacheDirName(cacheDirId);
        // Example: ALBUM with "123/thumbs" gives "album/123/thumbs" when the separator is "/"; a
        // subDirName holding separators yields nested folders.
        return basePath + File.separator + subDirName;
    }

    /**
     * The owner is resolved first, so a missing signed-in user for a per-user id throws before
     * anything is written.
     */
    public static void saveDataToDiskCache(final DirId cacheDirId,
                                               final String cacheFileName,
                                               final Serializable cacheData) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.saveDataToDiskCache(context, cacheUserId, cacheDirName, cacheFileName, cacheData, useExternal);
    }

    /**
     * Writes under the given user's folder for per-user ids, so callers can fill another user's
     * cache; shared ids still go to the shared owner.
     */
    public static void saveDataToDiskCache(final String userId,
                                           final DirId cacheDirId,
                                           final String cacheFileName,
                                           final Serializable cacheData) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(userId, cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.saveDataToDiskCache(context, cacheUserId, cacheDirName, cacheFileName, cacheData, useExternal);
    }

    /**
     * Same as the two-argument save, but inside a sub-directory that getCacheDirPath requires to
     * be non-empty.
     */
    public static void saveDataToDiskCache(final DirId cacheDirId,
                                           final String subDirName,
                                           final String cacheFileName,
                                           final Serializable cacheData) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.saveDataToDiskCache(context, cacheUserId, cacheDirName, cacheFileName, cacheData, useExternal);
    }

    /**
     * Returns whatever DiskCacheStore reads back as a Serializable; the caller casts it to the
     * type it saved.
     */
    public static Serializable restoreDataFromDiskCache(final DirId cacheDirId,
                                                        final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.restoreDataFromDiskCache(context, cacheUserId, cacheDirName, cacheFileName,  useExternal);
    }

    /**
     * Reads from an explicit user's folder for per-user ids, mirroring the save overload that
     * takes a userId.
     */
    public static Serializable restoreDataFromDiskCache(final String userId,
                                                        final DirId cacheDirId,
                                                        final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(userId, cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.restoreDataFromDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Reads from a sub-directory of the resolved owner and directory; an empty subDirName throws
     * IllegalArgumentException.
     */
    public static Serializable restoreDataFromDiskCache(final DirId cacheDirId,
                                                        final String subDirName,
                                                        final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.restoreDataFromDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Skips id, owner and storage resolution entirely and needs no signed-in user; the file is
     * read from the given location.
     */
    public static Serializable restoreDataFromDiskCache(final File file) throws IllegalArgumentException {
        return DiskCacheStore.restoreDataFromDiskCache(file);
    }

    /**
     * Removes one file from the top-level directory of the id, under the owner resolved for the
     * signed-in user or the shared owner.
     */
    public static void deleteFileFromDiskCache(final DirId cacheDirId,
                                               final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.deleteFileFromDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Removes one file inside a sub-directory; an empty subDirName throws before the store is
     * called.
     */
    public static void deleteFileFromDiskCache(final DirId cacheDirId,
                                               final String subDirName,
                                               final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.deleteFileFromDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Only removes a sub-directory: an empty subDirName throws, so a whole top-level directory is
     * emptied with clearCacheDir instead.
     */
    public static void deleteDirFromDiskCache(final DirId cacheDirId,
                                               final String subDirName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.deleteDirFromDiskCache(context, cacheUserId, cacheDirName, useExternal);
    }

    /**
     * Answers for the top-level directory of the id under the resolved owner and storage flag.
     */
    public static boolean hasFileInDiskCache(final DirId cacheDirId,
                                             final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.hasFileInDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Answers for a file inside a sub-directory; the sub-directory name must be non-empty.
     */
    public static boolean hasFileInDiskCache(final DirId cacheDirId,
                                             final String subDirName,
                                             final String cacheFileName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.hasFileInDiskCache(context, cacheUserId, cacheDirName, cacheFileName, useExternal);
    }

    /**
     * Propagates the IOException DiskCacheStore declares for creating the directory.
     */
    public static File getOrCreateCacheDir(final DirId cacheDirId) throws IOException, IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.getOrCreateCacheDir(context, cacheUserId, cacheDirName, useExternal);
    }

    /**
     * Resolves "name/subDirName" and gets or creates that nested directory through the same store
     * call as the top-level variant.
     */
    public static File getOrCreateCacheSubDir(final DirId cacheDirId,
                                              final String subDirName) throws IOException, IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirPath(cacheDirId, subDirName);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.getOrCreateCacheDir(context, cacheUserId, cacheDirName, useExternal);
    }

    /**
     * Unlike getOrCreateCacheDir it declares no IOException, and it needs no sub-directory name.
     */
    public static File getCacheDir(final DirId cacheDirId) throws IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.getCacheDir(context, cacheUserId, cacheDirName, useExternal);
    }

    /**
     * Both names are resolved under the same id, owner and storage, so a rename never crosses
     * directories; example: ALBUM, "tmp" to "123" renames album/tmp to album/123.
     */
    public static boolean renameCacheDir(final DirId cacheDirId,
                                          final String srcSubDirName,
                                          final String dstSubDirName) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String srcDirName = getCacheDirPath(cacheDirId, srcSubDirName);
        String dstDirName = getCacheDirPath(cacheDirId, dstSubDirName);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.renameCacheDir(context, cacheUserId, srcDirName, dstDirName, useExternal);
    }

    /**
     * Source and destination share id, owner and storage; ignoreFileNames is passed unchanged to
     * DiskCacheStore, which decides how the names are matched.
     */
    public static boolean copyCacheFiles(final DirId cacheDirId,
                                         final String srcSubDirName,
                                         final String dstSubDirName,
                                         final HashSet<String> ignoreFileNames) throws IllegalArgumentException, IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String srcDirName = getCacheDirPath(cacheDirId, srcSubDirName);
        String dstDirName = getCacheDirPath(cacheDirId, dstSubDirName);
        boolean useExternal = useExternal(cacheDirId);
        return DiskCacheStore.copyCacheFiles(context, cacheUserId, srcDirName, dstDirName, useExternal, ignoreFileNames);
    }

    /**
     * Acts on the whole top-level directory of the id for the current owner.
     */
    public static void clearCacheDir(final DirId cacheDirId) throws IllegalStateException {
        Context context = PmoApplication.getAppContext();
        String cacheUserId = getCacheUserId(cacheDirId);
        String cacheDirName = getCacheDirName(cacheDirId);
        boolean useExternal = useExternal(cacheDirId);
        DiskCacheStore.clearCacheDir(context, cacheUserId, cacheDirName, useExternal);
    }

    /**
     * Takes the context and old user id from the caller instead of AccountManager, so it still
     * works once the account has switched.
     */
    public static void clearCacheDirByUserChanged(Context context, String oldUserId) {
        for (DirId dirId: DEL_DIRS_BY_USER_CHANGED) {
            // Each directory has its own try, so a failure on one is logged and the remaining
            // directories are still cleared.
            try {
                String userId = getCacheUserId(oldUserId, dirId);
                String dirName = getCacheDirName(dirId);
                boolean useExternal = useExternal(dirId);
                DiskCacheStore.deleteDirFromDiskCache(context, userId, dirName, useExternal);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * Owner resolution uses the signed-in user, but since every listed id is shared none of them
     * needs a user to be present.
     */
    public static void clearCacheDirByAppFinished(Context context) {
        for (DirId dirId: DEL_DIRS_BY_APP_FINISHED) {
            try {
                String userId = getCacheUserId(dirId);
                String dirName = getCacheDirName(dirId);
                boolean useExternal = useExternal(dirId);
                DiskCacheStore.deleteDirFromDiskCache(context, userId, dirName, useExternal);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * Exceptions are logged and never reach the caller, so a failed migration cannot be detected
     * from here.
     */
    public static void migrateCacheDirToDataDir(Context context) {
        try {
            DiskCacheStore.migrateCacheDirs(context);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public static boolean hasSignedInUserCache(Context context) {
        boolean hasCache = false;
        try {
            // The filter rejects the shared owner's folder, so only folders with any other name
            // count as signed-in user cache.
            hasCache = DiskCacheStore.hasDirsInFilesDir(context, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Example: files-dir entries "shared" and "u42" make this reject "shared" and
                    // accept "u42".
                    return !APP_SHARED_USER_ID.equalsIgnoreCase(filename);
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        // Stays false when DiskCacheStore throws, so an error reads the same as having no user
        // cache.
        return hasCache;
    }

    /**
     * Delegates to DiskCacheStore.dumpAppFiles; any exception is logged and swallowed so callers
     * never see a failure.
     */
    public static void dumpFiles(Context context) {
        try {
            DiskCacheStore.dumpAppFiles(context);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
