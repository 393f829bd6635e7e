/*
 * Schedules a one-time app-promotion notification with an alarm and saves the alarm time and retry
 * count to a serialized file, from which the alarm can be restored. When the alarm fires,
 * notifyIfNeeded decides whether to post. It does not post if the signed-in account viewed the
 * dashboard within the last 30 days. If the service is unavailable, it re-arms a day later with
 * the retry count increased by one, until the count reaches 7. Otherwise it posts one of two
 * messages, chosen at random. Showing the notification deletes the file, and cancelNotification
 * deletes both the file and the alarm.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.notification.NotificationInfo;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.PmoService;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Hashtable;
import java.util.Random;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * アプリ関連アピールプッシュ通知する為のクラス
 */
public class PullNotificationAppAppeal {

    private static final String TAG = "PullNotificationAppAppeal";

    /**
     * Always computes a fresh time from a null dto, so any pending alarm is replaced. The retry
     * cap is checked here and on reschedule, not on restore.
     */
    public static void setAlarm(Context context) {
        if (context == null) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        //既に設定済みのアラーム日時を取得.
        PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationAppAppeal.FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);

        // When the stored retry count has reached the cap, isNeedAlarmSet also deletes the file,
        // so a later call finds no file and starts a new schedule.
        if (!isNeedAlarmSet(context,alreadySetDto)) {
            PmoLog.i(TAG, "!isNeedAlarmSet()");
            return;
        }

        //セットするアラーム日時を取得.
        long alarmTimeMillis = PullNotificationAppAppeal.getAlarmTimeInMillis(context, null);
        // Saving with a retry count of 0 resets any earlier count; for example, a stored count of
        // 3 becomes 0 together with the new time.
        PullNotificationAppAppeal.setAlarm(context, alarmTimeMillis, 0);

        // The debug override is cleared only after getAlarmTimeInMillis has run, so a debug delay
        // set beforehand is used exactly once.
        if (PmoApplication.isTestMode()) {
            //デバッグ用の時刻設定を削除.
            PmoLog.i(TAG, "remove debug set time.");
            PullNotificationUtil.forDebugUpdatePullNotificationSetTime(context, -1);
        }
    }

    /**
     * Re-registers an alarm from the saved file, for example after the system has dropped pending
     * alarms, using the stored time and retry count unchanged.
     */
    public static void restoreAlarmByFileCache(Context context) {
        if (context == null) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        // In this method the override is cleared before the time is computed, so
        // getAlarmTimeInMillis falls through to the stored time.
        if (PmoApplication.isTestMode()) {
            //デバッグ用の時刻設定を削除.
            PmoLog.i(TAG, "remove debug set time.");
            PullNotificationUtil.forDebugUpdatePullNotificationSetTime(context, -1);
        }

        PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationAppAppeal.FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);
        // A missing file or a non-positive stored time means nothing is scheduled, so no alarm is
        // created.
        if (alreadySetDto == null || alreadySetDto.mAlermSetTime <= 0) {
            PmoLog.i(TAG, "not set alarm. alreadySetDto is empty.");
            return;
        }

        //キャッシュからの復元の場合は、保存済みのリトライカウントでアラームを設定します.
        long alarmTimeMillis = PullNotificationAppAppeal.getAlarmTimeInMillis(context, alreadySetDto);
        // The stored count is kept so that restoring does not reset the retry progress toward the
        // cap.
        int alreadySetRetry = alreadySetDto.mRetriedCount;
        PullNotificationAppAppeal.setAlarm(context,alarmTimeMillis, alreadySetRetry);
    }

    /**
     * canNotify may re-arm the alarm itself when the service is unavailable, so returning here
     * does not always mean the schedule has ended.
     */
    public static void notifyIfNeeded(Context context) {
        if (context == null) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        //プッシュ通知を表示可能な状態か確認.
        if (!canNotify(context)) {
            PmoLog.i(TAG, "!canShowNotify()");
            return;
        }

        //ピックアップ通知をステータスバーに表示.
        showNotification(context);
    }

    /**
     * The alarm is cancelled with the same type string and request code that setAlarm registers
     * with; if those differ, the pending alarm would not be found.
     */
    public static void cancelNotification(Context context, boolean deleteShownNotification) {
        if (context == null) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        PmoLog.i(TAG, "cancel notification.");

        //アラームキャンセル.
        PullNotificationUtil.cancelAlarm(context, NOTIFICATION_TYPE_APP_APPEAL, PullNotificationConst.PENDING_INTENT_REQUEST_CODE_APP_APEAL);
        //設定ファイルを削除.
        PullNotificationUtil.deletePullNotificationDto(FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);

        if (deleteShownNotification) {
            //ステータスバーから通知を削除.
            Notification.dismiss(context, Notification.ID_PULL_NOTIFICATION);
        }
    }

    /**
     * Holds one PullNotificationDto with the alarm time and retry count. The file is deleted when
     * the notification is shown or cancelled, or when the retry cap is reached.
     */
    private static final String FILE_NAME_PULL_NOTIFICATION_APP_APPEAL = "pull_notification_app_appeal.ser";
    /**
     * Compared with <=, this allows up to 7 daily retries after the first attempt, so there are at
     * most 8 tries in all.
     */
    private static final int RETRY_NOTIFICATION_MAX_COUNT = 7;                                  //通知タイミング到来時にサービスが利用不可能だった場合にリトライする最大回数.
    private static final String NOTIFICATION_TYPE_APP_APPEAL = "com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_APP_APPEAL";

    /**
     * Returns true when no file exists and false at the cap. If an exception occurs, the result
     * stays false and no alarm is set.
     */
    private static boolean isNeedAlarmSet(Context context, PullNotificationDto alreadySetDto) {
        boolean result = false;
        try {
            if (alreadySetDto != null) {
                //一度だけの通知のためアラーム設定済みかつ、リトライ回数がMAX数以上の場合は通知しない.
                int alreadySetRetry = alreadySetDto.mRetriedCount;
                // Example: each failed attempt saves the count plus one, so 0, 1 and so on up to 6
                // are saved as 1 up to 7. The next call reads 7, deletes the file and stops.
                if (RETRY_NOTIFICATION_MAX_COUNT <= alreadySetRetry) {
                    PmoLog.w(TAG, "RETRY_NOTIFICATION_MAX_COUNT <= alreadySetRetry");
                    //ファイルキャッシュを削除して終了.
                    PmoLog.i(TAG, "delete cache.");
                    PullNotificationUtil.deletePullNotificationDto(FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);
                    return false;
                }
            }
            result = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return result;
    }

    private static boolean canNotify(Context context) {
        boolean result = false;

        try {
            //ダッシュボード画面の表示日時が取得.
            long lastDbShownMillis = PullNotificationUtil.getLastDashboardShownTimeInMillis(context);

            //「今」がダッシュボード表示日時＋MONTH_MILLI30を過ぎていれば通知可能.
            long nowTime = System.currentTimeMillis();
            AccountManager accountMgr = AccountManager.getInstance(context);
            // The 30-day dashboard check applies only to an account with an access token; without
            // one, only service availability decides.
            if(accountMgr != null && accountMgr.hasAccessToken()) {
                // A non-positive time means the dashboard has never been shown, so this check
                // passes. Example: a visit 10 days ago is before the 30-day mark, so the method
                // returns false without re-arming and leaves the file as it is.
                if( 0 < lastDbShownMillis
                     && nowTime < (lastDbShownMillis + MONTH_MILLI30)
                     && !PullNotificationConst.ENABLE_ALARM_DEBUG_MODE){
                    PmoLog.i(TAG, "now < lastDbShown + needSpentTime");
                    return result;
                }
            }

            //サーバーから通知可能な状態か確認.
            if (!PmoService.isAvailable(context)) {
                PmoLog.i(TAG, "pmo service is invalid.");

                //既に設定されたアラーム設定が取得.
                PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);

                //現在の実行タイミングで通知失敗.アラームを再設定.
                int alreadySetRetry = 0;
                // With no file the count starts at 0, so the re-armed alarm is saved with a count
                // of 1.
                if(alreadySetDto != null) {
                    alreadySetRetry = alreadySetDto.mRetriedCount;
                }
                if (!isNeedAlarmSet(context, alreadySetDto)) {
                    return result;
                }
                // The new alarm is one day from now, not one day after the previous alarm time.
                PullNotificationAppAppeal.setAlarmInTomorrow(context, alreadySetRetry + 1);
                return result;
            }
            result = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * One of two messages is chosen with equal odds. The launch intent carries the type and hour
     * extras that NotificationInfo.extractFromIntent reads back on tap, and it is wrapped with
     * request code 5. The builder's auto-cancel removes the notification once it is tapped.
     */
    private static void showNotification(
            Context context) {

        Context appContext = context.getApplicationContext();

        //2種類のアピール通知を、表示確率1:1で発生させる.
        int showType = NotificationInfo.TYPE_APP_APPEAL_DOWNLOADS;
        String siteCatalystTag = null;
        int messageId = 0;

        // The generator is seeded with the current milliseconds, and nextInt(2) gives 0 or 1 to
        // select between the two messages.
        Random rand = new Random(System.currentTimeMillis());
        int notifiedHour = NotificationHelper.getCurrentHour();
        /*
         * 表示する通知の種類を乱数で決定.
         */
        int appLinkIndex = rand.nextInt(2);
        if (appLinkIndex == 0) {
            showType = NotificationInfo.TYPE_APP_APPEAL_UNLIMITED;
            siteCatalystTag = "AppApealUnlimited";
            messageId = R.string.str_notification_playmemories_online;
            PmoLog.i(TAG, "R.string.str_notification_playmemories_online");
        } else {
            showType = NotificationInfo.TYPE_APP_APPEAL_DOWNLOADS;
            siteCatalystTag = "AppApealDownloads";
            messageId = R.string.str_notification_6_million_downloads;
            PmoLog.i(TAG, "show R.string.str_notification_6_million_downloads");
        }

        CharSequence appNameCs = NotificationHelper.getAppName(appContext);
        CharSequence messageCs = appContext.getText(messageId);

        /*
         * Intent生成
         */
        Intent intent = new Intent(
                appContext,
                StartupActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_LAUNCH_APP")
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", showType)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", notifiedHour)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //メインActivityは1つだけ起動する.

        //Intentに対応するPendingIntentを生成
        PendingIntent contentIntent = NotificationHelper.getPendingIntentForActivity(appContext, 5, intent);

        /*
         * 通知を生成.
         */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setTicker(messageCs)
                .setContentTitle(messageCs)
                .setContentText(appNameCs)
                .setSmallIcon(NotificationHelper.getSmallAppIconResId())
                .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // From Lollipop on, no large icon is set, and the small icon and the color set above are
        // used instead.
        if (!DeviceUtil.hasLollipop()) {
            builder.setLargeIcon(NotificationHelper.getLargeAppIcon(appContext));
        }

        //ステータスバーに通知を表示.
        Notification.show(appContext, Notification.ID_PULL_NOTIFICATION, builder.build());

        //既に設定されたアラーム設定が存在する場合は削除.
        PullNotificationUtil.deletePullNotificationDto(FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);

        //site catalyst送信
        Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        // These tag strings match the type names NotificationInfo sends on tap, so show events and
        // tap events can be paired by type and hour.
        contextData.put("ShowNotificationType", siteCatalystTag);
        contextData.put("ShowNotificationHour", String.valueOf(notifiedHour));
        SiteCatalystHelper.sendEvent("ShowNotification", contextData);
    }

    /**
     * アラームをセット
     */
    private static void setAlarm(Context context, long alarmSetTimeMillis, int retryCount) {
        //アラーム登録.
        boolean isSucsess = PullNotificationUtil.setAlarm(context, alarmSetTimeMillis, NOTIFICATION_TYPE_APP_APPEAL, PullNotificationConst.PENDING_INTENT_REQUEST_CODE_APP_APEAL);
        // The file is written only when registration succeeds, so a failed registration leaves any
        // earlier file unchanged.
        if (isSucsess) {
            PullNotificationUtil.savePullNotificationDto(new PullNotificationDto(alarmSetTimeMillis, retryCount),
                    FILE_NAME_PULL_NOTIFICATION_APP_APPEAL);
        }
    }

    /**
     * 1000 × 60 × 60 × 24 is 86,400,000 ms, which is 24 hours counted from the current time.
     */
    private static void setAlarmInTomorrow(Context context, int retryCount) {
        PmoLog.i(TAG, "set alarm after 1 day. retriedCount = " + retryCount);

        //現在時刻から1日後にアラームをセットする.
        long alermMillis = System.currentTimeMillis() + (1000L * 60L * 60L * 24L);
        setAlarm(context, alermMillis, retryCount);
    }

    /**
     * 通知予定時間を取得する.
     * @return 通知時間（ミリ秒）.
     */
    private static long getAlarmTimeInMillis(Context context, PullNotificationDto alreadySetDto) {
        // A result of 0 is returned only if neither branch assigns a value, which the branches
        // below do not allow.
        long alermMillis = 0;
        if(!PullNotificationConst.ENABLE_ALARM_DEBUG_MODE) {
            PmoLog.i(TAG, "release mode.");
            if (alreadySetDto != null) {
                //設定済みの通知予定時刻を設定.
                PmoLog.i(TAG, "set alreadySetDto.mAlarmSetTime.");
                // A stored time is reused as it is, even if it is already in the past.
                alermMillis = alreadySetDto.mAlermSetTime;
            }else{
                //現在時刻から、averageDBNotificationDays日経過した時刻を設定.
                PmoLog.i(TAG, "set getLastDashboardShownTimeInMillis.");
                long baseTimeMillis = System.currentTimeMillis();
                Random rand = new Random(System.currentTimeMillis());

                //３日〜９日の間の乱数を設定.
                int nextSerand = rand.nextInt(7);
                // nextInt(7) gives a value from 0 to 6, and adding 3 gives 3 to 9 days; for
                // example, 4 becomes 7 days. The same Random object is passed on to
                // PullNotificationUtil.
                int averageDBNotificationDays = nextSerand + 3;

                alermMillis = PullNotificationUtil.getAlarmTimeInMillis(context,rand,baseTimeMillis,averageDBNotificationDays);
            }
        }else{
            PmoLog.i(TAG, "enable debug mode.");

            //ローカル上に通知予定時刻が設定されている場合は、予定時刻を通知時刻に設定.
            //ローカル上に通知予定が設定された場合、予定時刻に到達する事で通知していない場合もこのフローを通る.
            int settingTime = PullNotificationUtil.forDebugGetPullNotificationSetTime(context);
            // A value of -1 means no debug time is set. Otherwise the value is taken as seconds
            // from now; for example, 60 gives an alarm one minute away.
            if (-1 != settingTime) {
                PmoLog.i(TAG, "set forDebugGetPullNotificationSetTime.");

                //通知予定時刻を設定.
                alermMillis = System.currentTimeMillis() + (settingTime * 1000L);
            } else if (alreadySetDto != null) {
                //設定済みの通知予定時刻を設定.
                PmoLog.i(TAG, "set alreadySetDto.mAlarmSetTime.");
                alermMillis = alreadySetDto.mAlermSetTime;
            } else {
                //現在時刻から、averageDBNotificationDays日経過した時刻を設定.
                PmoLog.i(TAG, "set getLastDashboardShownTimeInMillis.");
                long baseTimeMillis = System.currentTimeMillis();
                Random rand = new Random(System.currentTimeMillis());

                //３日〜９日の間の乱数を設定.
                int nextSerand = rand.nextInt(7);
                int averageDBNotificationDays = nextSerand + 3;

                alermMillis = PullNotificationUtil.getAlarmTimeInMillis(context, rand, baseTimeMillis, averageDBNotificationDays);
            }
        }
        PmoLog.i(TAG, "alarm time = " + PullNotificationUtil.forDebugGetTimeString(alermMillis));
        return alermMillis;
    }

    //30日分のミリ秒.
    private static final long MONTH_MILLI30 = 2592000000L;
}
