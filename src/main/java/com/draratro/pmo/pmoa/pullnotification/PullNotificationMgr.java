/*
 * Routes app lifecycle events (first launch, dashboard shown, sign-out, setting change, boot, app
 * replacement, alarm received) into work on two notification helpers, one for app appeal and one
 * for recall. Each public event method picks which helpers to involve and hands a task to a
 * single-thread executor, so the work runs off the caller's thread, one task at a time, in
 * submission order. One process-wide instance holds both helpers, which are built from the Context
 * given on the first call. The test methods drive the same paths, but only in test mode.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.content.Context;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PullNotificationMgr {
    private static final String TAG = PullNotificationMgr.class.getSimpleName();

    /**
     * With one thread, queued tasks never overlap and run in the order they were submitted, so a
     * set-alarm followed at once by a cancel cannot race.
     */
    private static final int EXECUTOR_THREADS = 1;

    /**
     * volatile makes the double-checked locking in getInstance work, so other threads never see a
     * partly built instance.
     */
    private static volatile PullNotificationMgr sInstance = null;
    private ExecutorService mExecutor = null;

    private PullNotificationAppAppeal mNotifAppeal = null;
    private PullNotificationRecall mNotifRecall = null;

    private PullNotificationMgr(Context context) {
        mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
        mNotifAppeal = new PullNotificationAppAppeal(context);
        mNotifRecall = new PullNotificationRecall(context);
    }

    /**
     * Only the first call's Context is used; later calls ignore their argument and return the same
     * instance. The outer check avoids locking once the instance exists, and the inner check stops
     * two threads that both saw null from each creating one.
     */
    public static PullNotificationMgr getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PullNotificationMgr.class) {
                if (sInstance == null) {
                    sInstance = new PullNotificationMgr(context);
                }
            }
        }
        return sInstance;
    }

    /* 
	   Life cycle event
     */
    public void onFirstLaunched() {
        PmoLog.i(TAG, "onFirstLaunched()");

        startSetAlermAppAppeal();
        startSetAlermRecall();
        // This event is sent on the caller's thread right away, so it may go out before the two
        // queued alarm tasks have run.
        SiteCatalystHelper.sendEvent("UpdateRecallNotificationSetting", "UpdateRecallNotificationSetting", "On");
    }

    public void onDashboardShown() {
        PmoLog.i(TAG, "onDashboardShown()");

        // Only the recall helper is touched here, and setAlermIfNeed leaves to it the decision
        // whether an alarm is due.
        startSetAlermRecall();
    }

    public void onSignOuted() {
        PmoLog.i(TAG, "onSignOuted()");

        // Sign-out passes true to also delete a recall notification already shown. Turning the
        // setting off below passes false.
        startCancelNotification(null, false, mNotifRecall, true);
    }

    public void onUserSettingChanged(boolean bEnable) {
        PmoLog.i(TAG, "onUserSettingChanged()");

        if (bEnable) {
            startSetAlermRecall();
        } else {
            startCancelNotification(null, false, mNotifRecall, false);
        }
    }

    public void onBootCompleted() {
        PmoLog.i(TAG, "onBootCompleted()");

        // After a reboot both helpers rebuild their alarms from their file cache instead of
        // computing them afresh.
        startRestoreAlermByFileCache(mNotifAppeal, mNotifRecall);
    }

    public void onReplacedApplication() {
        PmoLog.i(TAG, "onReplacedApplication()");

        startSetAlermAppAppeal();
        startSetAlermRecall();
    }

    public void onAlermRecievedAppAppeal() {
        PmoLog.i(TAG, "onAlermRecievedAppAppeal()");

        // Passing null for recall makes the queued task run only the appeal helper's notifyIfNeed.
        startNotifyProcess(mNotifAppeal, null);
    }

    public void onAlermRecievedRecall() {
        PmoLog.i(TAG, "onAlermRecievedRecall()");

        startNotifyProcess(null, mNotifRecall);
    }

    /*
	    Sequence execution
     */
    private void startSetAlermAppAppeal() {
        // verifyExecutorStatus throws IllegalStateException and submit may reject the task. Either
        // way the catch only logs, and the request is dropped with no retry.
        try {
            verifyExecutorStatus();

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (mNotifAppeal != null) {
                        mNotifAppeal.setAlerm();
                    }

                    // In test mode the debug set time is reset with -1 after the alarm is set; the
                    // log line calls this removing the debug set time.
                    if (PmoApplication.isTestMode()) {
                        PmoLog.i(TAG, "remove debug set time.");
                        PullNotificationUtil.forDebugUpdatePullNotificationSetTime(-1);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void startSetAlermRecall() {
        try {
            verifyExecutorStatus();

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (mNotifRecall != null) {
                        mNotifRecall.setAlermIfNeed();
                    }

                    if (PmoApplication.isTestMode()) {
                        PmoLog.i(TAG, "remove debug set time.");
                        PullNotificationUtil.forDebugUpdatePullNotificationSetTime(-1);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void startRestoreAlermByFileCache(
            final PullNotificationAppAppeal appAppeal,
            final PullNotificationRecall recall
    ) {
        try {
            verifyExecutorStatus();

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Here the debug reset runs before the restore, the reverse of the set-alarm
                    // tasks.
                    if (PmoApplication.isTestMode()) {
                        PmoLog.i(TAG, "remove debug set time.");
                        PullNotificationUtil.forDebugUpdatePullNotificationSetTime(-1);
                    }

                    if (appAppeal != null) {
                        appAppeal.restoreAlermByFileCache();
                    }
                    if (recall != null) {
                        recall.restoreAlermByFileCache();
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The parameters work as selectors: a null helper is skipped, so callers choose appeal, recall
     * or both.
     */
    private void startNotifyProcess(
            final PullNotificationAppAppeal appAppeal,
            final PullNotificationRecall recall
    ) {
        try {
            verifyExecutorStatus();

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (appAppeal != null) {
                        appAppeal.notifyIfNeed();
                    }
                    if (recall != null) {
                        recall.notifyIfNeed();
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Each helper gets its own flag for whether notifications already shown are also deleted.
     */
    private void startCancelNotification(
            final PullNotificationAppAppeal appAppeal,
            final boolean deleteShownNotificationAppeal,
            final PullNotificationRecall recall,
            final boolean deleteShownNotificationRpb
    ) {
        try {
            verifyExecutorStatus();

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (appAppeal != null) {
                        appAppeal.cancelNotification(deleteShownNotificationAppeal);
                    }
                    if (recall != null) {
                        recall.cancelNotification(deleteShownNotificationRpb);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }


    /**
     * Checks run in order and the first failing one throws; every start method catches this, so a
     * bad executor state only produces a log entry.
     */
    private void verifyExecutorStatus() throws IllegalStateException {
        if (mExecutor == null) {
            throw new IllegalStateException("mExecutor == null");
        }
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException("mExecutor.isShutdown()");
        }
        if (mExecutor.isTerminated()) {
            throw new IllegalStateException("mExecutor.isTerminated()");
        }
    }

    /*
	    For Test UX
     */
    public void testSetAlermStart(boolean appappeal, boolean recall) {
        // Outside test mode every test method logs an error and returns without queuing anything.
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        if (appappeal) {
            startSetAlermAppAppeal();
        }
        if (recall) {
            startSetAlermRecall();
        }
    }

    public void testNotifyStart(boolean appappeal, boolean recall) {
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        // The booleans become either null or the stored helper, because startNotifyProcess skips
        // null helpers.
        PullNotificationAppAppeal appAppeal = null;
        if (appappeal) {
            appAppeal = mNotifAppeal;
        }
        PullNotificationRecall rp = null;
        if (recall) {
            rp = mNotifRecall;
        }

        startNotifyProcess(appAppeal, rp);
    }

    public void testCancel(boolean appappeal, boolean recall) {
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        PullNotificationAppAppeal appAppeal = null;
        if (appappeal) {
            appAppeal = mNotifAppeal;
        }
        PullNotificationRecall rp = null;
        if (recall) {
            rp = mNotifRecall;
        }

        // Test cancellation always deletes shown notifications for whichever helpers were
        // selected.
        startCancelNotification(appAppeal, true, rp, true);
    }
}
