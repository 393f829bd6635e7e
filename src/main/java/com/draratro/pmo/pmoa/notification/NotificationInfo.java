/*
 * Holds the type, hour and optional message id of a tapped notification. extractFromIntent
 * rebuilds these values from the launching Intent's extras, and sendToSiteCatalyst reports the tap
 * to analytics as a page name plus a "TapNotification" event. Only the four types
 * appeal-unlimited, appeal-downloads, recall-playback and individual map to analytics names. For
 * any other type, or a null info, the error is logged and nothing is sent.
 */
package com.draratro.pmo.pmoa.notification;

import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Hashtable;

public class NotificationInfo {

    private static final String TAG = NotificationInfo.class.getSimpleName();

    /**
     * These are the same numbers that notification builders write into the KEY_NOTIFY_TYPE extra,
     * so the values must not be changed independently of those senders.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_UPLOAD_STARTED = 1;
    public static final int TYPE_UPLOAD_COMPLETED = 2;
    public static final int TYPE_UPLOAD_FAILED = 3;
    public static final int TYPE_APP_APPEAL_UNLIMITED = 4;
    public static final int TYPE_APP_APPEAL_DOWNLOADS = 5;
    public static final int TYPE_RECALL_PLAYBACK = 6;
    public static final int TYPE_INDIVIDUAL = 7;

    public int mType = TYPE_UNKNOWN;
    public int mHour = 0;
    public String mMsgId = null;

    public NotificationInfo(int type, int hour, String msgId) {
        mType = type;
        mHour = hour;
        mMsgId = msgId;
    }

    /**
     * If the type extra is missing it reads as 0, which is TYPE_UNKNOWN, and the method returns
     * null so callers can tell an ordinary launch from a notification tap. A missing hour reads as
     * 0 and a missing message id as null. A null intent throws NullPointerException.
     */
    public static NotificationInfo extractFromIntent(Intent intent) {
        int type = intent.getIntExtra(
                "jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", 0);
        int hour = intent.getIntExtra(
                "jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", 0);
        String msgId = intent.getStringExtra(
                "jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_MSG_ID");
        return (type == 0) ? null :
                new NotificationInfo(type, hour, msgId);
    }

    /**
     * The work runs inside a try that catches Exception, so no failure reaches the caller; it is
     * only logged. The page name is sent only after the type has been matched, so an unknown type
     * sends nothing at all.
     */
    public static void sendToSiteCatalyst(NotificationInfo notificationInfo) {
        try {
            if (notificationInfo == null) {
                throw new IllegalStateException("notificationInfo == null");
            }
            //通知を何時かのログ情報を取得.
            //ログフォーマットは、０〜２３のログ用の文字列.
            String notifiedHour = String.valueOf(notificationInfo.mHour);
            String msgId = notificationInfo.mMsgId;
            String pageName;
            String notificationType;
            switch (notificationInfo.mType) {
                case TYPE_APP_APPEAL_UNLIMITED: {
                    pageName = "UI-NOTIFY-APPEAL_UNLIMITED";
                    notificationType = "AppApealUnlimited";
                    break;
                }
                case TYPE_APP_APPEAL_DOWNLOADS: {
                    pageName = "UI-NOTIFY-APPEAL_DOWNLOADS";
                    notificationType = "AppApealDownloads";
                    break;
                }
                case TYPE_RECALL_PLAYBACK: {
                    pageName = "UI-NOTIFY-RECALL_PLAYBACK";
                    notificationType = "Recall_Playback";
                    break;
                }
                case TYPE_INDIVIDUAL: {
                    pageName = "UI_NOTIFY-INDIVIDUAL";
                    notificationType = "Individual";
                    break;
                }
                default:
                    throw new IllegalStateException("unknown: " + notificationInfo.mType);
            }
            SiteCatalystHelper.sendPageName(pageName);
            Hashtable<String, Object> contextData = new Hashtable<String, Object>();
            contextData.put("TapNotificationType", notificationType);
            contextData.put("TapNotificationHour", notifiedHour);
            // The message id is added only when it is non-empty. App-appeal notifications put no
            // message id in their intent, so their tap events leave out this key.
            if (!TextUtils.isEmpty(msgId)) {
                contextData.put("TapNotificationMsgId", msgId);
            }
            SiteCatalystHelper.sendEvent("TapNotification", contextData);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

}
