/*
 * Schedules and delivers a second notification for an event already detected. setRenotifyIfNeeded
 * takes the detection time and books a one-shot alarm on the same day at the user group's renotify
 * hour. When the alarm fires, onHandleIntent runs handleActionRenotify on the worker thread. That
 * method collects JPEGs taken since the stored event start and notifies with them if
 * EventDetectNotification allows.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.LocalPhotoLoader;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventRenotifyIntentService extends IntentService {

    private static final String TAG = EventRenotifyIntentService.class.getSimpleName();

    private static final String ACTION_RENOTIFY = "com.draratro.pmo.pmoa.sscollection.eventdetection.action.ACTION_RENOTIFY";

    public static void setRenotifyIfNeeded(Context context, long eventDetectedTimeInMillis) {

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(eventDetectedTimeInMillis);

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // No renotification is booked for detections before 3 o'clock, nor from the group's end
        // hour onward. For a user id ending "4" (end hour 18, renotify hour 19), a detection at
        // 14:25 gets an alarm at 19:25 the same day, while one at 18:05 gets none.
        if (currentHour < 3) {
            return;
        }

        if (currentHour >= EventDetectionHelper.getEndHourRenotifyAllow(context)) {
            return;
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        int minute = calendar.get(Calendar.MINUTE);

        // Keeps the detection's date and minute and replaces only the hour.
        calendar.set(year, month, date, EventDetectionHelper.getHourRenotifyTime(context) , minute);

        long renotifyTime = calendar.getTimeInMillis();

        Intent intent = new Intent(context, EventRenotifyIntentService.class);
        intent.setAction(ACTION_RENOTIFY);

        // FLAG_CANCEL_CURRENT makes a later call replace the pending renotify alarm instead of
        // adding a second one.
        final int RC_RENOTIFY = 3;
        PendingIntent pendingIntent = PendingIntent.getService(
                context, RC_RENOTIFY, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, renotifyTime, pendingIntent);
    }

    public EventRenotifyIntentService() {
        super("EventRenotifyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            final String action = intent.getAction();

            if (ACTION_RENOTIFY.equals(action)) {
                handleActionRenotify();
            }

        } catch (Exception e) {

            PmoLog.e(TAG, e);
        }
    }

    private void handleActionRenotify() {

        PmoLog.v(TAG);

        EventStatus eventCache = EventStatus.getInstance(this);
        long eventStartedTime = eventCache.getEventStartedTime();

        ArrayList<LocalPhoto> photoList = listLocalPhotosDuringEvent(this, eventStartedTime);

        // With no photos since the event start there is nothing to show, so the renotify
        // permission is not even checked.
        if (photoList == null || photoList.isEmpty()) {
            return;
        }

        if (!EventDetectNotification.canRenotify(this)) {
            return;
        }

        EventDetectNotification.notifyWithPhoto(this, photoList, 2);
    }

    private static ArrayList<LocalPhoto> listLocalPhotosDuringEvent(Context context, long eventStartedTimeInMillis)
            throws NullPointerException, IllegalStateException {

        PmoLog.v(TAG);

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        long nowInMillis = System.currentTimeMillis();

        // The window runs from the stored event start time to now. A null list is thrown as an
        // exception that onHandleIntent logs, so handleActionRenotify only ever receives a list.
        ArrayList<LocalPhoto> localPhotoList = LocalPhotoLoader.listJpegFilesInTerm(context, eventStartedTimeInMillis, nowInMillis);

        if (localPhotoList == null) {
            throw new IllegalStateException("localPhotoList == null");
        }

        return localPhotoList;
    }
}
