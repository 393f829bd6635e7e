package com.draratro.pmo.pmoa.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Static helpers that post and remove status-bar notifications, keyed by notificationId.
 */
public class NotificationUtil {
    private static final String TAG = "NotificationUtil";

    /**
     * Show notification in status bar.
     * 
     * @param context
     * @param notificationId
     * @param tickerText
     * @param rid
     * @param contentTitle
     * @param contentText
     * @param autoCancel true:auto cancel
     * @param ongoing true:ongoing
     * @param intent intent for notification's target.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, int notificationId,
    		String tickerText, int rid, String contentTitle, String contentText, boolean autoCancel, boolean ongoing, Intent intent) {
        PmoLog.d(TAG);
        PendingIntent pendingIntent = null;
        // The request code is the notification id, so only a later call with the same id and an
        // equal intent maps to the same PendingIntent. On KitKat and later it is cancelled and
        // recreated; earlier versions update its extras in place.
        if (DeviceUtil.hasKitKat()) {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification;
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(rid);
        builder.setAutoCancel(autoCancel);
        builder.setOngoing(ongoing);

        // build() is available from Jelly Bean. Older versions fall back to the deprecated
        // getNotification(), hence the SuppressWarnings.
        if (DeviceUtil.hasJellyBean()) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting again with an id already in use replaces the notification shown under that id.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Cancel the notification from the status bar.
     * 
     * @param context
     * @param notificationId
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Removes the notification that was posted with the same notificationId.
        notificationManager.cancel(notificationId);
    }
}
