/*
 * Decides whether the event-detection notice may be shown or shown again, builds it with a photo
 * preview when one can be decoded, posts it, and clears it later. canNotify runs local checks on
 * app update, account, feature setting, shown notice type and service availability, then asks the
 * server for a minimum version code; canRenotify adds an hour-of-day check and today's flags on
 * top of that. notifyWithPhoto picks a photo, newBigPictureNotification turns it into a
 * Notification, and notify posts it and records its type. EventStatus is the shared state: it
 * holds the shown notice type, which destroy resets, and the permission result that
 * isEventDetectionPermitted writes.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.file.sscollection.EventDetectionConfigFetcher;
import com.draratro.pmo.pmoa.pmolib.file.sscollection.EventDetectionConfigResult;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoService;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EventDetectNotification {

    /**
     * Log tag passed to every PmoLog call in this class.
     */
    static private final String TAG = EventDetectNotification.class.getSimpleName();

    // =========================================================================
    // notification's conditions
    // =========================================================================

    // SS自動作成機能のお知らせを表示できる状態かを判定
    public static boolean canNotify(Context context) throws NullPointerException {
        PmoLog.v(TAG);

        // A null context is rejected with the declared NullPointerException before any singleton
        // or helper receives it.
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        boolean isAllowed = false;
        // The do-while(false) lets each failed check break straight to the return with isAllowed
        // still false. The local checks run before the server request made by
        // isEventDetectionPermitted, so any earlier failure avoids that network call.
        do {
            // 新しいアプリが見つかった場合はお知らせを出さない
            if (PmoUpdateChecker.canUseCurrentApp(context) == false) {
                PmoLog.e(TAG, "New application is found.");
                break;
            }

            // アカウントチェック
            AccountManager accManager = AccountManager.getInstance(context);
            if (accManager.hasAccessToken() == false) {
                PmoLog.e(TAG, "Valid access token is not found.");
                break;
            }
            if (accManager.hasAccountInfo() == false) {
                PmoLog.e(TAG, "Valid access token is not found.");
                break;
            }

            // 機能の有効状態
            AppSettingStore appSettingStore = AppSettingStore.getInstance(context);
            if (appSettingStore.isEventDetectionEnabled() == false) {
                PmoLog.e(TAG, "Event Detection is disabled.");
                break;
            }

            // 機能の許可状態
            EventStatus eventStatus = EventStatus.getInstance(context);
            // SSショートカット表示中の場合は通知しない
            if (eventStatus.getShownNotificationType() == 3) {
                PmoLog.e(TAG, "SS shortcut is shown.");
                break;
            }
            // PMO Serviceの可用性をチェック
            if (PmoService.isAvailable(context) == false) {
                PmoLog.e(TAG, "PMO service is not available.");
                break;
            }
            // イベント機能の許可状態のチェック
            if (isEventDetectionPermitted(context) == false) {
                PmoLog.e(TAG, "Event Detection is not permitted.");
                break;
            }

            // Reached only when every check above has passed.
            isAllowed = true;
        } while (false);

        return isAllowed;
    }

    // アプリバージョンを使って許可状態かどうかを取得する
    private static boolean isEventDetectionPermitted(Context context) {
        // Starts false, so any failure below reports not permitted.
        boolean isPermitted = false;
        // Each failure below throws and is caught at the end: null result, unsuccessful status,
        // empty or non-numeric minimum version, or missing app version. The method then returns
        // false and leaves the stored permission untouched.
        try {
            // EventDetection機能の利用可能状態をサーバから取得
            EventDetectionConfigResult result = EventDetectionConfigFetcher.fetchConfig(
                    PmoApplication.EVENT_DETECTION_CONFIG_URL);
            if (result == null) {
                throw new IllegalStateException("EventDetectionConfigResult == null");
            }
            if (result.mResponseStatus != EventDetectionConfigResult.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("EventDetectionConfigFetcher : " + result.mResponseStatus);
            }

            // 必要 versionCodeを数値に変換
            if (TextUtils.isEmpty(result.mMinAvailableVersioncode)) {
                throw new IllegalStateException("MinAvailableVersioncode : " + result.mMinAvailableVersioncode);
            }
            // Integer.valueOf parses a decimal string, so a value such as "12a" throws
            // NumberFormatException, which the catch below absorbs.
            Integer minVersion = Integer.valueOf(result.mMinAvailableVersioncode);
            if (minVersion == null) {
                throw new IllegalStateException("MinAvailableVersioncode : " + result.mMinAvailableVersioncode);
            }

            // 現在のアプリケーションのバージョンを取得
            Integer appVersion = PackageUtil.getAppVersionCode(context);
            if (appVersion == null) {
                throw new IllegalStateException("appVersionCode : " + appVersion);
            }

            // 現在のバージョンコードが必要バージョンコード以上かを判定
            if (appVersion >= minVersion) isPermitted = true;

            // Reached only after a successful fetch and parse, and both outcomes are stored. With
            // a minimum of "120" and app version 125, true is saved; with app version 119, false
            // is saved.
            EventStatus eventStatus = EventStatus.getInstance(context);
            eventStatus.setEventDetectionPermitted(isPermitted);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e); // catchで済ませる
        }
        return isPermitted;
    }

    // SS自動作成機能のお知らせを再通知できる状態かを判定
    public static boolean canRenotify(Context context) throws NullPointerException {
        PmoLog.v(TAG);

        // canNotify is re-run in full, including the server fetch, so a null context throws
        // NullPointerException from there.
        boolean isAllowed = false;
        do {
            // 通知できない状態では再通知できない
            if (EventDetectNotification.canNotify(context) == false) {
                break;
            }

            // 再通知指定時刻のみOK
            int hourNow = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY ranges from 0 to 23 in the default time zone. Any minute within the
            // configured hour passes: at 20:05 or 20:59 with a configured hour of 20 the check
            // succeeds, and at 21:00 it fails.
            if (hourNow != EventDetectionHelper.getHourRenotifyTime(context)) {
                PmoLog.e(TAG, "Renotify is not allowed in this hour: " + hourNow);
                break;
            }

            // 以下条件に当てはまる場合のみ再通知できる

            EventStatus eventStatus = EventStatus.getInstance(context);
            // Event Detectionフラグを判定
            if (eventStatus.hasEventDetectedToday() == false) {
                PmoLog.e(TAG, "Event has not been detected today.");
                break;
            }

            // SS作成フラグを判定
            if (eventStatus.hasCollectionCreatedToday() == true) {
                PmoLog.e(TAG, "Collection has been already created today.");
                break;
            }

            // Re-notification needs an event detected today and no collection created today.
            // Failing either one refuses it.
            isAllowed = true;
        } while (false);

        return isAllowed;
    }

    // =========================================================================
    // show notification
    // =========================================================================

    public static void notifyWithPhoto(Context context, ArrayList<LocalPhoto> photoList, int eventNotificationType)
            throws NullPointerException, IllegalArgumentException {
        PmoLog.v(TAG);

        // Same up-front null check as canNotify.
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        // CHECKSTY:OFF
        if ((eventNotificationType != 1)
                && (eventNotificationType != 2)) {
            // Only types 1 and 2 can be posted. Type 3, which canNotify and destroy treat
            // specially, is refused here.
            throw new IllegalArgumentException("eventNotificationType == " + eventNotificationType);
        }
        // CHECKSTY:ON

        Bitmap largeIcon = null;
        // Both bitmaps stay null if no photo decodes, and newBigPictureNotification then builds
        // the text-only form.
        Bitmap bigPicture = null;

        // リストの末尾から順に、画像を作成できた最初の写真を使う
        int photoSize = photoList.size();
        // Walks backward and stops at the first photo that decodes. With three photos where index
        // 2 fails and index 1 succeeds, photo 1 is used. The list must be non-null; an empty list
        // skips the loop.
        for (int i = photoSize - 1; i >= 0; i--) {
            LocalPhoto photo = photoList.get(i);
            if (photo == null) {
                PmoLog.e(TAG, "photo == null");
                continue;
            }
            if (TextUtils.isEmpty(photo.mFilePath)) {
                PmoLog.e(TAG, "photo.filePath == empty");
                continue;
            }
            bigPicture = NotificationHelper.createBigPicture(context, photo);
            if (bigPicture != null) {
                // The large icon is derived from the bitmap already decoded, so the file is read
                // only once.
                largeIcon = NotificationHelper.createLargeIconFromBigPicture(context, bigPicture);
                break;
            }
        }

        // Either bitmap may be null here; the builder chooses a fallback in that case.
        Notification notification = newBigPictureNotification(context, largeIcon, bigPicture);
        notify(context, notification, eventNotificationType);
    }

    // SS自動作成機能のお知らせを構築
    // タップでイベント検出画面を開く
    private static Notification newBigPictureNotification(Context context,
                                                                 Bitmap largeIcon, Bitmap bigPicture) {
        PmoLog.v(TAG);

        // The app locale is applied before the strings are read, so the notice text follows the
        // app's language setting.
        LocaleUtil.initAppLocale(context);
        Context appContext = context.getApplicationContext();
        CharSequence appName = NotificationHelper.getAppName(appContext);
        CharSequence noticeMessage = appContext.getText(R.string.str_notification_todays_photo_album_prepared);

        // show event detection screen by tap
        Intent intent = new Intent(appContext, StartupActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens StartupActivity with the event-detection action, using 3 as the
        // PendingIntent request code. Auto-cancel below removes the notice once it is tapped.
        PendingIntent pIntent = NotificationHelper.getPendingIntentForActivity(
                appContext, 3, intent);

        // Build notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(appContext)
                        .setTicker(noticeMessage)       // for accessibility
                        .setContentTitle(noticeMessage)   // line 1
                        .setContentText(appName)          // line 2
                        .setSmallIcon(NotificationHelper.getSmallAppIconResId())    // アプリアイコン
                        .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

        // JellyBean以上 and 画像の読み込み成功 > 画像付きの通知
        // それ以外 > テキスト型の通知
        Notification notification = null;
        // The big-picture layout is used only on JellyBean or later and only when both bitmaps
        // exist. Otherwise a plain notice is built with the photo icon if present, or else the
        // app's large icon.
        if (DeviceUtil.hasJellyBean()
                && (largeIcon != null)
                && (bigPicture != null)) {
            builder.setLargeIcon(largeIcon);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
            bigPictureStyle.bigPicture(bigPicture);
            bigPictureStyle.setBigContentTitle(noticeMessage);
            bigPictureStyle.setSummaryText(appName);
            // Building through the style applies the big picture, title and summary to the
            // attached builder's settings.
            notification = bigPictureStyle.build();
        } else {
            // JellyBean未満 or 画像の読み込みに失敗
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            else {
                builder.setLargeIcon(NotificationHelper.getLargeAppIcon(appContext));
            }
            notification = builder.build();
        }
        return notification;
    }

    private static void notify(Context context, Notification notification, int eventNotificationType) {
        PmoLog.v(TAG);

        // notify
        com.draratro.pmo.pmoa.notification.Notification.show(context.getApplicationContext(), com.draratro.pmo.pmoa.notification.Notification.ID_EVENT_DETECTION, notification);

        // save the status
        EventStatus eventStatus = EventStatus.getInstance(context);
        // The stored type is what canNotify and destroy compare with 3, and EventDetectionActivity
        // reads it for its tap analytics.
        eventStatus.setShownNotificationType(eventNotificationType); // 今回通知のタイプを保存

        // send ss collection analytics event
        SsSiteCatalystHelper.sendEventDetectionNotified(eventNotificationType, EventDetectionHelper.getLastCharOfUserId(context));
    }

    public static void destroy(Context context) {
        // Removes the posted notice by the same ID that notify used.
        com.draratro.pmo.pmoa.notification.Notification.dismiss(context, com.draratro.pmo.pmoa.notification.Notification.ID_EVENT_DETECTION);

        // SSショートカット表示中以外は、表示中の通知タイプをリセットする
        EventStatus eventStatus = EventStatus.getInstance(context);
        // A stored type of 3 survives dismissal, so the shortcut state stays set while any other
        // type is cleared.
        if (eventStatus.getShownNotificationType() != 3) {
            eventStatus.resetShownNotificationType();
        }
    }
}
