/*
 * Drives the dashboard as a returning user sees it after launching the app. open runs the host
 * from launch until the dashboard is on top, and the tests read its tiles, recall and ad or follow
 * the intents its clicks start. tile finds a tile by its title, and coverOf reports which drawable
 * its cover came from. Timed checks use passUntil and passTime so that the app's timers and
 * requests advance. The last tests change the server's data or minimum version before opening.
 */
package com.draratro.pmo.pmoa.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.csx.ad.mobile.common.AdProperty;
import com.draratro.csx.ad.mobile.param.WebAdViewParam;
import com.draratro.csx.ad.mobile.view.WebAdJavaScriptInterface;
import com.draratro.csx.ad.mobile.view.WebAdView;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.sscollection.introduction.SsIntroductionActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsCollectionCreateControlActivity;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, the first main screen, as a returning user opens it from the app's start. */
public class DashboardTest extends StandInBase {

    /**
     * Runs before each test, so every launch starts as a user already known to the app.
     */
    @Before
    public void signedIn() throws Exception {
        returningUser();
    }

    private DashboardActivity open() {
        // Launches, then runs one step; the assertion message prints the actual top so a wrong
        // screen is named in the failure.
        host.launch();
        Activity top = host.run();
        assertTrue(String.valueOf(top), top instanceof DashboardActivity);
        return (DashboardActivity) top;
    }

    /**
     * Scans the tile table's direct children for a title view whose text equals title; returns
     * null when none matches, so a click on a missing tile fails with a NullPointerException.
     */
    private static View tile(Activity dashboard, String title) {
        ViewGroup table = dashboard.findViewById(R.id.dashboard_item_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView t = table.getChildAt(i).findViewById(R.id.dashboard_tile_title);
            if (t != null && title.contentEquals(t.getText())) {
                return table.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * True when the text appears among the texts that Ui.texts collects under the recall area.
     */
    private static boolean recallShows(Activity dashboard, String text) {
        return Ui.texts(dashboard.findViewById(R.id.dashboard_recall)).contains(text);
    }

    /**
     * Robolectric queues started intents; each call takes the earliest one not yet read, so the
     * tests must read them in the order the clicks started them.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensWithTheRecallAndTheLibrarysCovers() {
        DashboardActivity dashboard = open();

        // The stand-in's recall for the test user (a picture from a year ago) plays.
        assertTrue(passUntil(() -> recallShows(dashboard, "1 year(s) ago today"), 15000));
        // Tiles with the user's content get the light cover: the library, the friend's shared album
        // and the joined shared collection; the user has no album of his own.
        // (each tile has its own requests)
        assertTrue(passUntil(() -> coverOf(dashboard, "All") == R.drawable.dashboard_tile_light
                && coverOf(dashboard, "Friends' Collections") == R.drawable.dashboard_tile_light
                && coverOf(dashboard, "Shared Collections") == R.drawable.dashboard_tile_light, 10000));
        assertEquals(R.drawable.dashboard_tile_dark, coverOf(dashboard, "My Collections"));
        // The ad cannot start (its ids are placeholders): it stays hidden and the dashboard stays open.
        passTime(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.dashboard_ad_scroll).getVisibility());
        assertFalse(dashboard.isFinishing());
    }

    /**
     * Uses the background's shadow to get the resource id it was created from, or 0 without a
     * background; comparing ids tells the light cover from the dark one.
     */
    private static int coverOf(Activity dashboard, String title) {
        View tile = tile(dashboard, title);
        View cover = tile.findViewById(R.id.dashboard_tile_cover);
        return cover.getBackground() == null ? 0 : shadowOf(cover.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tilesBarAndMenuOpenTheirScreens() {
        DashboardActivity dashboard = open();

        // Tile clicks start their screens without the host running them, so each intent is read
        // from the started queue.
        tile(dashboard, "All").findViewById(R.id.dashboard_tile_cover).performClick();
        assertEquals(CalendarActivity.class.getName(), nextStarted().getComponent().getClassName());
        tile(dashboard, "My Collections").findViewById(R.id.dashboard_tile_cover).performClick();
        Intent mine = nextStarted();
        assertEquals(AlbumListActivity.class.getName(), mine.getComponent().getClassName());
        // The album list learns which albums to show from this extra: 1 for the user's own and 2
        // for friends'; 0 is what the lookup returns when the extra is missing.
        assertEquals(1, mine.getIntExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 0));
        tile(dashboard, "Friends' Collections").findViewById(R.id.dashboard_tile_cover).performClick();
        assertEquals(2, nextStarted().getIntExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 0));
        // The first visit to shared collections shows their introduction, later ones the list.
        tile(dashboard, "Shared Collections").findViewById(R.id.dashboard_tile_cover).performClick();
        // Here the host runs the step, because the introduction must really open and be backed out
        // of before the next click goes to the list.
        Activity introduction = host.run();
        assertTrue(String.valueOf(introduction), introduction instanceof SsIntroductionActivity);
        introduction.onBackPressed();
        // Going back must return to this same dashboard instance.
        assertTrue(host.run() == dashboard);
        tile(dashboard, "Shared Collections").findViewById(R.id.dashboard_tile_cover).performClick();
        assertEquals(SsCollectionListActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The bar under the tiles starts a new shared collection.
        ArrayList<View> bar = new ArrayList<>();
        dashboard.findViewById(R.id.dashboard_item_table).findViewsWithText(bar, "New shared collection", View.FIND_VIEWS_WITH_TEXT);
        bar.get(0).performClick();
        assertEquals(SsCollectionCreateControlActivity.class.getName(), nextStarted().getComponent().getClassName());

        Ui.menu(dashboard, "Settings");
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        Ui.menu(dashboard, "Help");
        Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a viewer on a URL whose path contains a help segment.
        assertTrue(help.getDataString(), help.getDataString().contains("/help/"));
        // Upload asks where the pictures come from.
        Ui.menu(dashboard, "Upload");
        // Upload shows a dialog rather than a new screen, so the latest alert dialog is checked.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
    }

    @Test
    public void passesTheStartsActionOnToItsScreen() {
        // Each pair is an action name and the class the dashboard must start for it.
        String[][] routes = {
            {"ACTION_SHOW_CALENDAR", CalendarActivity.class.getName()},
            {"ACTION_SHOW_FRIENDS_COLLECTION_LIST", AlbumListActivity.class.getName()},
            {"ACTION_SHOW_SS_COLLECTION_LIST", SsCollectionListActivity.class.getName()},
            {"ACTION_SHOW_ALLSYNC_SETTINGS", SettingsActivity.class.getName()},
        };
        for (String[] route : routes) {
            String action = "jp.co.draratro.tablet.PersonalSpace." + route[0];
            // As a notification or the widget opens the app.
            Host host = new Host();
            host.start(new Intent(app, StartupActivity.class).setAction(action));
            // Steps the host until the dashboard is on top or host.next yields null; the loop body
            // is empty on purpose.
            while (!(host.top() instanceof DashboardActivity) && host.next() != null) {
                // the start's own steps up to the dashboard
            }
            assertTrue(route[0], host.top() instanceof DashboardActivity);
            // The dashboard must pass the original action on with the started intent, not just
            // start the right class.
            Intent next = nextStarted();
            assertEquals(route[1], next.getComponent().getClassName());
            assertEquals(action, next.getAction());
        }
    }

    @Test
    public void emptyLibraryShowsTheUploadGuidance() {
        synchronized (server.store) {
            // Removing all of the test user's items under the store lock leaves the library empty
            // before the dashboard loads.
            server.store.items.values().removeIf(it -> it.ownerId.equals(server.store.testUser.id));
        }
        DashboardActivity dashboard = open();

        View guidance = dashboard.findViewById(R.id.guidance_base_layout);
        assertTrue(passUntil(() -> guidance.getVisibility() == View.VISIBLE, 15000));
        // With an empty library the "All" tile gets the dark cover, and the guidance button opens
        // the upload dialog.
        assertEquals(R.drawable.dashboard_tile_dark, coverOf(dashboard, "All"));
        dashboard.findViewById(R.id.guidance_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void recallServerErrorToastsAndRefreshFetchesAgain() {
        DashboardActivity dashboard = open();
        assertTrue(passUntil(() -> recallShows(dashboard, "1 year(s) ago today"), 15000));

        // The server fails every try of the next recall request: one toast, and the slideshow stops.
        server.failNext("/api/3.0/recall", 500, 3);
        Ui.menu(dashboard, "Refresh");
        String tryLater = app.getString(R.string.str_error_general_tryagainlater);
        assertTrue(passUntil(() -> tryLater.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(1, ShadowToast.shownToastCount());
        ImageView fore = dashboard.findViewById(R.id.dashboard_recall_image_fore);
        // The foreground image keeps the loading drawable's id as its tag, showing that no picture
        // was played.
        assertEquals(R.drawable.img_gmenu_loading, fore.getTag());

        // Refreshing again plays the recall again (a played picture is tagged 0).
        Ui.menu(dashboard, "Refresh");
        assertTrue(passUntil(() -> Integer.valueOf(0).equals(fore.getTag()), 15000));
    }

    @Test
    public void adLoadFailingAfterAnEarlierLoadIsReported() throws Exception {
        // The test builds its own WebAdView on the dashboard with a listener that records error
        // types, then drives the page callbacks by hand.
        DashboardActivity dashboard = open();
        ArrayList<AdProperty.ProgressType> errors = new ArrayList<>();
        WebAdViewParam param = new WebAdViewParam();
        param.setEntityId("0123456789ABCDEF");
        param.setWindowId("0123456789");
        param.setWidth(320);
        param.setHeight(50);
        param.setListener(new WebAdView.WebAdViewListener() {
            public void onAdLoaded(int width, int height, int impBound, AdProperty.ProgressType type) {}
            public void onLoadAdError(AdProperty.ProgressType type, String errorCode) { errors.add(type); }
            public boolean onAdTapped(String url) { return false; }
        });
        WebAdView ad = new WebAdView(dashboard, param);
        ad.setLayoutParams(new ViewGroup.LayoutParams(320, 50));
        // The shadow hands back the client and the JavaScript interface the view registered, so
        // the test plays the page's events itself without network.
        WebViewClient client = shadowOf(ad).getWebViewClient();
        String page = "https://ads.example/csx/csxwin/html/android.min.html";

        // The first load's page finishes and reports the ad.
        ad.loadAd();
        // Finishing the page and calling loadFinished complete the first load successfully, which
        // must not be counted as an error.
        client.onPageFinished(ad, page);
        ((WebAdJavaScriptInterface) shadowOf(ad).getJavascriptInterface("WebAd")).loadFinished(320, 50, 50, 0);
        // A second load fails on the network: the failure reaches the listener.
        ad.loadAd();
        client.onReceivedError(ad, -2, "net::ERR_INTERNET_DISCONNECTED", page);
        client.onPageFinished(ad, page);
        // Exactly one error, of type LOAD_AD, must come from the second load.
        assertEquals(List.of(AdProperty.ProgressType.LOAD_AD), errors);
    }

    @Test
    public void newerMinimumVersionSendsTheDashboardBackToTheStart() {
        // Install and update times are set to two days ago: 2 × 24 × 3600 × 1000 ms.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // One above the installed version code, so the server reports a minimum newer than the
        // app.
        server.store.minAppVersion = info.versionCode + 1;
        DashboardActivity dashboard = open();
        // Waiting until the newer version is stored in preferences ensures the check has run
        // before the user navigates away.
        assertTrue(waitFor(() -> PreferenceStore.restoreLatestAvailableAppVersion(app) == info.versionCode + 1, 10000));

        // The user opens the calendar and comes back: the dashboard now closes with 65538.
        tile(dashboard, "All").findViewById(R.id.dashboard_tile_cover).performClick();
        Activity calendar = host.run();
        assertTrue(calendar instanceof CalendarActivity);
        calendar.onBackPressed();
        // Settling lets the dashboard come back to the front, after which it must be finishing
        // with that result code.
        host.settle();
        assertTrue(dashboard.isFinishing());
        assertEquals(65538, shadowOf(dashboard).getResultCode());
    }
}
