/*
 * Covers the calendar screen opened from the dashboard's first tile. The tests check its month
 * headers, opening an item in the viewer, deleting, adding to an existing or new collection,
 * sharing, one-time selection for another screen, and the update banner. Setup signs in as a
 * returning user and remembers the user's most recently recorded item, which most tests reach by
 * opening its month. The helpers read the screen as the user sees it: months lists the visible
 * headers as text, tapMonth clicks one through the list, and itemCovers gathers the thumbnails
 * whose position tag marks them. Checks poll with passUntil because loading is asynchronous.
 */
package com.draratro.pmo.pmoa.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The calendar ("All"): the library by month and day, and what the user does with its items. */
public class CalendarTest extends StandInBase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Expected month headers are
     * computed from now minus whole days.
     */
    private static final long DAY = 86400000L;
    /**
     * The test user's item with the latest recorded date, found in signedIn.
     */
    private Store.Item newest;

    @Before
    public void signedIn() throws Exception {
        returningUser();
        // Because the comparison is strictly after, the first item met is kept when two share the
        // latest date.
        for (Store.Item it : server.store.items.values()) {
            if (it.ownerId.equals(server.store.testUser.id) && (newest == null || it.recorded.after(newest.recorded))) {
                newest = it;
            }
        }
    }

    /** From the app's start: the dashboard, then its "All" tile. */
    private CalendarActivity openFromDashboard() {
        host.launch();
        Activity dashboard = host.run();
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        // The "All" tile is taken as the first child of the dashboard's tile table, and its cover
        // is what the user taps.
        View all = ((ViewGroup) dashboard.findViewById(R.id.dashboard_item_table)).getChildAt(0);
        all.findViewById(R.id.dashboard_tile_cover).performClick();
        Activity top = host.run();
        assertTrue(String.valueOf(top), top instanceof CalendarActivity);
        return (CalendarActivity) top;
    }

    /**
     * The calendar's three months, with the newest item's month open; returns that item's cover.
     * The user opens the month once the calendar has loaded: a month opened before the calendar's
     * update check has answered stays on its loading row.
     */
    private View newestItem(Activity calendar) {
        // Three headers mean the calendar has drawn its months. settle() then lets pending
        // requests finish before the month is tapped.
        assertTrue("months shown: " + months(calendar), passUntil(() -> months(calendar).size() == 3, 15000));
        settle();
        tapMonth(calendar, monthOf(newest.recorded));
        // Each month in this data holds one item, so the opened month shows exactly one thumbnail:
        // the newest item.
        assertTrue(passUntil(() -> itemCovers(calendar).size() == 1, 15000));
        return itemCovers(calendar).get(0);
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
            // Rows with no month title, or an empty one, are not headers and are skipped.
            if (month != null && month.getText().length() > 0) {
                out.add(month.getText() + ": " + items.getText());
            }
        }
        return out;
    }

    private static String monthOf(Date date) {
        // Locale.US gives English full month names, the form the headers are compared against.
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(date);
    }

    /** The user taps the month's header. */
    private static void tapMonth(Activity calendar, String month) {
        ExpandableListView list = list(calendar);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.calendar_month_year);
            if (t != null && month.contentEquals(t.getText())) {
                // getChildAt indexes only the rows on screen, so the first visible position is
                // added to get the adapter position. With the list scrolled by 2 and i = 1,
                // position 3 is clicked.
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
                // Only FrameLayout children tagged with a PosInfo of type 2 count as covers; the
                // other children of the day strip are left out.
                if (inline.getChildAt(j) instanceof FrameLayout && pos instanceof PosInfo && ((PosInfo) pos).type == 2) {
                    out.add(inline.getChildAt(j));
                }
            }
        }
        return out;
    }

    @Test
    public void showsTheStandInsMonthsAndTheirDays() {
        CalendarActivity calendar = openFromDashboard();
        long now = System.currentTimeMillis();
        // Expected headers, newest first, come from today's date: one item each at 2, 31 and 365
        // days back.
        List<String> expected = List.of(monthOf(new Date(now - 2 * DAY)) + ": 1 item",
                monthOf(new Date(now - 31 * DAY)) + ": 1 item", monthOf(new Date(now - 365 * DAY)) + ": 1 item");
        assertTrue(passUntil(() -> months(calendar).equals(expected), 15000));

        PosInfo shown = (PosInfo) newestItem(calendar).getTag(R.id.calendar_tag_view_position);
        // The cover's position tag carries the content it draws, and its id must be the newest
        // item's.
        assertEquals(newest.id, shown.content.mId);
    }

    @Test
    public void tappedItemOpensInTheViewer() {
        newestItem(openFromDashboard()).performClick();
        // peekNextStartedActivity reads the queued viewer intent without removing it, so
        // host.run() can still start it below.
        assertTrue(passUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        assertEquals(ContentViewerActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        // The viewer gets the day's items, starting at the tapped one.
        ContentListDto handed = PmoApplication.getPmoApplication().getContentList();
        // mStartIndex points into mList at the tapped item.
        assertEquals(newest.id, handed.mList.get(handed.mStartIndex).mId);
        assertTrue(host.run() instanceof ContentViewerActivity);
    }

    @Test
    public void selectedItemIsDeletedFromTheServer() {
        CalendarActivity calendar = openFromDashboard();

        // A long press starts selecting with that item selected.
        newestItem(calendar).performLongClick();
        assertTrue(Ui.texts(calendar.getWindow().getDecorView()).contains("1 selected"));
        Ui.menu(calendar, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_note_general_deletemediafiles), shadowOf(confirm).getMessage().toString());
        // The positive button sends the delete. The store keeps the item and marks it deleted, so
        // get() still finds it for the flag check.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(passUntil(() -> server.store.items.get(newest.id).deleted, 15000));
        // Selecting ends and the emptied month leaves the list.
        long now = System.currentTimeMillis();
        List<String> left = List.of(monthOf(new Date(now - 31 * DAY)) + ": 1 item", monthOf(new Date(now - 365 * DAY)) + ": 1 item");
        assertTrue(passUntil(() -> months(calendar).equals(left), 30000));
        assertTrue(Ui.texts(calendar.getWindow().getDecorView()).contains("All"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.str_status_deleted)));
    }

    @Test
    public void selectedItemGoesIntoAnExistingCollection() {
        // The album starts with no items, so the check below sees only what the pick added.
        Store.Album holiday = addAlbum(server.store.testUser, "Holiday");
        CalendarActivity calendar = openFromDashboard();
        newestItem(calendar).performLongClick();
        Ui.menu(calendar, "Add to collection");
        Activity picker = host.run();
        assertTrue(String.valueOf(picker), picker instanceof AlbumListActivity);
        assertTrue(passUntil(() -> Ui.shows(picker, "Holiday"), 15000));
        View row = Ui.text(picker, "Holiday");
        // Walks up from the title's text view to the row that holds the cover, as
        // AlbumsTestBase.tapAlbum does.
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
        host.run();
        assertTrue(passUntil(() -> holiday.items.containsKey(newest.id), 15000));
    }

    @Test
    public void selectedItemGoesIntoANewCollection() {
        CalendarActivity calendar = openFromDashboard();
        newestItem(calendar).performLongClick();
        Ui.menu(calendar, "Create collection");
        // A one-element array lets the lambda keep the activity it finds, since lambdas capture
        // only effectively final locals. The poll keeps running the host until the title editor is
        // on top.
        Activity[] top = new Activity[1];
        assertTrue(passUntil(() -> (top[0] = host.run()) != null && top[0].findViewById(R.id.edit_title) != null, 15000));
        ((EditText) top[0].findViewById(R.id.edit_title)).setText("Weekend");
        ((Button) top[0].findViewById(R.id.btn_save)).performClick();
        // The albums map is read under the store's lock, the same lock the other store accesses in
        // these tests take.
        assertTrue(passUntil(() -> {
            host.run();
            synchronized (server.store) {
                return server.store.albums.values().stream()
                        .anyMatch(a -> a.name.equals("Weekend") && a.items.containsKey(newest.id));
            }
        }, 15000));
    }

    @Test
    public void selectedItemIsSharedToAnotherApp() {
        CalendarActivity calendar = openFromDashboard();
        newestItem(calendar).performLongClick();
        Ui.menu(calendar, "Share");
        // The first share asks once whether to go on; then the picture is downloaded and sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(passUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        // Unlike the peeks above, getNextStartedActivity takes the intent off the queue.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Ui.texts(calendar.getWindow().getDecorView()).contains("All"));
    }

    @Test
    public void oneTimeSelectionHandsThePickedItemsBack() {
        // As the common picker asks the calendar for items.
        Activity calendar = host.start(new Intent(app, CalendarActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_ITEMS_FROM_CALENDAR"));
        Button next = calendar.findViewById(R.id.common_next_btn);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.next_back_view).getVisibility());
        // In this selection mode the next button starts disabled. A plain click on an item, not a
        // long press, selects it and enables the button.
        assertFalse(next.isEnabled());

        newestItem(calendar).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(calendar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        // The picked ids are read from the application object's selected-item map; it must hold
        // exactly the newest item's id.
        assertEquals(List.of(newest.id), new ArrayList<>(PmoApplication.getPmoApplication().getSelectedItemMap().keySet()));
    }

    @Test
    public void newItemsOnTheServerAreOfferedAndShownOnRefresh() {
        CalendarActivity calendar = openFromDashboard();
        assertTrue(passUntil(() -> months(calendar).size() == 3, 15000));
        calendar.onBackPressed();
        host.run();

        // Another device uploads a picture from 100 days ago; the calendar opens from its cache,
        // checks for updates and offers them.
        Date recorded = new Date(System.currentTimeMillis() - 100 * DAY);
        synchronized (server.store) {
            // The item is added straight to the store, reusing the newest item's bytes as its
            // content, so only the server knows of it when the calendar reopens.
            server.store.addItem(server.store.testUser, "other.jpg", newest.bytes, recorded);
        }
        CalendarActivity again = openFromDashboard();
        assertTrue(passUntil(() -> months(again).size() == 3, 15000));
        String banner = "New items. Tap to refresh.";
        assertTrue(passUntil(() -> Ui.text(again, banner) != null, 15000));
        Ui.text(again, banner).performClick();
        // The new item's month must appear among the headers with one item.
        assertTrue(passUntil(() -> months(again).contains(monthOf(recorded) + ": 1 item") && months(again).size() >= 3, 15000));
    }

    @Test
    public void calendarOpenedWithNoUpdateDoesNotCheckForUpdates() {
        CalendarActivity calendar = openFromDashboard();
        assertTrue(passUntil(() -> months(calendar).size() == 3, 15000));
        calendar.onBackPressed();
        host.run();

        // As the upload screen opens it: from the cache, without the update check.
        synchronized (server.store) {
            server.store.addItem(server.store.testUser, "other.jpg", newest.bytes, new Date(System.currentTimeMillis() - 100 * DAY));
        }
        // The no-update action opens the calendar from its cache. After settle() the banner must
        // still be absent, even though the server now has an item the cache lacks.
        Activity again = host.start(new Intent(app, CalendarActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR_WITH_NO_UPDATE"));
        assertTrue(passUntil(() -> months(again).size() == 3, 15000));
        settle();
        assertFalse(Ui.shows(again, "New items. Tap to refresh."));
    }
}
