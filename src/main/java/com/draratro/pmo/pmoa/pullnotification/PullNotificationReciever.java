/*
 * Receives broadcasts and passes them to the PullNotificationMgr singleton: this app's own package
 * replacement, boot completion, and the two pull-notification alarm actions for app appeal and
 * recall. Anything else is logged as unknown.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

public class PullNotificationReciever extends WakefulBroadcastReceiver {

    private static final String TAG = "PullNotificationReciever";

    /**
     * Returns early, after logging, when the context, intent, action or manager is missing, so
     * doAction always gets non-null arguments.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        PmoLog.i(TAG, "onReceive()");

        if (null == context) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        if (null == intent) {
            PmoLog.e(TAG, "intent is null.");
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            PmoLog.e(TAG, "intent.getAction() is empty.");
            return;
        }
        PmoLog.i(TAG, "intent.getAction() : " + action);

        // PullNotificationMgr 取得
        PullNotificationMgr notiMgr = PullNotificationMgr.getInstance(context);
        if (null == notiMgr) {
            PmoLog.e(TAG, "Mgr is null.");
            return;
        }

        doAction(context, intent, action, notiMgr);
    }

    /**
     * Any exception from the manager callbacks is caught and logged here, so it never propagates
     * out of onReceive.
     */
    private void doAction(Context context, Intent intent, String action, PullNotificationMgr notiMgr) {
        try {
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) { // AppUpdate
                // The data string has the form "package:" followed by the package name, so updates
                // of other apps are ignored.
                final String packagePath = intent.getDataString();

                // このアプリのupdate発生時のみ処理
                if (!TextUtils.isEmpty(packagePath)
                        && packagePath.equals("package:" + context.getPackageName())) {
                    notiMgr.onReplacedApplication();
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) { // Boot
                notiMgr.onBootCompleted();
            } else if (action.equals("com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_APP_APPEAL")) { // AppAppeal Alerm
                notiMgr.onAlermRecievedAppAppeal();
            } else if (action.equals("com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_RECALL")) { // RecallPlayback Alerm
                // Matches the action under which PullNotificationRecall registers and cancels its
                // alarms.
                notiMgr.onAlermRecievedRecall();
            } else { // 不明
                PmoLog.e(TAG, "unknown action.");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
