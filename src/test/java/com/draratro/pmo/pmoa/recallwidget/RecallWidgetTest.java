/*
 * Exercises the home-screen recall widget through Robolectric's app widget shadow. placeWidget
 * creates a widget instance and stores its id. widgetShows repeatedly runs the app's started
 * services and looks for a visible view in the widget's rendered layout, and widgetText reads a
 * text view from it. The tests cover a normal load with a tap into playback, a signed-out user, a
 * server error followed by a retry, a not-found answer rescheduled by alarm, and removal of the
 * last widget deleting the saved recall file. widgetId is set only by placeWidget, so every helper
 * that reads the widget needs it to run first.
 */
package com.draratro.pmo.pmoa.recallwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draratro.pmo.pmoa.recallplayback.RecallPlaybackActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.io.File;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen recall widget, driven as the launcher and the system drive it. */
public class RecallWidgetTest extends StandInBase {

    private int widgetId;

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The user places the widget on the home screen. */
    private void placeWidget() {
        // The widget starts from the loading layout; the provider's updates replace it with the
        // views the tests look for.
        widgetId = widgets().createWidget(RecallWidgetProvider.class, R.layout.recall_widget_view_loading);
    }

    /** The system runs the app's started services until the widget shows the view with this id. */
    private boolean widgetShows(int viewId, long millis) {
        return passUntil(() -> {
            // Each poll runs pending started services first, so any update they make to the widget
            // can show before the view is checked.
            host.runServices();
            View v = widgets().getViewFor(widgetId);
            // getViewFor can return null before the widget has a view; that counts as not shown
            // yet.
            View shown = v == null ? null : v.findViewById(viewId);
            return shown != null && shown.getVisibility() == View.VISIBLE;
        }, millis);
    }

    private String widgetText(int viewId) {
        // Needs placeWidget to have run and the id to name a TextView in the current layout, or
        // this throws.
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsTheRecallAndATapOpensItsPlayback() throws Exception {
        returningUser();
        placeWidget();

        assertTrue(widgetShows(R.id.recall_widget_single_image, 20000));
        assertEquals("1 year(s) ago today", widgetText(R.id.recall_widget_title));

        // A tap opens the app at the recall.
        widgets().getViewFor(widgetId).findViewById(R.id.recall_widget_info_base).performClick();
        // Pending services and the activity stack are both advanced on each poll, because the
        // tap's intent may go through a service before the playback screen starts.
        assertTrue(passUntil(() -> {
            host.runServices();
            return host.run() instanceof RecallPlaybackActivity;
        }, 15000));
        assertTrue(Ui.texts(host.top().getWindow().getDecorView()).contains("1 year(s) ago today"));
    }

    @Test
    public void signedOutWidgetAsksToSignIn() throws Exception {
        // There is no returningUser here, so the widget is placed with nobody signed in.
        placeWidget();
        assertTrue(widgetShows(R.id.recall_widget_error_text, 10000));
        assertEquals(app.getString(R.string.str_message_tap_to_sing_in), widgetText(R.id.recall_widget_error_text));
    }

    @Test
    public void failedUpdateOffersARetryThatRecovers() throws Exception {
        returningUser();
        // The recall endpoint is set to answer 500 before the widget's first update, so that
        // update fails.
        server.failNext("/api/3.0/recall", 500, 3);
        placeWidget();
        assertTrue(widgetShows(R.id.recall_widget_error_text, 20000));
        assertEquals(app.getString(R.string.str_error_update_failed_and_tap_to_update), widgetText(R.id.recall_widget_error_text));

        // Tapping the loading icon asks for a new update, which must reach the single-image
        // layout.
        widgets().getViewFor(widgetId).findViewById(R.id.recall_widget_loading_icon).performClick();
        assertTrue(widgetShows(R.id.recall_widget_single_image, 20000));
    }

    @Test
    public void recallNotFoundIsRetriedByAlarm() throws Exception {
        returningUser();
        server.failNext("/api/3.0/recall", 404, 1);
        placeWidget();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] retry = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue(passUntil(() -> {
            host.runServices();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Alarms whose operation is null are skipped, and only a PendingIntent's saved
                // intent is inspected.
                Intent fired = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                // String.valueOf turns a null action into the text "null", so endsWith never
                // throws here.
                if (fired != null && String.valueOf(fired.getAction()).endsWith("ACTION_RETRY_BY_ITEM_NOT_FOUND")) {
                    // A one-element array lets the lambda keep the match, since a captured local
                    // must be effectively final.
                    retry[0] = alarm;
                }
            }
            return retry[0] != null;
        }, 20000));

        // The library is not empty, so the widget asks to be woken a minute later; the system fires it.
        assertTrue(retry[0].getTriggerAtMs() - System.currentTimeMillis() > 50000);
        // send() delivers the saved intent as the system would when the alarm fires.
        retry[0].operation.send();
        assertTrue(widgetShows(R.id.recall_widget_single_image, 20000));
    }

    @Test
    public void removingTheWidgetForgetsItsSavedRecall() throws Exception {
        returningUser();
        placeWidget();
        assertTrue(widgetShows(R.id.recall_widget_single_image, 20000));
        // The saved recall file can appear after the view does, so it gets its own wait.
        assertTrue(passUntil(() -> savedRecall(app.getFilesDir()) != null, 15000));

        // The user removes the last widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, RecallWidgetProvider.class)));
        assertTrue(passUntil(() -> {
            host.runServices();
            return savedRecall(app.getFilesDir()) == null;
        }, 10000));
    }

    /** The widget's saved recall file, if any, under the app's files. */
    private static File savedRecall(File dir) {
        // listFiles returns null for a non-directory or on an I/O error, and the loop condition
        // treats that as an empty listing.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Returns the first file in listing order whose name has the prefix, searching each
            // subdirectory fully as it comes up.
            if (files[i].isDirectory()) {
                File found = savedRecall(files[i]);
                if (found != null) {
                    return found;
                }
            } else if (files[i].getName().startsWith("recall_widget_info")) {
                return files[i];
            }
        }
        return null;
    }
}
