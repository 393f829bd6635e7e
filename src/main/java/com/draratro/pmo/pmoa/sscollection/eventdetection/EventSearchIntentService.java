/*
 * Decides, on a worker thread, whether the photos of the last hour form an event, and acts on the
 * result. startSearch sends the search action to onHandleIntent, and handleActionSearch first runs
 * canSearch, then loads the last hour's JPEGs. When there are enough, it stores the event times in
 * EventStatus, stops EventDetectionService, and books the 03:00 restart and the renotification. It
 * then shows the badge and the first notification if allowed.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.LocalPhotoLoader;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

import java.util.ArrayList;

public class EventSearchIntentService extends IntentService {

    private static final String TAG = EventSearchIntentService.class.getSimpleName();

    private static final String ACTION_SEARCH = "com.draratro.pmo.pmoa.sscollection.eventdetection.action.ACTION_SEARCH";

    public static void startSearch(Context context) {

        PmoLog.v(TAG);

        Intent intent = new Intent(context, EventSearchIntentService.class);
        intent.setAction(ACTION_SEARCH);
        context.startService(intent);
    }

    public EventSearchIntentService() {
        super("EventSearchIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            final String action = intent.getAction();

            if (ACTION_SEARCH.equals(action)) {

                handleActionSearch();
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void handleActionSearch() {

        PmoLog.v(TAG);

        if (!canSearch(this)) {
            return;
        }

        // The threshold depends on the last character of the user id. For an id ending "2" the
        // threshold is 9, so 8 photos in the hour yield null and no event.
        ArrayList<LocalPhoto> photoList = searchLocalPhotosForEvent(this, EventDetectionHelper.getMinPhotoInHour(this));

        if (photoList == null || photoList.isEmpty()) {
            return;
        }

        PmoLog.v(TAG, "photos: " + photoList.size());

        // record event information
        EventStatus eventCache = EventStatus.getInstance(this);

        // The first photo of the list gives the event start time, which EventRenotifyIntentService
        // later uses as the lower bound of its own photo search.
        LocalPhoto photo = photoList.get(0);

        eventCache.setEventStartedTime(photo.mRecordedDate);
        eventCache.setNowAsEventDetectedTime();

        // Read back after the call that stores the current time, so the renotify schedule is
        // computed from the stored detection time.
        long eventDetectedTime = eventCache.getLastEventDetectedTime();

        // stop the event detection service
        EventDetectionService.stop(this);

        // start the restart timer
        EventDetectionRestartActionReceiver.setRestartTimer(this);

        // start the renotification timer
        EventRenotifyIntentService.setRenotifyIfNeeded(this, eventDetectedTime);

        // show home icon badge and notification
        if (EventDetectNotification.canNotify(this)) {

            // The badge and the notification are gated together, while the timers above are set
            // even when notifying is not allowed.
            BadgeUtil.showHomeBadge(1, getApplicationContext());

            EventDetectNotification.notifyWithPhoto(this, photoList, 1);
        }
    }

    /**
     * Mirrors EventDetectionService.canStart in the same order, minus the detection-permitted
     * flag. The checks are: app still usable, access token and account info present, detection
     * enabled, shown notification type not 3, and no event detected today.
     */
    private static boolean canSearch(Context context) {

        PmoLog.v(TAG);

        if (!PmoUpdateChecker.canUseCurrentApp(context)) {
            PmoLog.d(TAG, "New application is found.");
            return false;
        }

        AccountManager accountManager = AccountManager.getInstance(context);
        if ( ! accountManager.hasAccessToken() || ! accountManager.hasAccountInfo()) {
            PmoLog.d(TAG, "Valid access token is not found.");
            return false;
        }

        AppSettingStore appSettingStore = AppSettingStore.getInstance(context);
        if ( ! appSettingStore.isEventDetectionEnabled()) {
            PmoLog.d(TAG, "Event Detection is disabled.");
            return false;
        }

        EventStatus eventStatus = EventStatus.getInstance(context);
        if (eventStatus.getShownNotificationType() == 3) {
            PmoLog.d(TAG, "SS shortcut is shown.");
            return false;
        }

        if (eventStatus.hasEventDetectedToday()) {
            PmoLog.d(TAG, "Event has already been detected today.");
            return false;
        }

        return true;
    }

    private static ArrayList<LocalPhoto> searchLocalPhotosForEvent(Context context, int minPhotosInHour)
            throws NullPointerException, IllegalStateException {

        PmoLog.v(TAG);

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        long nowInMillis = System.currentTimeMillis();

        final int MILLISECONDS_IN_AN_HOUR = 60 * 60 * 1000;

        // The window is the hour ending now, measured in wall-clock milliseconds.
        long anHourAgoInMillis = nowInMillis - MILLISECONDS_IN_AN_HOUR;

        ArrayList<LocalPhoto> localPhotoList = LocalPhotoLoader.listJpegFilesInTerm(context, anHourAgoInMillis, nowInMillis);
        if (localPhotoList == null) {
            throw new IllegalStateException("localPhotoList == null");
        }

        final int MIN_NUM_PHOTOS = minPhotosInHour;

        // Fewer photos than the threshold returns null, which handleActionSearch treats like an
        // empty list. At or above the threshold, the whole list is returned.
        if (localPhotoList.size() < MIN_NUM_PHOTOS) {
            return null;
        }

        return localPhotoList;
    }
}
