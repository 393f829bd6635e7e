package com.draratro.pmo.pmoa.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import com.draratro.pmo.pmoa.dashboard.Screens;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.util.SharerTest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/** What the user does with a calendar item: open it, share it, put it into a collection. */
@Config(shadows = SharerTest.SystemMediaScanner.class)
public class CalendarActionsTest extends StandInBase {

    private Host host;
    private Store.Item newest;

    @Before
    public void returningUser() throws Exception {
        Screens.returningUser(server);
        host = new Host();
        for (Store.Item it : server.store.items.values()) {
            if (it.ownerId.equals(server.store.testUser.id) && (newest == null || it.recorded.after(newest.recorded))) {
                newest = it;
            }
        }
    }

    /** From the app's start to the calendar, with the newest day's line open; returns its item cover. */
    private View newestItemInCalendar() {
        host.launch();
        Activity dashboard = host.run();
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        ((ViewGroup) dashboard.findViewById(R.id.dashboard_item_table)).getChildAt(0)
                .findViewById(R.id.dashboard_tile_cover).performClick();
        Activity calendar = host.run();
        ExpandableListView list = calendar.findViewById(R.id.calendarListView);
        assertTrue(Screens.passUntil(() -> list.getChildCount() > 1 && list.getChildAt(0).findViewById(R.id.calendar_month_year) != null
                && ((TextView) list.getChildAt(0).findViewById(R.id.calendar_month_year)).getText().length() > 0, 15000));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        View[] cover = new View[1];
        assertTrue(Screens.passUntil(() -> (cover[0] = firstCover(list)) != null, 15000));
        return cover[0];
    }

    private static View firstCover(ExpandableListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup inline = list.getChildAt(i).findViewById(R.id.calendar_day_inline_layout);
            for (int j = 0; inline != null && j < inline.getChildCount(); j++) {
                Object pos = inline.getChildAt(j).getTag(R.id.calendar_tag_view_position);
                if (inline.getChildAt(j) instanceof FrameLayout && pos instanceof PosInfo && ((PosInfo) pos).type == 2) {
                    return inline.getChildAt(j);
                }
            }
        }
        return null;
    }

    @Test
    public void tappedItemOpensInTheViewer() {
        View cover = newestItemInCalendar();
        cover.performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Screens.passUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        assertEquals(ContentViewerActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        // The viewer gets the day's items, starting at the tapped one.
        ContentListDto handed = PmoApplication.getPmoApplication().getContentList();
        assertEquals(newest.id, handed.mList.get(handed.mStartIndex).mId);
        assertTrue(host.run() instanceof ContentViewerActivity);
    }

    @Test
    public void selectedItemGoesIntoAnExistingCollection() {
        Store.Album holiday = new Store.Album();
        holiday.id = "a-holiday";
        holiday.ownerId = server.store.testUser.id;
        holiday.name = "Holiday";
        synchronized (server.store) {
            server.store.albums.put(holiday.id, holiday);
        }
        View cover = newestItemInCalendar();
        Activity calendar = host.top();
        cover.performLongClick();
        Screens.menu(calendar, "Add to collection");
        Activity picker = host.run();
        assertTrue(String.valueOf(picker), picker instanceof AlbumListActivity);
        assertTrue(Screens.passUntil(() -> Screens.texts(picker.getWindow().getDecorView()).contains("Holiday"), 15000));
        ArrayList<View> found = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(found, "Holiday", View.FIND_VIEWS_WITH_TEXT);
        View row = (View) found.get(0).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
        host.run();
        assertTrue(Screens.passUntil(() -> holiday.items.containsKey(newest.id), 15000));
    }

    @Test
    public void selectedItemGoesIntoANewCollection() {
        View cover = newestItemInCalendar();
        Activity calendar = host.top();
        cover.performLongClick();
        Screens.menu(calendar, "Create collection");
        Activity[] top = new Activity[1];
        assertTrue(Screens.passUntil(() -> (top[0] = host.run()) != null && top[0].findViewById(R.id.edit_title) != null, 15000));
        ((EditText) top[0].findViewById(R.id.edit_title)).setText("Weekend");
        ((Button) top[0].findViewById(R.id.btn_save)).performClick();
        assertTrue(Screens.passUntil(() -> {
            host.run();
            synchronized (server.store) {
                for (Store.Album a : server.store.albums.values()) {
                    if (a.name.equals("Weekend") && a.items.containsKey(newest.id)) {
                        return true;
                    }
                }
            }
            return false;
        }, 15000));
    }

    @Test
    public void selectedItemIsSharedToAnotherApp() {
        View cover = newestItemInCalendar();
        Activity calendar = host.top();
        cover.performLongClick();
        Screens.menu(calendar, "Share");
        // The first share asks once whether to go on; then the picture is downloaded and sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Screens.passUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Screens.texts(calendar.getWindow().getDecorView()).contains("All"));
    }
}
