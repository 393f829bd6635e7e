/*
 * Turns each lifecycle or alarm intent into a scheduling or notification call on
 * PullNotificationAppAppeal and PullNotificationRecall. onHandleIntent runs on the IntentService
 * worker thread, checks the context, intent and action, then matches the action string exactly to
 * pick one private handler. An unknown or empty action is thrown as IllegalStateException and,
 * like any exception from a handler, is only logged. Lifecycle actions (first launch, update,
 * boot, dashboard, sign-out, setting change) set, restore or cancel alarms. The two received-alarm
 * actions ask each class to notify if it decides to, and the three test actions do nothing unless
 * PmoApplication.isTestMode() is true.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

/**
 * IntentService handles queued intents one at a time in arrival order, so two handlers here never
 * run at the same time.
 */
public class PullNotificationService extends IntentService {

    private static final String TAG = "PullNotificationService";

    /**
     * Senders must use these exact strings, because dispatch compares them with equals and
     * anything else ends in the invalid-action error.
     */
    public static final String ACTION_ON_FIRSTLAUNCHED			= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_FIRSTLAUNCHED";
    public static final String ACTION_ON_DASHBOARD_SHOWN 		= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_DASHBOARD_SHOWN";
    public static final String ACTION_ON_SIGN_OUTED				= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_SIGN_OUTED";
    public static final String ACTION_ON_USER_SETTING_CHANGED	= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_USER_SETTING_CHANGED";

    public static final String ACTION_ON_BOOT_COMPLETED 		= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_BOOT_COMPLETED";
    public static final String ACTION_ON_REPLACED_APPLICATION	= "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_REPLACED_APPLICATION";

    /**
     * These two actions only ask the notification classes to check and notify; they do not
     * reschedule anything here.
     */
    public static final String ACTION_ON_RECEIVED_ALARM_APPAPPEAL = "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_RECEIVED_ALARM_APPAPPEAL";
    public static final String ACTION_ON_RECEIVED_ALARM_RECALL    = "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_RECEIVED_ALARM_RECALL";

    /**
     * A boolean extra that only onUserSettingChanged reads. When it is absent it reads as false,
     * so the recall alarm is cancelled.
     */
    public static final String	INTENT_KEY_PULL_NOTIF_USER_SETTING = "com.draratro.pmo.pmoa.notification.pullnotification.INTENT_KEY_PULL_NOTIF_USER_SETTING";

    // for test.
    public static final String	ACTION_ON_TEST_SET_ALARM_APPAPPEAL  = "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_SET_ALARM_APPAPPEAL";
    public static final String	ACTION_ON_TEST_SET_ALARM_RECALL     = "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_SET_ALARM_RECALL";
    public static final String	ACTION_ON_TEST_CANCEL_ALARM         = "com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_CANCEL_ALARM";

    // コンストラクタ
    public PullNotificationService() {
        // The string passed to super names the worker thread that IntentService creates.
        super("PullNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PmoLog.i(TAG, "onHandleIntent()");

        // Every failure from here on, including the validation throws just below, reaches the
        // catch. A bad intent therefore ends with an error log and not a crash of the service.
        try {
            // [Check] パラメータチェック
            final Context context = getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }
            if (intent == null) {
                throw new IllegalStateException("intent is null.");
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("action is empty.");
            }

            if (action.equals(ACTION_ON_FIRSTLAUNCHED)) {
                onFirstLaunched(context);
            } else if (action.equals(ACTION_ON_DASHBOARD_SHOWN)) {
                onDashboardShown(context);
            } else if (action.equals(ACTION_ON_SIGN_OUTED)) {
                onSignOuted(context);
            } else if (action.equals(ACTION_ON_USER_SETTING_CHANGED)) {
                onUserSettingChanged(context, intent);
            } else if (action.equals(ACTION_ON_BOOT_COMPLETED)) {
                onBootCompleted(context);
            } else if (action.equals(ACTION_ON_REPLACED_APPLICATION)) {
                onReplacedApplication(context);
            } else if (action.equals(ACTION_ON_RECEIVED_ALARM_APPAPPEAL)) {
                onAlarmReceivedAppAppeal(context);
            } else if (action.equals(ACTION_ON_RECEIVED_ALARM_RECALL)) {
                onAlarmReceivedRecall(context);
            } else if (action.equals(ACTION_ON_TEST_SET_ALARM_APPAPPEAL)) {
                onTestSetAlarmAppAppeal(context);
            } else if (action.equals(ACTION_ON_TEST_SET_ALARM_RECALL)) {
                onTestSetAlarmRecall(context);
            } else if (action.equals(ACTION_ON_TEST_CANCEL_ALARM)) {
                onTestCancelAlarm(context);
            } else {
                throw new IllegalStateException("invalid action.");
            }
        } catch (final Exception e) {
        	// 意図的にエラーにならないようにする.
            PmoLog.e(TAG, e);
        }
    }

    // 初回起動時に呼び出される.
    private void onFirstLaunched(Context context) {
        PmoLog.i(TAG, "onFirstLaunched()");

        PullNotificationAppAppeal.setAlarm(context);
        // App appeal is set with no condition, but recall goes through its conditional variant, so
        // only the recall alarm depends on the checks inside setAlarmIfNeed.
        PullNotificationRecall.setAlarmIfNeed(context);

        // 初回起動時にのみ呼び出すSiteCatalyst.
        SiteCatalystHelper.sendEvent("UpdateRecallNotificationSetting", "UpdateRecallNotificationSetting", "On");
    }

    // ダッシュボード表示時に呼び出される.
    private void onDashboardShown(Context context) {
        PmoLog.i(TAG, "onDashboardShown()");

        PullNotificationRecall.setAlarmIfNeed(context);

        // In test mode the debug time override is reset by storing -1, and this happens after the
        // recall alarm has been handled.
        if (PmoApplication.isTestMode()) {
        	PmoLog.i(TAG, "remove debug set time.");
        	PullNotificationUtil.forDebugUpdatePullNotificationSetTime(context, -1);
        }
    }

    // ログアウト時に呼び出される.
    private void onSignOuted(Context context) {
        PmoLog.i(TAG, "onSignOuted()");

        // This passes true, while onUserSettingChanged passes false for the same call. The flag's
        // effect is decided inside PullNotificationRecall.
        PullNotificationRecall.cancelNotification(context, true);
    }

    // Recallの設定変更時に呼び出される.
    private void onUserSettingChanged(Context context, Intent intent) {
        PmoLog.i(TAG, "onUserSettingChanged()");

        // A missing extra reads as false and takes the cancel branch.
        final boolean bEnable = intent.getBooleanExtra(INTENT_KEY_PULL_NOTIF_USER_SETTING, false);
        if (bEnable) {
            PullNotificationRecall.setAlarmIfNeed(context);
        } else {
            PullNotificationRecall.cancelNotification(context, false);
        }
    }

    // 端末起動完了時に呼び出される.
    private void onBootCompleted(Context context) {
        PmoLog.i(TAG, "onBootCompleted()");

        // AlarmManager alarms do not survive a reboot, so both types are re-armed through their
        // restoreAlarmByFileCache methods.
        PullNotificationAppAppeal.restoreAlarmByFileCache(context);
        PullNotificationRecall.restoreAlarmByFileCache(context);
    }

    // アプリ更新時に呼び出される.
    private void onReplacedApplication(Context context) {
        PmoLog.i(TAG, "onReplacedApplication()");

        // Makes the same pair of calls as onFirstLaunched, but without the one-time analytics
        // event.
        PullNotificationAppAppeal.setAlarm(context);
        PullNotificationRecall.setAlarmIfNeed(context);
    }

    // プルノティフ―アラーム受信時に呼び出される.
    private void onAlarmReceivedAppAppeal(Context context) {
        PmoLog.i(TAG, "onAlarmReceivedAppAppeal()");

        PullNotificationAppAppeal.notifyIfNeeded(context);
    }

    // リコールアラーム受信時に呼び出される.
    private void onAlarmReceivedRecall(Context context) {
        PmoLog.i(TAG, "onAlarmReceivedRecall()");

        PullNotificationRecall.notifyIfNeeded(context);
    }

    // プルノティフ―アラーム(AppAppeal)設定のテスト用有効化.
    private static void onTestSetAlarmAppAppeal(Context context) {
        // Outside test mode each test handler logs an error and returns without touching alarms.
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        PullNotificationAppAppeal.setAlarm(context);
    }

    // プルノティフ―アラーム(Recall)設定のテスト用有効化.
    private static void onTestSetAlarmRecall(Context context) {
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        PullNotificationRecall.setAlarmIfNeed(context);
    }

    // プルノティフ―アラームテスト用無効化.
    private static void onTestCancelAlarm(Context context) {
        if (!PmoApplication.isTestMode()) {
            PmoLog.e(TAG, "!PmoApplication.isTestMode()");
            return;
        }

        // Cancels both notification types, passing true to each.
        PullNotificationAppAppeal.cancelNotification(context, true);
        PullNotificationRecall.cancelNotification(context, true);
    }
}
