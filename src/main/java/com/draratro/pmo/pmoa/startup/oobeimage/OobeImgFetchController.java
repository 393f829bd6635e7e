/*
 * Starts at most one OobeImgFetcher and lets other threads block until it reports that prefetching
 * finished. start creates the fetcher and a one-shot latch under sFetchLock, then the fetcher's
 * callback or a start failure counts the latch down, and waitForFetch awaits it.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.content.Context;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.concurrent.CountDownLatch;

public class OobeImgFetchController {
    private static final String TAG = "OobeImageFetchController";

    private static final Object sFetchLock = new Object();
    private static volatile OobeImgFetchController sInstance;

    private Context mAppContext;
    private OobeImgFetcher mFetcher;
    private CountDownLatch mCountDownLatch;

    public static OobeImgFetchController getInstance(Context context) {
        PmoLog.v(TAG);
        if (sInstance == null) {
            synchronized (OobeImgFetchController.class) {
                if (sInstance == null) {
                    sInstance = new OobeImgFetchController(context);
                }
            }
        }
        return sInstance;
    }

    private OobeImgFetchController(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Drops only the singleton reference. The next getInstance builds a fresh controller with no
     * fetcher or latch.
     */
    public void release() {
        sInstance = null;
    }

    /**
     * Only the catch path clears mFetcher, so after a successful start later calls just log, even
     * once fetching has finished.
     */
    public void start(boolean allSyncOnly) {
        try {
            synchronized (sFetchLock) {
                if (mFetcher != null) {
                    PmoLog.d(TAG, "mFetcher != null");
                } else {
                    mFetcher = new OobeImgFetcher();
                    mCountDownLatch = new CountDownLatch(1);
                    mFetcher.start(mAppContext, allSyncOnly, new OobeImgFetcher.OobeImageFetchListener() {
                        @Override
                        public void onPrefetchFinished(boolean result) {
                            if (mCountDownLatch != null) {
                                mCountDownLatch.countDown();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Counting down here releases any waiting thread even though the fetcher never
            // reported.
            PmoLog.e(TAG, e);
            synchronized (sFetchLock) {
                mFetcher = null;
                if (mCountDownLatch != null) {
                    mCountDownLatch.countDown();
                }
            }
        }
    }

    public boolean isRunning() {
        synchronized (sFetchLock) {
            return mFetcher != null;
        }
    }

    /**
     * Returns false if start never created a latch. Otherwise it blocks until the latch is counted
     * down, and returns at once after that.
     */
    public boolean waitForFetch() throws InterruptedException {
        boolean isWaited = false;
        synchronized (sFetchLock) {
            if (mFetcher == null) {
                PmoLog.e(TAG, "sFetcher == null");
            }
        }
        if (mCountDownLatch != null) {
            mCountDownLatch.await();
            isWaited = true;
        }
        return isWaited;
    }
}
