/*
 * Sends analytics through SiteCatalystHelper for event-detection notifications, upload-shortcut
 * notifications and upload-shortcut setting changes. Each method builds its values on the spot,
 * often a Hashtable of context data holding the current hour from NotificationHelper, and makes at
 * most one sendEvent call. The two "shown" methods send a page name before their event. The
 * event-detection methods turn an SsConstants launch code into a label through
 * getNotificationTypeWithUserId. Only the setting-change senders catch exceptions.
 */
package com.draratro.pmo.pmoa.sscollection;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Hashtable;

public class SsSiteCatalystHelper {

    /**
     * Log tag for the PmoLog.e calls below.
     */
    private static final String TAG = SsSiteCatalystHelper.class.getSimpleName();

    /**
     * Event Detection
     */
    public static void sendEventDetectionNotified(int eventNotificationtype, final String userId) {
        // Records the notification as a page view before the ShowEdNotification event, so one call
        // makes two sends.
        SiteCatalystHelper.sendPageName("UI_NOTIFY-EVENT_DETECTED");
        // - Notification type + user id
        String edNotificationType = getNotificationTypeWithUserId(eventNotificationtype, userId);

        // - Hour
        int edNotificationHour = NotificationHelper.getCurrentHour();

        // Hashtable rejects null values, and neither value here can be null, since the label is
        // never null and the hour is an autoboxed int; for example, code 1 with userId "abc"
        // stores "EdNotifDetection_uid_abc".
        Hashtable<String, Object> contextData = new Hashtable(2);
        contextData.put("ShowEdNotificationType", edNotificationType);
        contextData.put("ShowEdNotificationHour", edNotificationHour);
        SiteCatalystHelper.sendEvent("ShowEdNotification", contextData);
    }

    /**
     * Tap counterpart that sends only the TapEdNotification event, with no page name.
     */
    public static void sendEventDetectionTapped(int eventNotificationtype, final String userId) {
        // - Notification type + user id
        String edNotificationType = getNotificationTypeWithUserId(eventNotificationtype, userId);

        // - Hour
        int edNotificationHour = NotificationHelper.getCurrentHour();

        Hashtable<String, Object> contextData = new Hashtable(2);
        // Events
        contextData.put("TapEdNotificationType", edNotificationType);
        contextData.put("TapEdNotificationHour", edNotificationHour);
        SiteCatalystHelper.sendEvent("TapEdNotification", contextData);
    }


    /**
     * Maps a launch code to a label followed by "_uid_" and the user id, so 2 with "u1" gives
     * "EdNotifRemind_uid_u1". Any other code, LAUNCH_FROM_UNKNOWN included, is logged and returns
     * "" with no suffix, and the callers still send their event with that empty type.
     */
    private static String getNotificationTypeWithUserId(int eventNotificationtype, final String userId) {
        String edNotificationType = "";
        switch(eventNotificationtype) {
            case SsConstants.LAUNCH_FROM_EVENT_DETECTION :
                edNotificationType = "EdNotifDetection";
                break;
            case SsConstants.LAUNCH_FROM_SHORTCUT :
                edNotificationType = "EdNotifRemind";
                break;
            default:
                PmoLog.e(TAG, "eventNotificationType == " + eventNotificationtype);
                return "";
        }

        // TextUtils.isEmpty also covers null, so a missing id gives "EdNotifDetection_uid_"
        // instead of the text "null".
        return edNotificationType + "_uid_" + (TextUtils.isEmpty(userId) ? "" : userId);
    }

    /**
     * Unlike the notification senders, this one logs an unknown code and sends no event at all.
     */
    public static void sendStartCreationByEventDetected(int eventNotificationtype) {
        String creationFrom = "";
        switch(eventNotificationtype) {
            case SsConstants.LAUNCH_FROM_EVENT_DETECTION :
                creationFrom = "CreateSsCollectionFromEdNotifFirst";
                break;
            case SsConstants.LAUNCH_FROM_SHORTCUT :
                creationFrom = "CreateSsCollectionFromEdNotifRemind";
                break;
            default:
                PmoLog.e(TAG, "eventNotificationType == " + eventNotificationtype);
                return;
        }
        SiteCatalystHelper.sendEvent("CreateSsCollection", creationFrom, "Start");
    }

    public static void sendStartCreationByEventDetectedFromBadge() {
        // The badge entry uses a fixed source label and needs no launch code.
        SiteCatalystHelper.sendEvent("CreateSsCollection", "CreateSsCollectionFromEdBadge", "Start");
    }


    /**
     * Shortcut
     */
    public static final void sendSsShortcutNotified() {
        // Follows the same page-view-then-event pattern as sendEventDetectionNotified, but the
        // type is the constant "SsUploadShortcut" with no user id.
        SiteCatalystHelper.sendPageName("UI_NOTIFY-SS_UPLOAD_SHORTCUT");

        // - Hour
        int notficationHour = NotificationHelper.getCurrentHour();

        Hashtable<String, Object> contextData = new Hashtable(2);
        contextData.put("ShowSsUploadShortcutType", "SsUploadShortcut");
        contextData.put("ShowSsUploadShortcutHour", notficationHour);
        SiteCatalystHelper.sendEvent("ShowSsUploadShortcut", contextData);
    }

    public static void sendSsShortcutTapped() {
        // - Hour
        int notficationHour = NotificationHelper.getCurrentHour();

        // Tap counterpart with no page name and keys prefixed Tap instead of Show.
        Hashtable<String, Object> contextData = new Hashtable(2);
        contextData.put("TapSsUploadShortcutType", "SsUploadShortcut");
        contextData.put("TapSsUploadShortcutHour", notficationHour);
        SiteCatalystHelper.sendEvent("TapSsUploadShortcut", contextData);
    }


    /**
     *  UpdateSsUploadShortcutSetting
     */
    public static final void sendSsShortcutEnabledManually() {
        // Any exception from the send is logged and swallowed, so it never reaches the code that
        // changed the setting.
        try {
            SiteCatalystHelper.sendEvent("UpdateSsUploadShortcutSetting", "UpdateSsUploadShortcutSetting", "ManualOn");
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public static final void sendSsShortcutDisabledManually(Context context) {
        try {
            SsShortcutSettings settings = SsShortcutSettings.getInstance(context);
            long shownMinutes = settings.getShownMinutes();

            Hashtable<String, Object> contextData = new Hashtable(2);
            contextData.put("UpdateSsUploadShortcutSetting", "ManualOff");
            // Attaches only a positive count, so 15 adds SsUploadShortcutShownTime=15 as a Long,
            // while 0 or less leaves the key out.
            if (shownMinutes > 0) {
                contextData.put("SsUploadShortcutShownTime", shownMinutes);
            }
            // Uses the Hashtable form of sendEvent so the optional shown time can be included,
            // unlike the three-string form the enable senders use.
            SiteCatalystHelper.sendEvent("UpdateSsUploadShortcutSetting", contextData);

        } catch(Exception e) {
            // The catch also covers getInstance and getShownMinutes, not just the send.
            PmoLog.e(TAG, e);
        }
    }

    public static final void sendSsShortcutEnabledAutomatically() {
        try {
            // Differs from sendSsShortcutEnabledManually only in the AutoOn value.
            SiteCatalystHelper.sendEvent("UpdateSsUploadShortcutSetting", "UpdateSsUploadShortcutSetting", "AutoOn");
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public static final void sendSsShortcutDisabledAutomatically(Context context) {
        try {
            SsShortcutSettings settings = SsShortcutSettings.getInstance(context);
            long shownMinutes = settings.getShownMinutes();

            Hashtable<String, Object> contextData = new Hashtable(2);
            // Mirrors sendSsShortcutDisabledManually except for the AutoOff value, including the
            // rule that only a positive shown time is sent.
            contextData.put("UpdateSsUploadShortcutSetting", "AutoOff");
            if (shownMinutes > 0) {
                contextData.put("SsUploadShortcutShownTime", shownMinutes);
            }
            SiteCatalystHelper.sendEvent("UpdateSsUploadShortcutSetting", contextData);
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
