/*
 * Service whose only work, while it runs, is to keep an ImageContentObserver on the external
 * MediaStore images URI. Callers start it through startIfPossible or
 * startIfPossibleByUpdateInstall, which start it only after canStart passes, and end it through
 * stop. onCreate registers the observer and onDestroy unregisters it. The observer receives this
 * service and a Handler created on the thread running onCreate.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

public class EventDetectionService extends Service {

    private static final String TAG = EventDetectionService.class.getSimpleName();

    private ImageContentObserver mLocalPhotoObserver;

    public static void startIfPossible(Context context) {

        if (canStart(context, false)) {

            Intent intent = new Intent(context, EventDetectionService.class);
            context.startService(intent);
        }
    }

    public static void startIfPossibleByUpdateInstall(Context context) {

        if (canStart(context, true)) {

            Intent intent = new Intent(context, EventDetectionService.class);
            context.startService(intent);
        }
    }

    public static void stop(Context context) {

        Intent intent = new Intent(context, EventDetectionService.class);
        context.stopService(intent);
    }

    /**
     * The checks run in order and stop at the first failure: detection permitted, current app
     * still usable, access token and account info present, detection enabled in settings, shown
     * notification type not 3, and no event detected today. With isUpdateInstalled the permission
     * flag is reset first, so the permitted check sees the reset value.
     */
    private static boolean canStart(Context context, boolean isUpdateInstalled) {

        PmoLog.v(TAG);

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        EventStatus eventStatus = EventStatus.getInstance(context);

        if (isUpdateInstalled) {
            eventStatus.resetEventDetectionPermittedFlag();
        }

        if (!eventStatus.isEventDetectionPermitted()) {
            PmoLog.d(TAG, "Event Detection is not permitted.");
            return false;
        }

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

    public EventDetectionService() {
        PmoLog.v(TAG);
    }

    @Override
    public void onCreate() {

        PmoLog.v(TAG);

        super.onCreate();

        try {

            ContentResolver contentResolver = getContentResolver();

            // Drops any observer still held by this instance before registering a new one, so one
            // service never leaves two observers attached.
            if (mLocalPhotoObserver != null) {
                contentResolver.unregisterContentObserver(mLocalPhotoObserver);
            }

            mLocalPhotoObserver = new ImageContentObserver(this, new Handler());

            // With descendant notifications, changes to individual image rows under the collection
            // URI also reach the observer.
            boolean notifyForDescendents = true;
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyForDescendents, mLocalPhotoObserver);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PmoLog.v(TAG);

        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // registers the observer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        PmoLog.e(TAG);

        super.onDestroy();

        try {

            ContentResolver contentResolver = getContentResolver();

            // Unregistering here pairs with onCreate; without it the resolver would keep calling
            // the observer of a destroyed service.
            if (mLocalPhotoObserver != null) {
                contentResolver.unregisterContentObserver(mLocalPhotoObserver);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
