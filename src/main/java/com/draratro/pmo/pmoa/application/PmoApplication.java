/*
 * Application subclass that fixes the server endpoints once per process and runs start-up
 * housekeeping. A static block picks one set of URLs and ad environment from the compile-time
 * RUNTIME_ENV_ACTIVE constant. onCreate publishes the process-wide context and application
 * instance, migrates stored data when the app version changed, then starts the upload control
 * service and notifies the recall widget service. It also carries in-memory hand-off values
 * (content list, item ids, user map, selected items) that screens share through
 * getPmoApplication().
 */
package com.draratro.pmo.pmoa.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.draratro.csx.ad.mobile.common.AdProperty;
import com.draratro.pmo.pmoa.application.constants.ServerConst;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentOwnerDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.upload.UploadControlService;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashMap;

//-------------------------------------------------------------------------------------
// アプリケーションクラス
//-------------------------------------------------------------------------------------
public class PmoApplication extends Application {

    private static final String TAG = "PmoApplication";

    /**
     * Only this constant drives the static block below; changing it to another ServerConst value
     * switches every endpoint field at once.
     */
    private static final String RUNTIME_ENV_ACTIVE = ServerConst.RUNTIME_ENV_PROD;

    //--------------------------------------------------
    // メンバ変数
    //--------------------------------------------------
    public static String API_SERVER_URL = "https://zqa-ws.playmemoriesonline.com";
    /**
     * The initial values on these fields are only the fallback kept when the static block meets an
     * unknown environment, because static initializers run in source order and the block below
     * overwrites them.
     */
    public static String FRONTEND_SERVER_URL = "https://zqa-www.playmemoriesonline.com";
    public static String MIN_APP_VERSION_URL = "https://dev-guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
    public static String EVENT_DETECTION_CONFIG_URL = "https://dev-guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
    public static String AMAZON_SNS_APPNAME = "pmo-zqa-notification-pmoa";
    public static AdProperty.Env ADVERTISEMENT_ENV = ServerConst.ADVERTISEMENT_ENV_DEFAULT;

    static {
        PmoLog.v(TAG);
        // With RUNTIME_ENV_ACTIVE set to the prod constant, this first branch is the one taken,
        // and it assigns the exact API string that isProductionMode later compares against.
        if (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_PROD) || RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_TESTER_PROD)) {
            API_SERVER_URL = "https://ws.playmemoriesonline.com";
            FRONTEND_SERVER_URL = "https://playmemoriesonline.com";
            MIN_APP_VERSION_URL = "https://guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
            EVENT_DETECTION_CONFIG_URL = "https://guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
            AMAZON_SNS_APPNAME = "pmo-zprod-notification-pmoa";
            ADVERTISEMENT_ENV = AdProperty.Env.PROD;
        } else if (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_PROD_SUB)) {
            API_SERVER_URL = "https://zprod-ws.playmemoriesonline.com";
            FRONTEND_SERVER_URL = "https://zprod-www.playmemoriesonline.com";
            MIN_APP_VERSION_URL = "https://guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
            EVENT_DETECTION_CONFIG_URL = "https://guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
            AMAZON_SNS_APPNAME = "pmo-zprod-notification-pmoa";
            ADVERTISEMENT_ENV = AdProperty.Env.PROD;
        } else if (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_STG)) {
            API_SERVER_URL = "https://zstg-ws.playmemoriesonline.com";
            FRONTEND_SERVER_URL = "https://zstg-www.playmemoriesonline.com";
            MIN_APP_VERSION_URL = "https://guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
            EVENT_DETECTION_CONFIG_URL = "https://guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
            AMAZON_SNS_APPNAME = "pmo-zstg-notification-pmoa";
            ADVERTISEMENT_ENV = AdProperty.Env.STAGE;
        } else if (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_STABLE) || RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_TESTER_QA)) {
            API_SERVER_URL = "https://zqa-ws.playmemoriesonline.com";
            FRONTEND_SERVER_URL = "https://zqa-www.playmemoriesonline.com";
            MIN_APP_VERSION_URL = "https://dev-guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
            EVENT_DETECTION_CONFIG_URL = "https://dev-guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
            AMAZON_SNS_APPNAME = "pmo-zqa-notification-pmoa";
            ADVERTISEMENT_ENV = AdProperty.Env.DEV;
        } else if (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_DEV)) {
            API_SERVER_URL = "https://zdev-ws.playmemoriesonline.com";
            FRONTEND_SERVER_URL = "https://zdev-www.playmemoriesonline.com";
            MIN_APP_VERSION_URL = "https://dev-guide.playmemoriesonline.com/appversion/PmoaVersion.txt";
            EVENT_DETECTION_CONFIG_URL = "https://dev-guide.playmemoriesonline.com/appconfig/android/EventDetection.json";
            AMAZON_SNS_APPNAME = "pmo-zdev-notification-pmoa";
            ADVERTISEMENT_ENV = AdProperty.Env.DEV;
        } else {
            // An unrecognised environment only logs, leaving the field defaults above in effect.
            PmoLog.e(TAG, "Unknown environment: " + RUNTIME_ENV_ACTIVE);
        }
    }

    // current active context
    private static Context sContext = null;

    /**
     * Both static references stay null until onCreate runs, so getAppContext, getApplication and
     * getPmoApplication return null before then.
     */
    private static Application sApp = null;

    public static boolean isProductionMode() {
        // The check is made against the chosen URL rather than the environment constant, so both
        // the PROD and TESTER_PROD branches count as production, while PROD_SUB, which assigns a
        // different host, does not.
        return ("https://ws.playmemoriesonline.com".equals(API_SERVER_URL));
    }

    public static boolean isTestMode() {
        // True for the two tester environments only; they share endpoints with prod and QA
        // respectively, so this is the one way to tell them apart.
        return (RUNTIME_ENV_ACTIVE.equals(ServerConst.RUNTIME_ENV_TESTER_PROD) || RUNTIME_ENV_ACTIVE
                .equals(ServerConst.RUNTIME_ENV_TESTER_QA));
    }

    /**
     * Screen-to-screen hand-off values held only in memory for the life of the process; this class
     * never persists them, so they are null after a process restart until set again.
     */
    private ContentListDto mContentList;
    private ArrayList<String> mItemIdList;
    private HashMap<String, ContentOwnerDto> mUserNameMap;
    private HashMap<String, ContentDto> mSelectedItemMap;

    @Override
    public void onCreate() {
        PmoLog.v(TAG);
        // Everything runs in one try block, so if any step throws, the remaining steps (such as
        // starting the upload service) are skipped and the error is only logged.
        try {
            super.onCreate();
            // The static context is set before migration so that code reached from migrateAppData
            // can already use getAppContext().
            sContext = getApplicationContext();
            sApp = this;

            // Migration runs before any service is started, so services see preferences and cache
            // that are already upgraded.
            migrateAppData(this);

            UploadControlService.createUploadControlService(this);
            RecallWidgetControlService.sendActionCreatePmoApplication(sContext);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void migrateAppData(final Context context) {
        try {
            int lastVersion = PreferenceStore.restoreLastLaunchedAppVersion(context);
            PackageInfo info = getPackageInfo(context);
            // If the package info can't be read, the current version is taken as 4000, the same
            // fallback used in updateLastLaunchedAppVersion.
            int currentVersion = info != null ? info.versionCode : 4000;

            // When the versions match, nothing below runs, including the first-launch check.
            if (currentVersion != lastVersion) {
                // The version steps are cumulative, not exclusive: for a last version of 3000, the
                // preference clear, token removal and OOBE check all run; for 5005, the cache move
                // and OOBE check run; for 5300, only the OOBE check runs.
                if (lastVersion < 4000) {
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    // commit writes synchronously, so the clear is on disk before the next step
                    // reads preferences.
                    editor.commit();

                    PreferenceStore.clearAllPreferences(context);
                }
                if (lastVersion < 5000) {
                    PreferenceStore.removeAccessToken(context);
                }
                if (lastVersion >= 5000 && lastVersion <= 5010) {
                    DiskCacheController.migrateCacheDirToDataDir(context);
                }
                if (lastVersion <= 5300) {
                    // OOBE is marked as displayed only when the user has agreed to the EULA and
                    // privacy policy and a signed-in user cache exists.
                    if (PreferenceStore.hasEulaPpAgreed(context)
                            && DiskCacheController.hasSignedInUserCache(context)) {
                        PreferenceStore.setOobeDisplayed(context);
                    }
                }

                // The stored version is written only after all migration steps, so a throw above
                // leaves the old version in place and the steps run again on the next launch.
                updateLastLaunchedAppVersion(context, lastVersion);
                
                // 最初の起動日時が未設定なら記録し、初回起動を通知する
                boolean isFirstSetFirstLaunchTime = PreferenceStore.setFirstLaunchDateIfUnset(context);
                // Because this sits inside the version-change branch, the first-launch date is
                // looked at only on launches where the version differs; the service is started
                // only when the date was newly recorded.
                if(isFirstSetFirstLaunchTime) {
                    Intent execintent = new Intent(context, PullNotificationService.class);
                    execintent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_FIRSTLAUNCHED");
                    context.startService(execintent);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void updateLastLaunchedAppVersion(final Context context, final int lastVersion) {
        PackageInfo info = getPackageInfo(context);
        // The package info is read again here rather than passed in; with the same 4000 fallback,
        // both reads give the same result.
        int currentVersion = info != null ? info.versionCode : 4000;

        if (currentVersion != lastVersion) {
            // The write is skipped when nothing changed, so an unchanged version causes no
            // preference write.
            PreferenceStore.saveLastLaunchedAppVersion(context, currentVersion);
        }
    }

    /**
     * Returns null when the package name is not found (the error is logged); both callers map null
     * to version 4000.
     */
    private static PackageInfo getPackageInfo(final Context context) {
        PackageInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            PmoLog.e(TAG, e);
        }

        return info;
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static Application getApplication() {
        return sApp;
    }

    public static PmoApplication getPmoApplication() {
        // The cast assumes the application registered for this process is PmoApplication; the
        // result is null before onCreate has run.
        return (PmoApplication) sApp;
    }

    /**
     * Setters keep the caller's reference without copying, so later changes to the list or maps
     * are seen by every screen that reads them.
     */
    public void setContentList(ContentListDto contentList) {
        mContentList = contentList;
    }

    public ContentListDto getContentList() {
        return mContentList;
    }

    public void setItemIdList(ArrayList<String> itemIdList) {
        mItemIdList = itemIdList;
    }

    public ArrayList<String> getItemIdList() {
        return mItemIdList;
    }

    public void setUserNameMap(HashMap<String, ContentOwnerDto> userNameMap) {
        mUserNameMap = userNameMap;
    }

    public HashMap<String, ContentOwnerDto> getUserNameMap() {
        return mUserNameMap;
    }

    public void setSelectedItemMap(HashMap<String, ContentDto> selectedItemMap) {
        mSelectedItemMap = selectedItemMap;
    }

    public HashMap<String, ContentDto> getSelectedItemMap() {
        return mSelectedItemMap;
    }

}
