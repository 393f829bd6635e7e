/*
 * Drives the pull notification service end to end through Robolectric shadows. The system alarms
 * are inspected and fired, notifications are read back by ID, and the service is sent the intents
 * that settings screens send. Alarms are told apart only by the action of their saved
 * PendingIntent, so RECALL and APP_APPEAL must match the service's action strings exactly. Server
 * failures and app status are set on the test server before an alarm fires. Each check then waits
 * through servicesRunUntil until the service has rescheduled or shown something.
 */
package com.draratro.pmo.pmoa.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.dashboard.RecallPlaybackBean;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Pull notifications: alarms set at first launch, fired by the system, shown, opened and cancelled. */
public class PullNotificationTest extends StandInBase {

    private static final String RECALL = "com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_RECALL";
    private static final String APP_APPEAL = "com.draratro.pmo.pmoa.notification.pullnotification.NOTIFICATION_TYPE_APP_APPEAL";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void installedAWeekAgo() throws Exception {
        // Sets the package's lastUpdateTime to 8 × DAY before now, ahead of every test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = System.currentTimeMillis() - 8 * DAY;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private android.app.Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under the pull notification ID, which several tests
        // check for.
        return shadowOf(nm).getNotification(Notification.ID_PULL_NOTIFICATION);
    }

    /** The pending alarm of that notification type, or null. */
    private ScheduledAlarm alarm(String type) {
        // Returns the first scheduled alarm whose saved intent action equals the type. There is at
        // most one match once the service has rescheduled.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (type.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** What a settings screen sends to the pull notification service. */
    private void tellService(Intent intent) {
        // The intent's action is kept, and only its target is set to the service.
        app.startService(intent.setClass(app, PullNotificationService.class));
    }

    @Test
    public void weeklyRecallFromItsAlarmOpensRecallPlayback() throws Exception {
        signIn();
        // the first launch sets both alarms
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null && alarm(APP_APPEAL) != null));

        shadowOf(alarms()).fireAlarm(alarm(RECALL));
        // the service shows the notification, then sets the next week's recall
        assertTrue(servicesRunUntil(() -> shown() != null && alarm(RECALL) != null));

        android.app.Notification n = shown();
        assertEquals(app.getString(R.string.str_notification_remember_this), shadowOf(n).getContentTitle());
        assertNotNull(shadowOf(n).getBigPicture());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_RECALL_PLAY_BACK", tap.getAction());
        // The tap goes through StartupActivity carrying a RecallPlaybackBean with at least one
        // item.
        RecallPlaybackBean recall = tap.getParcelableExtra("jp.co.draratro.tablet.PersonalSpace.KEY_RECALL_DATA");
        assertTrue(recall.getRecallItems().size() > 0);
        // and the next week's recall is set
        assertTrue(alarm(RECALL).triggerAtTime > System.currentTimeMillis() + 5 * DAY);
    }

    @Test
    public void recallTriesAgainTomorrowAfterAServerError() throws Exception {
        signIn();
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null));

        // Three 500 responses in a row make the recall fetch fail.
        server.failNext("/api/3.0/recall", 500, 3);
        shadowOf(alarms()).fireAlarm(alarm(RECALL));
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null));
        long retry = alarm(RECALL).triggerAtTime - System.currentTimeMillis();
        // The retry must land within the last minute before one full DAY from now. That allows for
        // time spent between scheduling and this measurement, e.g. a retry of 86,399,500 ms
        // passes.
        assertTrue(retry > DAY - 60000 && retry <= DAY);
        assertNull(shown());
    }

    @Test
    public void signingOutOrTurningTheSettingOffCancelsTheRecall() throws Exception {
        signIn();
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null));
        shadowOf(alarms()).fireAlarm(alarm(RECALL));
        assertTrue(servicesRunUntil(() -> shown() != null && alarm(RECALL) != null));

        // Sign-out removes both the RECALL alarm and the shown notification, but leaves the
        // APP_APPEAL alarm in place.
        tellService(new Intent("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_SIGN_OUTED"));
        assertTrue(servicesRunUntil(() -> alarm(RECALL) == null && shown() == null));
        assertNotNull(alarm(APP_APPEAL));

        tellService(new Intent("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_USER_SETTING_CHANGED")
                .putExtra(PullNotificationService.INTENT_KEY_PULL_NOTIF_USER_SETTING, true));
        // Turning the setting on schedules RECALL again, even after the sign-out above.
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null));
        tellService(new Intent("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_USER_SETTING_CHANGED")
                .putExtra(PullNotificationService.INTENT_KEY_PULL_NOTIF_USER_SETTING, false));
        assertTrue(servicesRunUntil(() -> alarm(RECALL) == null));
    }

    @Test
    public void appAppealWaitsADayWhileTheServiceIsDownThenOpensTheApp() throws Exception {
        // signed out: no recall, only the app appeal
        assertTrue(servicesRunUntil(() -> alarm(APP_APPEAL) != null));
        assertNull(alarm(RECALL));

        // While the server reports maintenance, firing the appeal shows nothing and re-arms it for
        // about a day later.
        server.store.appStatus = "maintenance";
        shadowOf(alarms()).fireAlarm(alarm(APP_APPEAL));
        assertTrue(servicesRunUntil(() -> alarm(APP_APPEAL) != null));
        long retry = alarm(APP_APPEAL).triggerAtTime - System.currentTimeMillis();
        assertTrue(retry > DAY - 60000 && retry <= DAY);
        assertNull(shown());

        server.store.appStatus = "available";
        shadowOf(alarms()).fireAlarm(alarm(APP_APPEAL));
        assertTrue(servicesRunUntil(() -> shown() != null));
        ArrayList<String> texts = new ArrayList<>();
        texts.add(app.getString(R.string.str_notification_playmemories_online));
        texts.add(app.getString(R.string.str_notification_6_million_downloads));
        // The title must be one of the two appeal strings; the test doesn't fix which one.
        assertTrue(texts.contains(shadowOf(shown()).getContentTitle().toString()));
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_LAUNCH_APP", tap.getAction());
        // Once the appeal has been shown, no APP_APPEAL alarm remains.
        assertNull(alarm(APP_APPEAL));
    }

    @Test
    public void bootRestoresTheAlarmsAtTheirTimes() throws Exception {
        signIn();
        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null && alarm(APP_APPEAL) != null));
        long recallAt = alarm(RECALL).triggerAtTime;
        long appealAt = alarm(APP_APPEAL).triggerAtTime;

        // a reboot loses the alarms
        alarms().cancel(alarm(RECALL).operation);
        alarms().cancel(alarm(APP_APPEAL).operation);
        // The alarms are cancelled by hand to simulate a reboot, then the boot broadcast asks the
        // app to re-create them.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(servicesRunUntil(() -> alarm(RECALL) != null && alarm(APP_APPEAL) != null));
        // Restored times must equal the recorded ones exactly, not be recomputed from the current
        // time.
        assertEquals(recallAt, alarm(RECALL).triggerAtTime);
        assertEquals(appealAt, alarm(APP_APPEAL).triggerAtTime);
    }
}
