/*
 * Drives the "New list" flow end to end against the test server: the user names a new list, fills
 * it with one item picked from an existing list, and the test then checks both the server's store
 * and the list screen. Each awaited or run activity is the one that the previous tap started, so
 * the steps must stay in this order.
 */
package com.draratro.pmo.pmoa.album;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class AlbumCreateMgrActivityTest extends AlbumsTestBase {

    @Test
    public void newListFromItemsOfAnotherList() {
        List<Store.Item> mine = itemsOf(server.store.testUser);
        addAlbum(server.store.testUser, "Best", mine.get(1), mine.get(2));
        Activity list = host.open(listIntent(1));
        assertTrue(waitFor(() -> shows(list, "Best"), 10000));

        menu(list, "New list");
        Activity title = await(AlbumEditActivity.class);
        ((EditText) title.findViewById(R.id.edit_title)).setText("Party");
        title.findViewById(R.id.btn_save).performClick();
        Activity source = host.run();
        tapRow(source, source.getString(R.string.str_menu_from_my_collection));
        Activity pick = await(AlbumListActivity.class);
        assertTrue(waitFor(() -> shows(pick, "Best"), 10000));
        tapAlbum(pick, "Best");
        Activity best = await(AlbumOneActivity.class);
        tapItem(best, mine.get(2).id);
        best.findViewById(R.id.albumOneView_btn_right).performClick();

        // host.run() sits inside the poll so that pending screen changes keep moving on while the
        // store is searched for the new album by name.
        assertTrue(waitFor(() -> { host.run(); return albumNamed("Party") != null; }, 10000));
        assertEquals(1, albumNamed("Party").items.size());
        assertTrue(albumNamed("Party").items.containsKey(mine.get(2).id));
        // The flow ends back on the first list screen. showsFresh taps the refresh banner if that
        // screen was drawn from a cache that lacks "Party".
        assertTrue(waitFor(() -> host.run() == list, 10000));
        assertTrue(showsFresh(list, () -> shows(list, "Party")));
    }
}
