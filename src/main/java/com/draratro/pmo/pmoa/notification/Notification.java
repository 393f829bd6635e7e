/*
 * Posts and removes status-bar notifications through the system NotificationManager, which both
 * methods look up from the application context. A notification is addressed by its integer id:
 * showing with an id that is already on screen replaces that notification, and dismissing with the
 * id removes it. Both methods throw NullPointerException for a null context before they touch the
 * service.
 */
package com.draratro.pmo.pmoa.notification;

import android.app.NotificationManager;
import android.content.Context;

public class Notification {

    /**
     * There is one fixed id per notification kind, and each kind has a single slot; for example,
     * the app-appeal pull notification always uses 3.
     */
    public static final int ID_UNKNOWN = 0;
    public static final int ID_UPLOAD = 1;
    public static final int ID_UPLOAD_TOKEN_EXPIRED = 2;
    public static final int ID_PULL_NOTIFICATION = 3;
    public static final int ID_PUSH_NOTIFICATION = 4;
    public static final int ID_EVENT_DETECTION = 5;
    public static final int ID_SS_UPLOAD_SHORTCUT = 6;

    public static void show(Context context, int id, android.app.Notification n) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, n);
    }

    public static void dismiss(Context context, int id) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }
}
