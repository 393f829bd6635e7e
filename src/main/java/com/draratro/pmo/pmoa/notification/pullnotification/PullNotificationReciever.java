/*
 * Receives package replacement, boot completion and the two pull notification alarm broadcasts
 * (app appeal and recall). It forwards each one to PullNotificationService as an explicit intent
 * carrying a matching service action. Unknown or empty actions are logged and ignored, and so are
 * missing intents and a missing application context.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.util.PmoLog;

public class PullNotificationReciever extends WakefulBroadcastReceiver {
    private static final String TAG = "PullNotificationReciever";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PmoLog.i(TAG, "onReceive()");

        // The application context is used for starting services instead of the context passed to
        // the receiver; if it is not yet available the broadcast is dropped.
        final Context appContext = PmoApplication.getAppContext();
        if (null == appContext) {
            PmoLog.e(TAG, "appContext is null.");
            return;
        }

        if (null == intent) {
            PmoLog.e(TAG, "intent is null.");
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            PmoLog.e(TAG, "intent.getAction() is empty.");
            return;
        }

        PmoLog.i(TAG, "intent.getAction() : " + action);
        doAction(appContext, intent, action);
    }

    private void doAction(final Context context, final Intent intent, final String action) {

        try {

            // Package replacement is forwarded only when the intent data names this app's own
            // package, so updates of other packages are ignored.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // #### Event : PACKAGE_REPLACED  ####
                final String data = intent.getDataString();
                if (!TextUtils.isEmpty(data) && data.equals("package:" + context.getPackageName())) {
                    final Intent replacedIntent = new Intent(context, PullNotificationService.class);
                    replacedIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_REPLACED_APPLICATION");
                    context.startService(replacedIntent);
                }

            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // #### Event : BOOT ####
                final Intent bootIntent = new Intent(context, PullNotificationService.class);
                // After a reboot the service is started with its own boot action.
                bootIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_BOOT_COMPLETED");
                context.startService(bootIntent);

            } else if (action.equals("com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_APP_APPEAL")) {
                // #### ALERM : AppAppeal ####
                final Intent appAppealIntent = new Intent(context, PullNotificationService.class);
                appAppealIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_RECEIVED_ALARM_APPAPPEAL");
                context.startService(appAppealIntent);

            } else if (action.equals("com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_RECALL")) {
                // ALERM : Recall Playback
                final Intent recallIntent = new Intent(context, PullNotificationService.class);
                // Recall alarms are handed to the service with their own action, separate from the
                // app appeal alarm.
                recallIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_RECEIVED_ALARM_RECALL");
                context.startService(recallIntent);

            } else {
                PmoLog.e(TAG, "unknown action.");
            }

        } catch (Exception e) {
            // Exceptions thrown while building or starting the service intents are logged and not
            // rethrown, so the broadcast itself always completes.
            PmoLog.e(TAG, e);
        }
    }
}
