/*
 * Keeps event detection running across the daily reset, reboots and app updates by routing
 * broadcasts to EventDetectionService. setRestartTimer books a one-shot wall-clock alarm for the
 * next 03:00, and that alarm comes back to onReceive with this class's private action. onReceive
 * also accepts boot completion and package replacement, and it logs any failure rather than
 * throwing it.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventDetectionRestartActionReceiver extends BroadcastReceiver {

    private static final String TAG = EventDetectionRestartActionReceiver.class.getSimpleName();

    private static final String ACTION_RESTART_ALARMED = "com.draratro.pmo.pmoa.sscollection.eventdetection.action.ACTION_RESTART_ALARMED";

    public static void setRestartTimer(Context context) {

        long restartTime = calculateRestartTime();

        Intent intent = new Intent(context, EventDetectionRestartActionReceiver.class);
        intent.setAction(ACTION_RESTART_ALARMED);

        // FLAG_CANCEL_CURRENT with this request code replaces an earlier pending restart
        // broadcast, so repeated calls leave a single alarm.
        final int RC_RESTART = 3;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, RC_RESTART, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent);
    }

    /**
     * Moves to the next day when the hour is already 3 or later, then sets the hour to 3 and the
     * minute to 0 on that date. At 14:10 the result is 03:00 tomorrow; at 01:40 it is 03:00 today.
     */
    private static long calculateRestartTime() {

        Calendar calendar = GregorianCalendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        final int RESTART_HOUR = 3;
        if (currentHour >= RESTART_HOUR) {

            final int INCREASED_FIELD = Calendar.HOUR_OF_DAY;
            final int NUM_HOURS_OF_THE_NEXT_DAY = 24;
            calendar.add(INCREASED_FIELD, NUM_HOURS_OF_THE_NEXT_DAY);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        calendar.set(year, month, date, RESTART_HOUR, 0);

        return calendar.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("action == empty");
            }

            if (action.equals(ACTION_RESTART_ALARMED)) {

                EventDetectionService.startIfPossible(context);

            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

                EventDetectionService.startIfPossible(context);

            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

                // The data string names the replaced package. Only a replacement of this app
                // disables the home badge and starts detection through the update path, which
                // resets the permission flag before its checks.
                String packagePath = intent.getDataString();
                if (TextUtils.isEmpty(packagePath)) {
                    return;
                }

                if (packagePath.contains(context.getPackageName())) {
                    BadgeUtil.disableHomeBadge(context);
                    EventDetectionService.startIfPossibleByUpdateInstall(context);
                }

            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
