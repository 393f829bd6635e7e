/*
 * Builds and caches the introduction images on one background thread and reports the result on the
 * thread that started it. start() first runs stop() to end any earlier task, then submits either
 * the single all-sync path or the three-image path. Each path tries the memory cache, then the
 * disk cache, then images built from DCIM JPEGs, then images built from the context alone, and
 * stops at the first success. start() and stop() are synchronized and share mStopped with the
 * worker, which checks it only when a fetch begins. Whatever happens, notifyFinished runs once per
 * fetch from a finally block.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import static com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache.OobeKind.OOBE_ALL_SYNC;
import static com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache.OobeKind.OOBE_MULTI_CLIENT;
import static com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache.OobeKind.OOBE_ORGANIZE;
import static com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache.OobeKind.OOBE_REDISCOVER;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.startup.oobeimage.DcimJpegLoader.SortOrder;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OobeImgFetcher {

    private static final String TAG = "OobeImageFetcher";

    /**
     * Application context taken in start(); it is handed to every cache and image-generation call
     * made on the worker thread.
     */
    private Context mAppContext;
    /**
     * Singleton cache obtained in start(); the worker reads and fills it, so start() must have
     * succeeded before any fetch runs.
     */
    private OobeImgCache mImageCache;

    /**
     * Single-thread executor, so fetches submitted to it run one after another; stop() shuts it
     * down and sets it to null, and start() then creates a new one.
     */
    private ExecutorService mExecutor;
    /**
     * Set true by stop() and back to false by start() just before submitting. verifyInterrupted
     * turns it into an InterruptedException, but only at the beginning of a fetch, not between
     * generation steps.
     */
    private boolean mStopped = false;

    /**
     * Called at most once per start(), on the thread that called start(), with true when the
     * requested images were found in a cache or generated.
     */
    public interface OobeImageFetchListener {
        public void onPrefetchFinished(final boolean success);
    }

    /**
     * Throws IllegalArgumentException for a null context and IllegalStateException if no cache
     * instance is returned, both before anything is stopped. Because it calls stop(), it can block
     * the caller for up to ten seconds while an earlier fetch finishes.
     */
    public synchronized void start(
            Context context, final boolean allSyncOnly, final OobeImageFetchListener listener)
            throws IllegalArgumentException, IllegalStateException, IOException {
        PmoLog.v(TAG);

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mAppContext = context.getApplicationContext();

        mImageCache = OobeImgCache.getInstance(mAppContext);
        if (mImageCache == null) {
            throw new IllegalStateException("mImageCache == null");
        }

        // Stopping here gives an earlier fetch up to ten seconds to finish and then interrupts it,
        // all before mStopped is cleared. stop() normally leaves mExecutor null, so a fresh
        // executor is created below.
        stop();

        // インスタンス生成
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // new Handler() binds to the calling thread's Looper, so when a listener is given, start()
        // must run on a thread that has one. Without a listener no Handler is made and no result
        // is posted.
        final Handler handler = (listener == null)? null: new Handler();

        // This must follow stop(), which sets the flag to true; otherwise the new task would fail
        // its first verifyInterrupted check at once.
        mStopped = false;

        // スレッドでの実行をポスト
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // allSyncOnly is a final parameter captured by the task, so the branch is fixed
                // when the task is submitted.
                if (allSyncOnly) {
                    fetchAllSyncOobeImage(handler, listener);
                }
                else {
                    fetchOobeImage(handler, listener);
                }
            }
        });
    }

    /**
     * shutdown() lets a running or queued fetch finish, awaitTermination waits for it for up to
     * 10000 ms, and shutdownNow() then interrupts whatever is still running. Exceptions are
     * logged, not rethrown, so start() continues after calling this.
     */
    public synchronized void stop() {
        PmoLog.v(TAG);

        try {
            mStopped = true;

            if (mExecutor != null) {
                // リクエストのキャンセル
                mExecutor.shutdown();
                try {
                    mExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // 何もしない
                }

                // リクエストの取りやめ　+ スレッドの割り込み地点に達してない場合、スレッドの停止も確認
                mExecutor.shutdownNow();

                mExecutor = null;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Synchronized so mStopped is read under the same lock that start() and stop() hold when
     * writing it. Thread.interrupted() also clears the thread's interrupt flag. Either exception
     * lands in the caller's InterruptedException handler, so the fetch reports false.
     */
    private synchronized void verifyInterrupted() throws InterruptedException {
        if (mStopped) {
            throw new InterruptedException();
        }
        if(Thread.interrupted()){//割り込んでる状態なら
            throw new InterruptedException();
        }
    }

    /**
     * Returns early at the first source that yields all the images. Each return still passes
     * through the finally block, so the listener hears the outcome of exactly one source.
     */
    private void fetchOobeImage(Handler handler, OobeImageFetchListener listener) {

        boolean success = false;

        try {
            verifyInterrupted();

            // The fast path needs the introduction images and the all-sync image in memory, even
            // though this path never builds the all-sync image itself.
            if (mImageCache.isIntroductionImageOnMemCache(mAppContext)
                    && mImageCache.isAllSyncImageOnMemCache(mAppContext)) {
                success = true;
                return;
            }

            // キャッシュにない場合

            // ディスクキャッシュから

            final Bitmap organizeImage = mImageCache.getOobeImageFromDiskCache(mAppContext,
                    OOBE_ORGANIZE);

            final Bitmap rediscoverImage = mImageCache.getOobeImageFromDiskCache(mAppContext,
                    OOBE_REDISCOVER);

            final Bitmap multiClientImage = mImageCache.getOobeImageFromDiskCache(mAppContext,
                    OOBE_MULTI_CLIENT);

            // All three images must come from disk; if any is missing, none is put in memory and
            // all three are regenerated below.
            if (organizeImage != null
                    && rediscoverImage != null
                    && multiClientImage != null) {
                // ディスクキャッシュから取得に成功した場合
                mImageCache.setOobeImageToMemCache(mAppContext, OOBE_ORGANIZE, organizeImage);
                mImageCache.setOobeImageToMemCache(mAppContext, OOBE_REDISCOVER, rediscoverImage);
                mImageCache.setOobeImageToMemCache(mAppContext, OOBE_MULTI_CLIENT, multiClientImage);
                success = true;
                return;
            }

            // ローカルの画像から

            success = generateOobeImageFromLocal();
            if (success) {
                return;
            }

            // リソースの画像から

            success = generateOobeImageFromResource();

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            // Runs on success, failure, interruption and early return alike.
            notifyFinished(success, handler, listener);
        }
    }

    /**
     * Generates and stores the three images in order, each added to the cache before the next is
     * built. If a later one fails, the earlier ones stay cached and false is returned, so the
     * caller rebuilds all three on the fallback path. Every exception is logged and becomes false.
     */
    private boolean generateOobeImageFromLocal() {

        boolean success = false;

        try {
            final OobePhotos oobePhotos = loadDcimJpegFiles(mAppContext);

            if (oobePhotos == null) {
                throw new NotFoundException("oobePhotos == null");
            }

            final Bitmap organizeImage = OobeImageOrganize.genOobeImage(mAppContext,
                    oobePhotos.mOobeOrganize);

            if (organizeImage == null) {
                throw new IllegalStateException("organizeImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_ORGANIZE, organizeImage);

            final Bitmap rediscoverImage = OobeImageRediscover.genOobeImage(mAppContext,
                    oobePhotos.mOobeRediscover);

            if (rediscoverImage == null) {
                throw new IllegalStateException("rediscoverImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_REDISCOVER, rediscoverImage);

            final Bitmap multiClientImage = OobeImageMultiClient.genOobeImage(mAppContext,
                    oobePhotos.mOobeMultiClient);

            if (multiClientImage == null) {
                throw new IllegalStateException("multiClientImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_MULTI_CLIENT, multiClientImage);

            success = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return success;
    }

    /**
     * Same order and failure handling as the local path, but each image is built from the context
     * alone, with no photos.
     */
    private boolean generateOobeImageFromResource() {

        boolean success = false;

        try {
            final Bitmap organizeImage = OobeImageOrganize.genOobeImage(mAppContext);
            if (organizeImage == null) {
                throw new IllegalStateException("organizeImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_ORGANIZE, organizeImage);

            final Bitmap rediscoverImage = OobeImageRediscover.genOobeImage(mAppContext);
            if (rediscoverImage == null) {
                throw new IllegalStateException("rediscoverImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_REDISCOVER, rediscoverImage);

            final Bitmap multiClientImage = OobeImageMultiClient.genOobeImage(mAppContext);
            if (multiClientImage == null) {
                throw new IllegalStateException("multiClientImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_MULTI_CLIENT, multiClientImage);

            success = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return success;
    }

    /**
     * Same cascade as fetchOobeImage for the single all-sync image: memory cache, disk cache,
     * newest DCIM photo, then the photo-free image.
     */
    private void fetchAllSyncOobeImage(Handler handler, OobeImageFetchListener listener) {

        boolean success = false;

        try {
            verifyInterrupted();

            if (mImageCache.isAllSyncImageOnMemCache(mAppContext)) {
                success = true;
                return;
            }

            // キャッシュにない場合

            // ディスクキャッシュから

            final Bitmap allSyncImage = mImageCache.getOobeImageFromDiskCache(mAppContext,
                    OOBE_ALL_SYNC);

            if (allSyncImage != null) {
                // ディスクキャッシュから取得に成功した場合
                mImageCache.setOobeImageToMemCache(mAppContext, OOBE_ALL_SYNC, allSyncImage);
                success = true;
                return;
            }

            // ローカルの画像から

            success = generateAllSyncOobeImageFromLocal();
            if (success) {
                return;
            }

            // リソースの画像から

            success = generateAllSyncOobeImageFromResource();

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            notifyFinished(success, handler, listener);
        }
    }

    /**
     * Needs only the newest JPEG; a null photo becomes a NotFoundException that is caught and
     * logged, returning false.
     */
    private boolean generateAllSyncOobeImageFromLocal() {

        boolean success = false;

        try {
            final LocalPhotoDto photo = loadNewestDcimJpegFile(mAppContext);

            if (photo == null) {
                throw new NotFoundException("photo == null");
            }

            final Bitmap allSyncImage = OobeImageAllSync.genOobeImage(mAppContext, photo);

            if (allSyncImage == null) {
                throw new IllegalStateException("allSyncImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_ALL_SYNC, allSyncImage);

            success = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return success;
    }

    private boolean generateAllSyncOobeImageFromResource() {

        boolean success = false;

        try {
            final Bitmap allSyncImage = OobeImageAllSync.genOobeImage(mAppContext);
            if (allSyncImage == null) {
                throw new IllegalStateException("allSyncImage == null");
            }

            mImageCache.addOobeImage(mAppContext, OOBE_ALL_SYNC, allSyncImage);

            success = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return success;
    }

    /**
     * Carries the photos chosen by loadDcimJpegFiles to the three generators: the organize and
     * rediscover groups, plus the single photo for the multi-client image.
     */
    private static class OobePhotos {

        public PhotosForOobeOrganize mOobeOrganize;
        public PhotosForOobeRediscover mOobeRediscover;
        public LocalPhotoDto mOobeMultiClient;

        public OobePhotos(PhotosForOobeOrganize oobeOrganize,
                PhotosForOobeRediscover oobeRediscover,
                LocalPhotoDto oobeMultiClient) {
            mOobeOrganize = oobeOrganize;
            mOobeRediscover = oobeRediscover;
            mOobeMultiClient = oobeMultiClient;
        }
    }

    /**
     * Returns null on any failure, which generateOobeImageFromLocal turns into a NotFoundException
     * and thus a false result.
     */
    private OobePhotos loadDcimJpegFiles(Context context) {

        OobePhotos oobePhotos = null;

        try {

            final ArrayList<LocalPhotoDto> selectedPhotoList = new ArrayList<LocalPhotoDto>();
            final HashSet<LocalPhotoDto> largePhotoSet = new HashSet<LocalPhotoDto>();

            // Loads the oldest photos by date taken; PhotosForOobeRediscover.create rejects a list
            // of fewer than nine.
            final ArrayList<LocalPhotoDto> oldPhotoList = DcimJpegLoader.listDcimJpegFiles(
                    context, PhotosForOobeRediscover.LOAD_PHOTO_COUNT,
                    PhotosForOobeRediscover.OLD_PHOTO_COUNT_MIN, SortOrder.DATE_TAKEN_ASC);

            if (oldPhotoList == null) {
                throw new NotFoundException("oldPhotoList == null");
            }

            final PhotosForOobeRediscover oobeRediscover = PhotosForOobeRediscover
                    .create(oldPhotoList);

            selectedPhotoList.addAll(oobeRediscover.oldestPhotoList);

            // Index 5 exists because create keeps exactly nine photos; this sixth-oldest photo is
            // later kept out of the multi-client choice.
            largePhotoSet.add(oobeRediscover.oldestPhotoList.get(5));

            // Loads up to 100 newest photos; PhotosForOobeOrganize.create rejects fewer than six.
            final ArrayList<LocalPhotoDto> newPhotoList = DcimJpegLoader.listDcimJpegFiles(
                    context, PhotosForOobeOrganize.LOAD_PHOTO_COUNT,
                    PhotosForOobeOrganize.NEW_PHOTO_COUNT_MIN, SortOrder.DATE_TAKEN_DESC);

            if (newPhotoList == null) {
                throw new NotFoundException("newPhotoList == null");
            }

            final PhotosForOobeOrganize oobeOrganize = PhotosForOobeOrganize.create(newPhotoList);

            selectedPhotoList.addAll(oobeOrganize.newestMonthPhotoList);

            // nextMonthPhoto is null when the chosen month's photos reach the end of the loaded
            // list, so a further query looks before the month of the newest loaded photo.
            if (oobeOrganize.nextMonthPhoto == null) {

                oobeOrganize.nextMonthPhoto = findNextMonthPhoto(context, newPhotoList.get(0));
            }

            selectedPhotoList.add(oobeOrganize.nextMonthPhoto);

            // The first photo of the chosen month is also kept out of the multi-client choice.
            largePhotoSet.add(oobeOrganize.newestMonthPhotoList.get(0));

            // A null entry aborts the selection through the catch below. Photos with an invalid
            // orientation get the EXIF value, and because the objects are shared with oobeOrganize
            // and oobeRediscover, their generators see the corrected orientation too.
            for (final LocalPhotoDto photo: selectedPhotoList)
            {
                if (photo == null) {
                    throw new IllegalStateException("photo == null");
                }

                if (!OrientationUtil.isValidOrientation(photo.orientation)) {
                    photo.orientation = readExifOrientation(photo.filePath);
                }
            }

            // removeAll compares with equals and removes every occurrence of either excluded
            // photo.
            selectedPhotoList.removeAll(largePhotoSet);

            // With nine old photos, five from the chosen month, one next-month photo and no
            // repeats, 15 entries drop to 13 after the removal, so index 13/2 = 6 picks the
            // seventh remaining photo.
            final int middlePhotoIndex = selectedPhotoList.size()/2;
            final LocalPhotoDto oobeMultiClient = selectedPhotoList.get(middlePhotoIndex);

            selectedPhotoList.remove(oobeMultiClient);

            oobePhotos = new OobePhotos(oobeOrganize, oobeRediscover, oobeMultiClient);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return oobePhotos;
    }

    /**
     * Finds a photo taken before the first instant of the newest photo's month. For example, a
     * newest photo taken on the 20th of a month at noon GMT gives a cutoff of midnight GMT on the
     * 1st of that month. Throws IllegalStateException when the loader returns nothing.
     */
    private static LocalPhotoDto findNextMonthPhoto(Context context, LocalPhotoDto newestPhoto) throws IllegalStateException
    {
        // Year and month are read in GMT, then the day is set to 1. Hour, minute, second and
        // millisecond are set to 0.
        final Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(newestPhoto.recordedDate);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);

        calendar.set(year, month, 1, 0, 0, 0);
        // set(year, month, 1, 0, 0, 0) leaves milliseconds untouched, so they are cleared
        // separately to make the cutoff exact.
        calendar.set(Calendar.MILLISECOND, 0);

        final LocalPhotoDto nextMonthPhoto = DcimJpegLoader.getDcimJpegFileLessThanSpecifiedRecordedDate(
                context, PhotosForOobeOrganize.LOAD_PHOTO_COUNT, calendar.getTimeInMillis());

        if (nextMonthPhoto == null) {
            throw new IllegalStateException("nextMonthPhoto == null");
        }

        return nextMonthPhoto;
    }

    /**
     * Asks for a single photo, newest first; an empty result or any exception is logged and null
     * is returned.
     */
    private static LocalPhotoDto loadNewestDcimJpegFile(Context context) {

        LocalPhotoDto oobeAllSync = null;

        try {
            final ArrayList<LocalPhotoDto> newPhotoList = DcimJpegLoader.listDcimJpegFiles(
                    context, 1, 1, SortOrder.DATE_TAKEN_DESC);

            if (newPhotoList == null || newPhotoList.isEmpty()) {
                throw new IllegalStateException("newPhotoList == empty");
            }

            final LocalPhotoDto photo = newPhotoList.get(0);

            // Replaces an invalid stored orientation with the EXIF value before the photo reaches
            // the all-sync generator.
            if (!OrientationUtil.isValidOrientation(photo.orientation)) {
                photo.orientation = readExifOrientation(photo.filePath);
            }

            oobeAllSync = photo;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return oobeAllSync;
    }

    /**
     * Reads the EXIF orientation tag from the file. A missing or empty tag, a non-numeric value, a
     * value OrientationUtil rejects or an unreadable file is logged and gives 1, the EXIF value
     * for an unrotated image.
     */
    private static int readExifOrientation(String filePath) {

        int orientation;

        try {
            final ExifInterface exif = new ExifInterface(filePath);
            final String orientationTag =
                    exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (TextUtils.isEmpty(orientationTag)) {
                throw new IllegalStateException("orientationTag == empty");
            }

            orientation = Integer.parseInt(orientationTag);

            if (!OrientationUtil.isValidOrientation(orientation)) {
                throw new IllegalStateException("orientation == " + orientation);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            orientation = 1;
        }

        return orientation;
    }

    /**
     * Posts the result to the Handler's thread so the listener never runs on the worker thread;
     * with no listener or no handler nothing is posted.
     */
    private static void notifyFinished(final boolean success,
            Handler handler, final OobeImageFetchListener listener) {

        if (listener == null || handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrefetchFinished(success);
            }
        });
    }
}
