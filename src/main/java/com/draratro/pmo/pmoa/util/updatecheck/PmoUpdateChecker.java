/*
 * Decides whether the installed app version may still be used by comparing its version code with a
 * minimum version fetched from a server and cached in PreferenceStore. The instance method
 * canUseCurrentApp(Activity) reads the package info. If more than a day has passed since install
 * or update and since the last saved check, it submits a background fetch on a single-thread
 * executor; otherwise it judges from the cached value. The static Context overload only reads the
 * cache. Lookup failures and an unusable cached value lead to allowing use.
 */
package com.draratro.pmo.pmoa.util.updatecheck;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PmoUpdateChecker {
    private static final String TAG = "PmoUpdateChecker";
    private static final int EXECUTOR_THREADS = 1;
    /**
     * Set and cleared by the submitted task, and read by canUseCurrentAppInternal so a second
     * check is not submitted while one runs.
     */
    private boolean mIsUpdateChecking = false;
    /**
     * One thread, so checks run one at a time in submission order.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);

    /**
     * Stops the executor, waiting up to one second for a running check, then interrupts whatever
     * remains and installs a fresh pool, so this checker can still start checks afterwards.
     */
    public void release() {
        if (null != mExecutor) {
            mExecutor.shutdown();
            try {
                mExecutor.awaitTermination(1000/*msec*/, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignore
            }
            mExecutor.shutdownNow();
            mExecutor = null;
            mExecutor = Executors.newFixedThreadPool(EXECUTOR_THREADS);
        }
    }

    public boolean canUseCurrentApp(Activity activity) {
        int currentAppVersion = -1;
        long installedDate = -1;

        try {
            PackageInfo packageInfo = getPackageInfo(activity);
            currentAppVersion = packageInfo.versionCode;
            // Takes the later of first install and last update time, so the one-day grace period
            // restarts after each update.
            if (packageInfo.firstInstallTime < packageInfo.lastUpdateTime) {
                installedDate = packageInfo.lastUpdateTime;

            } else {
                installedDate = packageInfo.firstInstallTime;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // canUse
        }

        // Both values stay -1 if the package lookup threw, and then use is allowed without any
        // check.
        if ((0 < currentAppVersion) && (0 < installedDate)) {
            return canUseCurrentAppInternal(activity, currentAppVersion, installedDate);
        } else {
            PmoLog.e(TAG, "currentAppVersion is invalid");
            // canUse
            return true;
        }
    }

    /**
     * Reads only the cached minimum version and never starts a network check, so its answer
     * depends on an earlier check made through the instance method.
     */
    public static boolean canUseCurrentApp(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            PackageInfo packageInfo = getPackageInfo(appContext);
            int currentAppVersion = packageInfo.versionCode;

            return canUseCurrentApp(appContext, currentAppVersion);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // canUse
            return true;
        }
    }

    /**
     * Each missing piece becomes an exception so callers can handle every failure in one catch
     * block and fall back to allowing use.
     */
    private static PackageInfo getPackageInfo(Context context) throws IllegalArgumentException, IllegalStateException, PackageManager.NameNotFoundException {
        if (null == context) {
            throw new IllegalArgumentException("context == null");
        }

        PackageManager packageMgr = context.getPackageManager();
        if (null == packageMgr) {
            throw new IllegalStateException("packageMgr == null");
        }

        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("packageName == empty");
        }

        PackageInfo packageInfo = packageMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        if (null == packageInfo) {
            throw new IllegalStateException("packageInfo == null");
        }
        return packageInfo;
    }

    /**
     * Get latest APP version from the preference store, and compare it with the current APP version.
     */
    private static boolean canUseCurrentApp(Context context, int currentAppVersion) {
        // canUse
        boolean retVal = true;
        // Use is refused only when both versions are positive and the cached one is higher; e.g.
        // current 5 with cached 7 gives false, cached 0 or 5 gives true.
        if (0 < currentAppVersion) {
            int availableAppVersion = PreferenceStore.restoreLatestAvailableAppVersion(context);
            if (0 < availableAppVersion) {
                if (currentAppVersion < availableAppVersion) {
                    // cannot use
                    retVal = false;
                }
            }
        }
        return retVal;
    }

    /**
     * 24 hours in milliseconds (86,400,000), used both as the grace period after install and as
     * the minimum gap between server checks.
     */
    private static final long UPDATE_CHECK_INTERVAL_MILLIS = 1000 * 60 * 60 * 24;  // 1day
    private boolean canUseCurrentAppInternal(Context context, int currentAppVersion, long installedDate) {
        PmoLog.v(TAG);

        // canUse
        boolean bCanUseCurrentVer = true;
        boolean bNeedUpdateCheck = false;
        Date nowDate = new Date();
        long spentTimeInstalled = nowDate.getTime() - installedDate;
        // Within a day of install or update, or while a check is running, use is allowed and no
        // check is started.
        if (spentTimeInstalled < UPDATE_CHECK_INTERVAL_MILLIS) {
            // skip check right after installation
        } else if (isUpdateChecking()) {
            // check already running
        } else {
            long lastCheckDateLong = PreferenceStore.restoreLastCheckedDateForAppVersion(context);
            // A zero or negative stored time means no successful check has been saved yet.
            if (lastCheckDateLong <= 0) {
                bNeedUpdateCheck = true;
            } else {
                long spentTimeLastChecked = nowDate.getTime() - lastCheckDateLong;
                // After more than a day since the last check a new fetch starts and use is allowed
                // for this call; the cached version is consulted only when the last check is
                // recent.
                if (UPDATE_CHECK_INTERVAL_MILLIS < spentTimeLastChecked) {
                    bNeedUpdateCheck = true;
                } else {
                    // other cases
                    int latestAppVer = PreferenceStore.restoreLatestAvailableAppVersion(context);
                    if (latestAppVer <= 0) {
                        // no server data or no check
                    } else {
                        // E.g. cached 8 with current 8 allows use, cached 9 with current 8 refuses
                        // it.
                        if (latestAppVer <= currentAppVersion) {
                            // current version is up to date
                        } else {
                            // CAN NOT Use.
                            bCanUseCurrentVer = false;
                        }
                    }
                }
            }
        }

        if (bNeedUpdateCheck) {
            // Asynchronous: the fetched value is saved for later calls and does not change the
            // value returned now.
            startCheckForUpdate(context);
        }
        return bCanUseCurrentVer;
    }

    private boolean isUpdateChecking() {
        return mIsUpdateChecking;
    }

    /**
     * Lets startCheckForUpdate log a clear reason and skip the check when the executor cannot
     * accept work.
     */
    private void verifyExecutorStatus() throws IllegalStateException {
        if (null == mExecutor) {
            throw new IllegalStateException("mExecutor == null");
        }
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException("mExecutor.isShutdown()");
        }
        if (mExecutor.isTerminated()) {
            throw new IllegalStateException("mExecutor.isTerminated()");
        }
    }

    private void startCheckForUpdate(final Context context) {
        try {
            verifyExecutorStatus();
            // The task captures the application context rather than the caller's context.
            final Context appContext = context.getApplicationContext();
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Raised only when the task actually starts, so a call made while the task is
                    // still queued sees no running check.
                    mIsUpdateChecking = true;
                    try {
                        checkForUpdateAndSave(appContext);
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                        return;
                    } finally {
                        // Cleared after success, after a logged failure and on the early return
                        // alike.
                        mIsUpdateChecking = false;
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static final int RETRY_INTERVAL_TIME = 500;
    private static final int RETRY_UPDATE_CHECK = 2;
    private static void checkForUpdateAndSave(Context context) throws InterruptedException, IOException {
        int retryCount = 0;
        // 0 or less as invalid.
        int allowAppVersion = 0;
        // Waits before each attempt, 500 ms, then 1000 ms, then 1500 ms, and stops at the first
        // positive result or after three attempts (retryCount reaches 3 against the limit of 2).
        // An IOException from a fetch ends the loop at once with no retry.
        do {
            Thread.sleep(RETRY_INTERVAL_TIME * (retryCount + 1));
            allowAppVersion = getAvailableAppVersionFromServer(PmoApplication.MIN_APP_VERSION_URL);
            retryCount = retryCount + 1;

        } while (retryCount <= RETRY_UPDATE_CHECK && allowAppVersion <= 0);

        // Nothing is saved on failure, so the stored check time stays old and a later call to
        // canUseCurrentApp(Activity) may start another check.
        if (0 < allowAppVersion) {
            Date now = new Date();
            PreferenceStore.saveLastCheckedDateForAppVersion(context, now.getTime());
            PreferenceStore.saveLatestAvailableAppVersion(context, allowAppVersion);
        } else {
            PmoLog.e(TAG, "allowAppVersion is invalid.");
        }
    }

    private static final int CONNECTION_TIME_OUT = 30000;
    private static final int READ_TIME_OUT = 30000;
    private static final String REQUEST_HTTP_METHOD = "GET";
    // Request APP min version code from server.
    // Response(allowed APP min version code) is read as a string of up to 16 bytes.
    private static int getAvailableAppVersionFromServer(String appVerCodeCheckUrl) throws IOException {
        // Set 0 as ERROR.
        int appVersion = 0;

        // An empty URL skips the request and yields 0.
        if (TextUtils.isEmpty(appVerCodeCheckUrl)) {
            PmoLog.e(TAG, "appVerCodeCheckUrl is invalid.");
        } else {
            URL url = new URL(appVerCodeCheckUrl);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            try {
                con.setReadTimeout(READ_TIME_OUT);
                con.setRequestMethod(REQUEST_HTTP_METHOD);
                con.setConnectTimeout(CONNECTION_TIME_OUT);
                con.setInstanceFollowRedirects(true);
                int responseCode = con.getResponseCode();
                // Any status other than 200 yields 0, which callers treat as no valid version.
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    PmoLog.e(TAG, "responseCode: " + responseCode);
                    // Do Nothing, Skip update check.
                } else {
                    String resStr = getResponseString(con);
                    if (TextUtils.isEmpty(resStr)) {
                        PmoLog.e(TAG, "resStr == empty");
                        // Do Nothing, Skip update check.
                    } else {
                        // parseInt throws NumberFormatException on text that is not a plain
                        // integer, including a trailing newline or space; it escapes this method
                        // and checkForUpdateAndSave and is logged by the task's catch.
                        appVersion = Integer.parseInt(resStr);
                    }
                }
            } finally {
                // Runs even when reading or parsing throws.
                con.disconnect();
            }
        }

        return appVersion;
    }

    private static final int VERSION_TEXT_READ_SIZE = 16;
    private static final String BINARY_TO_STRING_ENCODE = "UTF-8";
    private static String getResponseString(HttpURLConnection connection) {
        if (null == connection) {
            PmoLog.e(TAG, "connection is null.");
            return null;
        }

        byte[] data = null;
        try {
            InputStream stream = connection.getInputStream();
            if (null != stream) {
                data = new byte[VERSION_TEXT_READ_SIZE];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads until end of stream or 16 bytes, so a longer body is cut short. An empty
                // body gives an empty string, which the caller treats as failure.
                int total = 0;
                int nRead;
                try {
                    while (total < data.length
                            && (nRead = stream.read(data, total, data.length - total)) != -1) {
                        total += nRead;
                    }
                } finally {
                    stream.close();
                }
                // Copies only the bytes actually read, so the string carries no trailing zero
                // bytes from the 16-byte array.
                buffer.write(data, 0, total);
                buffer.flush();
                data = buffer.toByteArray();
            } else {
                PmoLog.e(TAG, "stream == null");
                return null;
            }
        } catch (IOException e) {
            // A read failure is returned as null, which the caller treats like an empty body.
            PmoLog.e(TAG, "IOException occurred.");
            data = null;
        }

        if (null == data) {
            PmoLog.e(TAG, "data is null.");
            return null;
        }
        String dataStr = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            dataStr = new String(data, BINARY_TO_STRING_ENCODE);
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
        }
        return dataStr;
    }

}
