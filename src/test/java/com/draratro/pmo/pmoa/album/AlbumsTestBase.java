package com.draratro.pmo.pmoa.album;

import static com.draratro.pmo.pmoa.testsupport.Ui.loaded;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tagged;
import static com.draratro.pmo.pmoa.testsupport.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

/**
 * Signed-in start for the album and viewer tests, and the user's ways through the album screens:
 * the lists, their rows and the album grid.
 */
public abstract class AlbumsTestBase extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        signIn();
    }

    /** The intent the dashboard's "my lists" (kind 1) and "friends" (kind 2) tiles build. */
    protected static Intent listIntent(int kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class);
        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID",
                kind == 1 ? R.string.str_common_pm_mylists : R.string.str_common_pm_friends);
        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", kind);
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
        return intent;
    }

    /** Taps the cover of the album row that shows this title. */
    protected static void tapAlbum(Activity list, String title) {
        View row = (View) text(list, title).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
    }

    /** Opens an album from the list screen of this kind (1 mine, 2 friends') by tapping its cover. */
    protected Activity openAlbum(int kind, String title) {
        Activity list = host.open(listIntent(kind));
        assertTrue(waitFor(() -> shows(list, title), 10000));
        tapAlbum(list, title);
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
        // As the user sees it: the items are on screen and the action bar's loading indicator
        // has stopped (the album's own details come in alongside the items).
        assertTrue(waitFor(() -> Ui.find(album.getWindow().getDecorView(), View.class,
                v -> v.isShown() && v.getTag(R.id.tag_album_detail_item_id) != null) != null && loaded(album), 10000));
        return album;
    }

    /** Taps an item cell of the album grid. */
    protected static void tapItem(Activity album, String itemId) {
        assertTrue(waitFor(() -> tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, itemId) != null, 10000));
        tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, itemId).performClick();
    }

    /** Plays the item from the viewer (as the user taps its play icon) in its own album; returns the player. */
    protected <T extends Activity> T play(Store.Item item, Class<T> player) {
        addAlbum(server.store.testUser, "Playing", item);
        tapItem(openAlbum(1, "Playing"), item.id);
        Activity viewer = await(ContentViewerActivity.class);
        // The item is the album's only one: the viewer's only page.
        assertTrue(waitFor(() -> viewer.findViewById(R.id.content_status_icon) != null
                && viewer.findViewById(R.id.content_status_icon).getVisibility() == View.VISIBLE, 10000));
        View image = viewer.findViewById(R.id.contentView);
        Ui.tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        return await(player);
    }

    /** The share intent the app asked the system to send, before the host would start anything for it. */
    protected static Intent sent() {
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && (Intent.ACTION_SEND.equals(next.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) ? next : null;
    }

    protected static List<Store.Item> itemsOf(Store.User owner) {
        synchronized (server.store) {
            List<Store.Item> list = new ArrayList<>();
            for (Store.Item item : server.store.items.values()) {
                if (item.ownerId.equals(owner.id) && item.live()) {
                    list.add(item);
                }
            }
            return list;
        }
    }

    /**
     * Waits until the screen shows what `fresh` checks; a screen drawn from its cache first offers
     * the fresh data in the "tap to refresh" banner, which the user taps.
     */
    protected static boolean showsFresh(Activity activity, BooleanSupplier fresh) {
        String banner = "New items. Tap to refresh.";
        // Judged once the screen's requests are done (its loading indicator has stopped); the
        // banner is tapped whenever it shows.
        return waitFor(() -> {
            if (loaded(activity) && !fresh.getAsBoolean() && shows(activity, banner)) {
                text(activity, banner).performClick();
            }
            return loaded(activity) && fresh.getAsBoolean();
        }, 15000);
    }
}
