/*
 * Schedules and cancels wake-up alarms that broadcast to PullNotificationReciever, picks
 * randomized alarm times, and keeps notification DTOs in the disk cache. setAlerm and cancelAlerm
 * both get their PendingIntent from getPendingIntentForAlerm, which uses the notification type as
 * the intent action, so a cancel matches an alarm only when given the same type and request code.
 * getAlermTimeInMillis moves a base time by a number of days. It then sets an hour that
 * gatAlermSetHour picks from a table keyed by UTC offset, and a minute from a dispersal table. The
 * DTO save, restore and delete methods share the PULLNOTIFICATION cache directory and log failures
 * instead of throwing.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class PullNotificationUtil {
    private final static String TAG = "PullNotificationUtil";

    /**
     *
     * @param context
     * @param alermTime
     *          設定時間 (TimeZoneOffset もつ)
     * @param alermInterval
     *          アラーム間隔 (msec)
     * @param notificationType
     *          通知種別
     * @param requestCode
     *          アラームを識別するコード (notificationTypeとrequestCodeはこのアラームを
     *          キャンセル設定するときに同じものでなければならない。)
     * @return
     */
    public static boolean setAlerm(Context context, long alermTime, long alermInterval, String notificationType, int requestCode){
        // Returns true only once the alarm has been handed to AlarmManager. A null context, a
        // non-positive time, an empty type, or a null PendingIntent or AlarmManager each log an
        // error and yield false.
        boolean   ret = false;
        AlarmManager am = null;
        PendingIntent pi= null;

        if(context == null){
            PmoLog.e(TAG, "context is null.");
        }
        else if(alermTime <= 0){
            PmoLog.e(TAG, "alermTime <= 0");
        }
        else if(TextUtils.isEmpty(notificationType)){
            PmoLog.e(TAG, "notificationType is empty");
        }
        else{
            pi = getPendingIntentForAlerm(context, notificationType, requestCode);
            if(pi == null){
                PmoLog.e(TAG, "pi is null.");
            }
            else{
                am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if(am == null){
                    PmoLog.e(TAG, "AlarmManager is null.");
                }
                else{
                    // A non-positive interval schedules a single alarm and a positive one repeats.
                    // RTC_WAKEUP reads alermTime as wall-clock millis and wakes the device.
                    // Outside debug mode the repeat is inexact, so the system may shift and batch
                    // deliveries; the debug flag switches to exact repeats.
                    if(alermInterval <= 0){
                        PmoLog.i(TAG, "set alarm : type = " + notificationType + ", alermTime = " + forDebugGetTimeString(alermTime));
                        am.set(AlarmManager.RTC_WAKEUP, alermTime, pi);
                    }
                    else{
                        PmoLog.i(TAG, "set alarm : type = " + notificationType + ", alermTime = " + forDebugGetTimeString(alermTime) + ", interval = " + alermInterval);
                        if (!PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
                            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alermTime, alermInterval, pi);
                        }
                        else {
                            // for Alert Testing.
                            am.setRepeating(AlarmManager.RTC_WAKEUP, alermTime, alermInterval, pi);
                        }
                    }
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * アラームキャンセル
     * @param context
     * @param notificationType
     *          setAlermと同じものを設定する.
     * @param requestCode
     *          setAlermと同じものを設定する.
     */
    public static void cancelAlerm(Context context, String notificationType, int requestCode){
        PendingIntent pi = null;
        AlarmManager am = null;

        if(context == null){
            PmoLog.e(TAG, "context is null.");
        }
        else if(TextUtils.isEmpty(notificationType)){
            PmoLog.e(TAG, "notificationType is empty");
        }
        else{
            // Rebuilding the PendingIntent from the same type and request code gives one that
            // AlarmManager treats as equal to the scheduled one, which is what cancel matches on;
            // a different code or type cancels nothing.
            pi = getPendingIntentForAlerm(context, notificationType, requestCode);
            if(pi == null){
                PmoLog.e(TAG, "pi is null.");
            }
            else{
                am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if(am == null){
                    PmoLog.e(TAG, "AlarmManager is null.");
                }
                else{
                    PmoLog.i(TAG, "cancel alerm : type = " + notificationType);
                    am.cancel(pi);
                }
            }
        }
    }

    /**
     *
     * @param context
     * @param addingDay
     *      発行日
     * @return
     */
    public static long getAlermTimeInMillis(Context context, Random random, long baseTimeInMillis, int addingDay){
        // Returns 0 when context is null or baseTimeInMillis is not positive; otherwise random
        // must be non-null, since it is used unchecked. Only the day, hour and minute change, so
        // seconds and milliseconds carry over from the base time. Example: a base of 22:10:30
        // local with addingDay 1, hour 9 and minute 15 gives 09:15:30 on the next local day.
        Calendar cal = null;
        int alermSetHour = 0;
        int alermSetMinute = 0;
        long resultTime = 0;
        int randomIndex = 0;

        if(context == null){
            PmoLog.e(TAG, "context is null.");
        }
        else if(baseTimeInMillis <= 0){
            PmoLog.e(TAG, "baseTimeInMillis is invalid.");
        }
        else{
            alermSetHour = gatAlermSetHour(random, PullNotificationConst.MAP_AVAILAVLE_NOTIFY_TIME);

            // 設定時間の分散
            if(PullNotificationConst.DISPERSE_MINUTES.length > 0){
                // Minutes come from DISPERSE_MINUTES when it has entries, spreading alarm times;
                // an empty table falls back to a uniform minute 0 to 59.
                randomIndex = random.nextInt(PullNotificationConst.DISPERSE_MINUTES.length);
                alermSetMinute = PullNotificationConst.DISPERSE_MINUTES[randomIndex];
            }
            else{
                PmoLog.e(TAG, "disperseCount <= 0");
                alermSetMinute = random.nextInt(60);
            }

            cal = Calendar.getInstance();
            cal.setTimeInMillis(baseTimeInMillis);
            // Calendar carries day additions across month and year ends. With addingDay 0 the hour
            // is set on the base day itself, so the result can be earlier than the base time when
            // the chosen hour has already passed.
            cal.add(Calendar.DAY_OF_MONTH, addingDay);
            cal.set(Calendar.HOUR_OF_DAY, alermSetHour);
            cal.set(Calendar.MINUTE, alermSetMinute);

            PmoLog.i(TAG, "base time InMillis      : " + forDebugGetTimeString(baseTimeInMillis));
            PmoLog.i(TAG, "set time (addingd day)  : " + addingDay);
            PmoLog.i(TAG, "set local time (h : m)  : " + alermSetHour + " : " + alermSetMinute);
            PmoLog.i(TAG, "alerm set time          : " + forDebugGetTimeString(cal.getTimeInMillis()));

            resultTime = cal.getTimeInMillis();
        }

        return resultTime;
    }

    /**
     * Turns the default zone's raw offset, which excludes daylight saving, into whole hours
     * truncated toward zero. It then picks a random entry from the allowed local hours stored
     * under that key. Example: +5:30 is 19800000 ms, which gives 19800 s and key 5. A null table,
     * or a missing or empty list for the key, falls back to any hour from 0 to 23.
     */
    private static int gatAlermSetHour(Random random, SparseArrayCompat<List<Integer>> availavleHours){
        int localTimeOffsetMills = 0;
        int localTimeOffsetHour = 0;
        List<Integer> availableTime = null;
        int alermSetHour = 0;

        if(availavleHours == null){
            PmoLog.e(TAG, "availavleHours is invalid.");
            alermSetHour = random.nextInt(24);
        }
        else{
            localTimeOffsetMills = TimeZone.getDefault().getRawOffset();
            localTimeOffsetHour = (localTimeOffsetMills / 1000) / 3600;

            // Keys are folded into -12..12 by a 24-hour shift: +13 becomes -11 and -13 becomes 11.
            // The clamp inside each branch fires only for offsets beyond 36 hours either way.
            if(localTimeOffsetHour < -12){
                localTimeOffsetHour += 24;
                if(localTimeOffsetHour < -12){
                    PmoLog.e(TAG, "localTimeOffsetHour < -12");
                    localTimeOffsetHour = -12;
                }
            }
            else if(12 < localTimeOffsetHour){
                localTimeOffsetHour -= 24;
                if(12 < localTimeOffsetHour){
                    PmoLog.e(TAG, "12 < localTimeOffsetHour");
                    localTimeOffsetHour = 12;
                }
            }

            // 設定時間
            availableTime = availavleHours.get(localTimeOffsetHour);
            if(availableTime != null && availableTime.size() > 0){
                alermSetHour = availableTime.get(random.nextInt(availableTime.size()));
            }
            else{
                PmoLog.e(TAG, "availableTime is invalid.");
                alermSetHour = random.nextInt(24);
            }
        }

        return alermSetHour;
    }

    /**
     * Builds an explicit broadcast to PullNotificationReciever whose action is notificationType;
     * together with requestCode this identifies the alarm. From KitKat on, FLAG_CANCEL_CURRENT
     * cancels any existing equal PendingIntent and creates a new one; earlier versions keep the
     * existing one and update its extras.
     */
    private static PendingIntent getPendingIntentForAlerm(Context context, String notificationType, int requestCode){
        PendingIntent pi = null;
        Intent it = null;
        if(context == null){
            PmoLog.e(TAG, "context is null.");
        }
        else{
            it = new Intent(context, PullNotificationReciever.class);
            it.setAction(notificationType);

            if(DeviceUtil.hasKitKat()){
                pi = PendingIntent.getBroadcast(context, requestCode, it, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else{
                pi = PendingIntent.getBroadcast(context, requestCode, it, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        return pi;
    }

    /**
     * 通知領域の通知作成用PendingIntentを取得する。
     * @param context
     * @param launchIntent
     * @return
     */
    public static PendingIntent getPendingIntentForNotification(Context context, Intent launchIntent){
        // The request code is fixed at 0, so launch intents that compare equal share one
        // PendingIntent. From KitKat on, the previous one is cancelled and replaced, so an older
        // notification holding it no longer launches; earlier versions update it in place with the
        // new extras.
        PendingIntent pi = null;
        if(DeviceUtil.hasKitKat()){
            pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else{
            pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pi;
    }

    /**
     * Returns the saved last dashboard display time. It returns 0 when AppSettingStore.getInstance
     * throws or no date is saved, and getAlermTimeInMillis rejects 0 as a base time. The context
     * argument is not used.
     */
    public static long getLastDashbordShownTimeInMillis(Context context){
        long resultMills = 0;
        Date lastDashbordShownDate = null;
        AppSettingStore settings = null;

        try {
            settings = AppSettingStore.getInstance();
        }
        catch(Exception e){
            PmoLog.w(TAG, "settings is null.");
            settings = null;
        }

        if(settings != null){
            lastDashbordShownDate = settings.getLastDashboardShownDate();
        }

        if(lastDashbordShownDate != null){
            resultMills = lastDashbordShownDate.getTime();
        }
        else{
            PmoLog.w(TAG, "last dashboard shown date is null. -> get installed time.");
            resultMills = 0;
        }
        PmoLog.i(TAG, "return : " + forDebugGetTimeString(resultMills));

        return resultMills;
    }

    /**
     * Uses the package's lastUpdateTime, set by the latest install or update. It falls back to the
     * current time when the lookup fails or gives a non-positive value. context must be non-null,
     * since it is dereferenced directly.
     */
    public static long getInstalledTimeInMillis(Context context){
        PackageInfo packageInfo = null;
        long resultTimeMills = 0;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            PmoLog.e(TAG, e);
        }

        if(packageInfo == null || 0 >= packageInfo.lastUpdateTime){
            PmoLog.e(TAG, "packageInfo is invalid. return now date.");
            resultTimeMills = System.currentTimeMillis();
        }
        else{
            resultTimeMills = packageInfo.lastUpdateTime;
        }
        PmoLog.i(TAG, "return : " + forDebugGetTimeString(resultTimeMills));

        return resultTimeMills;
    }

    /**
     * ローカル時間の "hour" を取得
     * @param timeInMillis
     * @return
     * (Calendar.HOUR_OF_DAY と同じ)
     */
    public static int getLocalTimeHour(long timeInMillis){
        // A non-positive input returns 0, the same value as a real midnight hour, so the two cases
        // look alike to a caller; otherwise the hour is read in the default time zone.
        int hour = 0;
        Calendar calendar = null;

        if(timeInMillis <= 0){
            PmoLog.e(TAG, "invalid arg.");
            hour = 0;
        }
        else{
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        return hour;
    }

    /**
     * Returns false after logging when validate throws, fileName is empty, or the cache write
     * throws. True means the write call returned normally.
     */
    public static boolean savePullNotificationDto(PullNotificationDto dto, String fileName){
        boolean ret = false;
        try {
            PullNotificationDto.validate(dto);

            if(TextUtils.isEmpty(fileName)){
                throw new Exception("fileName is empty.");
            }

            DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName, dto);
            ret = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return ret;
    }

    /**
     * Returns null when fileName is empty, no cached file exists, the stored object is not a
     * PullNotificationDto, or any step throws. validate runs on the restored value, so a DTO it
     * rejects is discarded too.
     */
    public static PullNotificationDto restorePullNotificationDto(String fileName){
        PullNotificationDto restoredDto = null;
        Serializable obj = null;
        boolean exist = false;

        try{
            if(TextUtils.isEmpty(fileName)){
                throw new Exception("fileName is empty.");
            }

            // cache チェック
            exist = DiskCacheController.hasFileInDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);

            if(!exist){
                PmoLog.i(TAG, "cache not exist.");
                restoredDto = null;
            }
            else{
                obj = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);

                if(obj != null && obj instanceof PullNotificationDto){
                    restoredDto = (PullNotificationDto)obj;
                }
                PullNotificationDto.validate(restoredDto);
            }
        }
        catch(Exception e){
            restoredDto = null;
            PmoLog.e(TAG, e);
        }

        return restoredDto;
    }

    /**
     * An empty name or a failing delete is logged and swallowed, so callers get no signal of
     * failure.
     */
    public static void deletePullNotificationDto(String fileName){
        try{
            if(TextUtils.isEmpty(fileName)){
                throw new Exception("fileName is empty.");
            }

            DiskCacheController.deleteFileFromDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);
        }
        catch(Exception e){
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Creates a new manager on each call, aimed at the API server with this app's user agent.
     */
    public static WebRequestManager getWebRequestManager(Context context){
        return new WebRequestManager(
                PmoApplication.API_SERVER_URL,
                PmoUserAgent.getPmoUserAgent(context),
                1
        );
    }

    /**
     * Formats as year/month/day hour:minute:second plus zone name in the default time zone. A new
     * SimpleDateFormat per call means no formatter state is shared between threads.
     */
    public static String forDebugGetTimeString(long timeInMills){
        SimpleDateFormat sdf = null;
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.ENGLISH);
        return sdf.format(timeInMills);
    }

    /**
     * Debug-only alarm time, kept in preferences as a total count of minutes and read and written
     * through PreferenceStore.
     */
    public static int forDebugGetPullNotificationSetTime(){
        return PreferenceStore.restorePullNotificationTimeForDebug();
    }

    public static void forDebugUpdatePullNotificationSetTime(int totalMinutes){
        PreferenceStore.savePullNotificationTimeForDebug(totalMinutes);
    }
}
