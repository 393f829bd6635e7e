/*
 * Builds and posts status-bar notifications through the system NotificationManager, and removes
 * them by id. The two Notification.Builder methods wrap the caller's Intent in an activity
 * PendingIntent whose request code is the notification id, choose flags and build calls by
 * platform level, and catch and log any exception instead of passing it on. The big-picture method
 * uses the support-library compat builder, takes a ready PendingIntent and lets exceptions
 * propagate. Posting again under an id that is already shown replaces that notification, and
 * cancelNotification removes it by the same id.
 */
package com.draratro.pmo.pmoa.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

@SuppressLint("NewApi")
public class NotificationUtil {
	
	private static final String TAG = "NotificationUtil";
	
	/**
	 * Posts a notification with only a small icon under notificationId. Any exception from any
	 * step, including a missing colour resource, is logged and swallowed, so the caller gets no
	 * failure signal.
	 */
	@SuppressLint("NewApi")
    public static void showNotification(Context context, int notificationId, String tickerText, int iconResId, int iconBackgroundColorResId, String titleText, String descriptionText,
                                        boolean autoCancel, boolean ongoing, Intent intent) {
		PmoLog.d(TAG);
		try {
			PendingIntent pendingIntent;
			// The request code is the notification id, so a later call with the same id and an equal
			// intent replaces the earlier PendingIntent. On KitKat and later the old one is cancelled;
			// older devices update its extras in place.
			if(DeviceUtil.hasKitKat()){
				pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}else{
				pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			Notification notification;
			Notification.Builder builder = new Notification.Builder(context);
			builder.setTicker(tickerText);
			builder.setContentTitle(titleText);
			builder.setContentText(descriptionText);
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(iconResId);
			builder.setAutoCancel(autoCancel);
			builder.setOngoing(ongoing);
            // The accent colour is resolved only on Lollipop and later, so on older devices
            // iconBackgroundColorResId is never read and may be any value.
            if(DeviceUtil.hasLollipop()){
                builder.setColor(context.getResources().getColor(iconBackgroundColorResId));
            }


			// Notification.Builder.build() exists only from Jelly Bean; earlier devices use the
			// older getNotification() call for the same result.
			if(DeviceUtil.hasJellyBean()){
				notification = builder.build();
			}else{
				notification = builder.getNotification();
			}

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Same flow as showNotification, with an extra large icon that is decoded from largeiconResId
	 * into a Bitmap on every call.
	 */
	@SuppressLint("NewApi")
    public static void showNotificationWithLargeIcon(Context context, int notificationId, String tickerText, int smallIconResId, int largeiconResId, int iconBackgroundColorResId, String titleText,
	                                                 String descriptionText, boolean autoCancel, boolean ongoing, Intent intent) {
		PmoLog.d(TAG);
		try {
			PendingIntent pendingIntent;
			if(DeviceUtil.hasKitKat()){
				pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}else{
				pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			Notification notification;
			Notification.Builder builder = new Notification.Builder(context);
			builder.setTicker(tickerText);
			builder.setContentTitle(titleText);
			builder.setContentText(descriptionText);
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(smallIconResId);
			// The bitmap is decoded on the calling thread and is not cached between notifications.
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeiconResId));
			builder.setAutoCancel(autoCancel);
			builder.setOngoing(ongoing);
            if(DeviceUtil.hasLollipop()){
                builder.setColor(context.getResources().getColor(iconBackgroundColorResId));
            }

			if(DeviceUtil.hasJellyBean()){
				notification = builder.build();
			}else{
				notification = builder.getNotification();
			}

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}


    /**
     * Unlike the two methods above, this has no try/catch, so a bad resource id or a failing build
     * reaches the caller. The display time comes from notificateTime rather than the moment of
     * posting.
     */
    public static void showBigPictureNotification(Context context, int notificationId,
                                                  int iconSmallId, int iconBackgroundColorResId,
                                                  String txtTcker, String txtTitle, String txtDesc,
                                                  String txtBigTitle, String txtBigSummary,
                                                  Bitmap bigPicture, Bitmap largeIcon,
                                                  long notificateTime, boolean autoCancel, boolean ongoing,
                                                  PendingIntent pendingIntent) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle pictureStyle = null;
        notificationBuilder.setContentIntent(pendingIntent)
                .setTicker(txtTcker)
                .setContentTitle(txtTitle)
                .setContentText(txtDesc)
                .setSmallIcon(iconSmallId)
                .setWhen(notificateTime)
                .setLargeIcon(largeIcon)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing);
        // Passing 0 or a negative colour id skips the accent colour, even on Lollipop.
        if(DeviceUtil.hasLollipop() && iconBackgroundColorResId > 0){
            notificationBuilder.setColor(context.getResources().getColor(iconBackgroundColorResId));
        }
        // The style is bound to the builder, so pictureStyle.build() returns the builder's
        // notification with the expanded big-picture layout and title and summary applied on top.
        pictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder);
        pictureStyle.bigPicture(bigPicture);
        pictureStyle.setBigContentTitle(txtBigTitle);
        pictureStyle.setSummaryText(txtBigSummary);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is only logged; nothing is posted and no exception is
        // raised.
        if (manager != null) {
            manager.notify(notificationId, pictureStyle.build());
        } else {
            PmoLog.e(TAG, "manager is null.");
        }
    }

    /**
     * Removes the notification posted under this id; exceptions are logged, not thrown.
     */
    public static void cancelNotification(Context context, int notificationId) {
		try {
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
}
