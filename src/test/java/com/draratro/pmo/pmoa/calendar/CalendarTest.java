package com.draratro.pmo.pmoa.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.dashboard.Screens;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The calendar ("All"): the library by month and day, and what the user does with its items. */
public class CalendarTest extends StandInBase {

    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void returningUser() throws Exception {
        Screens.returningUser(server);
        host = new Host();
    }

    /** From the app's start: the dashboard, then its "All" tile. */
    private CalendarActivity openFromDashboard() {
        host.launch();
        Activity dashboard = host.run();
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        View all = ((ViewGroup) dashboard.findViewById(R.id.dashboard_item_table)).getChildAt(0);
        all.findViewById(R.id.dashboard_tile_cover).performClick();
        Activity top = host.run();
        assertTrue(String.valueOf(top), top instanceof CalendarActivity);
        return (CalendarActivity) top;
    }

    private static ExpandableListView list(Activity calendar) {
        return calendar.findViewById(R.id.calendarListView);
    }

    /** The month headers on screen, newest first, as "December 2026: 1 item". */
    private static List<String> months(Activity calendar) {
        List<String> out = new ArrayList<>();
        ExpandableListView list = list(calendar);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView month = list.getChildAt(i).findViewById(R.id.calendar_month_year);
            TextView items = list.getChildAt(i).findViewById(R.id.calendar_month_items);
            if (month != null && month.getText().length() > 0) {
                out.add(month.getText() + ": " + items.getText());
            }
        }
        return out;
    }

    private static String monthOf(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(date);
    }

    /** The user taps the month's header. */
    private static void tapMonth(Activity calendar, String month) {
        ExpandableListView list = list(calendar);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.calendar_month_year);
            if (t != null && month.contentEquals(t.getText())) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no month " + month + " in " + months(calendar));
    }

    /** The tappable covers of the thumbnails on screen. */
    private static List<View> itemCovers(Activity calendar) {
        List<View> out = new ArrayList<>();
        ExpandableListView list = list(calendar);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup inline = list.getChildAt(i).findViewById(R.id.calendar_day_inline_layout);
            for (int j = 0; inline != null && j < inline.getChildCount(); j++) {
                Object pos = inline.getChildAt(j).getTag(R.id.calendar_tag_view_position);
                if (inline.getChildAt(j) instanceof FrameLayout && pos instanceof PosInfo && ((PosInfo) pos).type == 2) {
                    out.add(inline.getChildAt(j));
                }
            }
        }
        return out;
    }

    private Store.Item newest() {
        Store.Item newest = null;
        for (Store.Item it : server.store.items.values()) {
            if (it.ownerId.equals(server.store.testUser.id) && (newest == null || it.recorded.after(newest.recorded))) {
                newest = it;
            }
        }
        return newest;
    }

    @Test
    public void showsTheStandInsMonthsAndTheirDays() {
        CalendarActivity calendar = openFromDashboard();
        long now = System.currentTimeMillis();
        List<String> expected = List.of(monthOf(new Date(now - 2 * DAY)) + ": 1 item",
                monthOf(new Date(now - 31 * DAY)) + ": 1 item", monthOf(new Date(now - 365 * DAY)) + ": 1 item");
        assertTrue(Screens.passUntil(() -> months(calendar).equals(expected), 15000));

        tapMonth(calendar, monthOf(new Date(now - 2 * DAY)));
        assertTrue(Screens.passUntil(() -> itemCovers(calendar).size() == 1, 15000));
        PosInfo shown = (PosInfo) itemCovers(calendar).get(0).getTag(R.id.calendar_tag_view_position);
        assertEquals(newest().id, shown.content.mId);
    }

    @Test
    public void selectedItemIsDeletedFromTheServer() {
        CalendarActivity calendar = openFromDashboard();
        Store.Item newest = newest();
        assertTrue(Screens.passUntil(() -> months(calendar).size() == 3, 15000));
        tapMonth(calendar, monthOf(newest.recorded));
        assertTrue(Screens.passUntil(() -> itemCovers(calendar).size() == 1, 15000));

        // A long press starts selecting with that item selected.
        itemCovers(calendar).get(0).performLongClick();
        assertTrue(Screens.texts(calendar.getWindow().getDecorView()).contains("1 selected"));
        Screens.menu(calendar, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_note_general_deletemediafiles), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Screens.passUntil(() -> server.store.items.get(newest.id).deleted, 15000));
        // Selecting ends and the emptied month leaves the list.
        long now = System.currentTimeMillis();
        List<String> left = List.of(monthOf(new Date(now - 31 * DAY)) + ": 1 item", monthOf(new Date(now - 365 * DAY)) + ": 1 item");
        assertTrue(Screens.passUntil(() -> months(calendar).equals(left), 30000));
        assertTrue(Screens.texts(calendar.getWindow().getDecorView()).contains("All"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.str_status_deleted)));
    }

    @Test
    public void oneTimeSelectionHandsThePickedItemsBack() {
        // As the common picker asks the calendar for items.
        Intent pick = new Intent(app, CalendarActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_ITEMS_FROM_CALENDAR")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(pick);
        Activity calendar = host.next();
        Button next = calendar.findViewById(R.id.common_next_btn);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.next_back_view).getVisibility());
        assertFalse(next.isEnabled());
        Store.Item newest = newest();
        assertTrue(Screens.passUntil(() -> months(calendar).size() == 3, 15000));
        tapMonth(calendar, monthOf(newest.recorded));
        assertTrue(Screens.passUntil(() -> itemCovers(calendar).size() == 1, 15000));

        itemCovers(calendar).get(0).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(calendar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        assertEquals(List.of(newest.id), new ArrayList<>(PmoApplication.getPmoApplication().getSelectedItemMap().keySet()));
    }

    @Test
    public void newItemsOnTheServerAreOfferedAndShownOnRefresh() {
        CalendarActivity calendar = openFromDashboard();
        assertTrue(Screens.passUntil(() -> months(calendar).size() == 3, 15000));
        calendar.onBackPressed();
        host.run();

        // Another device uploads a picture from 100 days ago; the calendar opens from its cache,
        // checks for updates and offers them.
        Date recorded = new Date(System.currentTimeMillis() - 100 * DAY);
        synchronized (server.store) {
            server.store.addItem(server.store.testUser, "other.jpg", server.store.items.values().iterator().next().bytes, recorded);
        }
        CalendarActivity again = openFromDashboard();
        assertTrue(Screens.passUntil(() -> months(again).size() == 3, 15000));
        ArrayList<View> banner = new ArrayList<>();
        assertTrue(Screens.passUntil(() -> {
            banner.clear();
            again.getWindow().getDecorView().findViewsWithText(banner, "New items. Tap to refresh.", View.FIND_VIEWS_WITH_TEXT);
            return !banner.isEmpty() && banner.get(0).getVisibility() == View.VISIBLE;
        }, 15000));
        banner.get(0).performClick();
        assertTrue(Screens.passUntil(() -> months(again).contains(monthOf(recorded) + ": 1 item") && months(again).size() >= 3, 15000));
    }
}
