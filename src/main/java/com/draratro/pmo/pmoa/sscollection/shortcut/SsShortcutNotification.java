/*
 * Builds, shows and removes an ongoing custom-layout notification that asks the user to add photos
 * to the shortcut collection. canNotify checks the app version, the account and the stored
 * collection ID. Each notifyWithPhoto overload gets a thumbnail, from a local photo or from a
 * server item, and passes it through newShortcutNotification and then notify. notify replaces the
 * event-detection notification and records type 3 in EventStatus; destroy checks that type before
 * resetting it. clearAndStartDetectionIfNeeded undoes the shortcut for a matching collection and
 * then tries to restart event detection.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectNotification;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionService;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventStatus;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoHelper;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsShortcutNotification {

	private static final String TAG = SsShortcutNotification.class.getSimpleName();

	/**
	 * Returns false when a newer app is required, when the account lacks an access token or
	 * account info, or when no shortcut collection ID is stored. It throws for a null context.
	 * Settings are read only after the account check because getInstance(context) takes its user
	 * ID from the account.
	 */
	public static boolean canNotify(Context context) throws NullPointerException {
		PmoLog.v(TAG);

		// context からインスタンスを取り出すので先にチェック.
		if (context == null) {
			throw new NullPointerException("context == null");
		}

		if (PmoUpdateChecker.canUseCurrentApp(context) == false) {
			PmoLog.e(TAG, "New application is found.");
			return false;
		}

		AccountManager accountManager = AccountManager.getInstance(context);
		SsShortcutSettings settings = null;

		if (accountManager.hasAccessToken() == false || accountManager.hasAccountInfo() == false) {
			PmoLog.e(TAG, "Valid access token is not found.");
			return false;
		} else {
			settings = SsShortcutSettings.getInstance(context);
		}

		if (settings.hasShortcutCollectionId() == false) {
			PmoLog.e(TAG, "Collection ID is not set.");
			return false;
		}

		return true;
	}

	public static void notifyWithPhoto(Context context, String collectionId, String collectionTitle, LocalPhoto photo) {
		PmoLog.v(TAG);

		// A null photo still shows the notification, and the app icon takes the place of the
		// thumbnail.
		if (photo == null) {
			PmoLog.d(TAG, "photo == null");
			Notification not = newShortcutNotification(context, collectionId, collectionTitle, null);
			notify(context, not);
			return;
		}

		Bitmap largeIconBitmap = null;

		// A thumbnail failure is logged and swallowed, so the notification still appears with a
		// null bitmap, which newShortcutNotification replaces with the app icon.
		try {
			largeIconBitmap = NotificationHelper.createLargeIcon(context, photo);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		Notification not = newShortcutNotification(context, collectionId, collectionTitle, largeIconBitmap);
		notify(context, not);
	}

	public static void notifyWithPhoto(Context context, String collectionId, String collectionTitle, ContentDto item) {
		PmoLog.v(TAG);

		if (item == null) {
			PmoLog.d(TAG, "item == null");
			Notification not = newShortcutNotification(context, collectionId, collectionTitle, null);
			notify(context, not);
			return;
		}

		Bitmap largeIconBitmap = null;

		// Any failure here, including building the request manager, leaves the bitmap null, and
		// the notification is still shown with the app icon.
		try {
			WebRequestManager webRequestManager = PmoHelper.genWebRequestManager(context);
			largeIconBitmap = NotificationHelper.fetchLargeIcon(context, webRequestManager, item);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		Notification not = newShortcutNotification(context, collectionId, collectionTitle, largeIconBitmap);
		notify(context, not);
	}

	private static Notification newShortcutNotification(Context context, String collectionId, String collectionTitle, Bitmap largeIconBitmap) {
		PmoLog.v(TAG);

		// The locale is set before the strings are loaded so they come out in the app's chosen
		// language.
		LocaleUtil.initAppLocale(context);
		Context appContext = context.getApplicationContext();

		final CharSequence MSG_TICKER	= appContext.getString(R.string.str_notification_add_photos_to_the_collection, collectionTitle);
		final CharSequence TITLE_LABEL	= appContext.getString(R.string.str_notification_add_photos_to_collection);
		final CharSequence MSG_CONTENT	= appContext.getString(R.string.str_label_collection_title, collectionTitle);
		// A tap opens StartupActivity with the collection ID and a source value of 2.
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance.
		Intent showIntent	= new Intent(appContext, StartupActivity.class)
								.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL")
								.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId)
								.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_FROM", 2)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = NotificationHelper.getPendingIntentForActivity(appContext, 4, showIntent);
		// The close button in the layout fires the PendingIntent that
		// SsShortcutCloseActionReceiver builds for this collection ID.
		PendingIntent closeIntent = SsShortcutCloseActionReceiver.getPendingIntent(appContext, collectionId);

		if(largeIconBitmap == null) {
			largeIconBitmap = NotificationHelper.getLargeAppIcon(appContext);
		}

		final String packageName = PackageUtil.getPackageName(appContext);
		RemoteViews rv = new RemoteViews(packageName, R.layout.ss_shortcut_notification);
		rv.setTextViewText(R.id.text_notification_title, TITLE_LABEL);
		rv.setTextViewText(R.id.text_collection_name, MSG_CONTENT);
		rv.setImageViewBitmap(R.id.img_picture, largeIconBitmap);
		rv.setOnClickPendingIntent(R.id.btn_close, closeIntent);

		// The custom RemoteViews replaces the standard layout. Because the notification is ongoing
		// and not auto-cancelled, it stays until dismiss or destroy removes it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
				.setTicker(MSG_TICKER)
				.setContent(rv)
				.setSmallIcon(NotificationHelper.getSmallAppIconResId())
				.setContentIntent(contentIntent)
				.setWhen(0)
				.setAutoCancel(false)
				.setOngoing(true);

		Notification not = builder.build();

		return not;
	}

	private static void notify(Context context, Notification not) {
		PmoLog.v(TAG);

		// The event-detection notification is removed first so the two never show together. Type 3
		// marks this notification as the one shown, and destroy relies on that mark.
		EventDetectNotification.destroy(context);
		com.draratro.pmo.pmoa.notification.Notification.show(context, com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT, not);

		EventStatus.getInstance(context).setShownNotificationType(3);

		SsSiteCatalystHelper.sendSsShortcutNotified();

		BadgeUtil.disableHomeBadge(context);
	}

	/**
	 * Only hides the notification; unlike destroy, it leaves the EventStatus type as it is.
	 */
	public static void dismiss(Context context) {
		com.draratro.pmo.pmoa.notification.Notification.dismiss(context, com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT);
	}

	public static void destroy(Context context) {
		com.draratro.pmo.pmoa.notification.Notification.dismiss(context, com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT);

		EventStatus eventStatus = EventStatus.getInstance(context);
		// Resets only while the type is still 3, so a type set later by another notification is
		// kept.
		if (eventStatus.getShownNotificationType() == 3) {
			eventStatus.resetShownNotificationType();
		}
	}

	/**
	 * Acts only when collectionId matches the stored ID, ignoring case: it clears the settings
	 * (which notifies observers), removes the notification and its type, and then tries to start
	 * EventDetectionService. An empty or different ID does nothing.
	 */
	public static void clearAndStartDetectionIfNeeded(Context context, String collectionId) {
		SsShortcutSettings settings = SsShortcutSettings.getInstance(context);

		if (settings.isShortcutEnabled(collectionId)) {
			settings.clearShortcutSettings();

			SsShortcutNotification.destroy(context);

			EventDetectionService.startIfPossible(context);
		}
	}

}
