package com.draratro.pmo.pmoa.album;

import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

/**
 * The album lists: friends' lists paged in with their owners, the guide while there are none (a
 * list that shows an album and opens it on a tap runs in every album test, through openAlbum).
 */
public class AlbumListActivityTest extends AlbumsTestBase {

    @Test
    public void friendsListPagesThroughAllSharedAlbumsWithTheirOwners() {
        synchronized (server.store) {
            Store.User alice = server.store.userByEmail("alice@example.com");
            long now = System.currentTimeMillis();
            for (int i = 1; i <= 12; i++) {
                Store.Album shared = addAlbum(alice, String.format("Shared %02d", i), itemsOf(alice).get(0));
                shared.recipients.put(server.store.testUser.email, new java.util.Date(now - i * 60000L));
            }
        }
        Activity list = host.open(listIntent(2));
        assertTrue(waitFor(() -> shows(list, "Trip") && shows(list, "Alice Friend"), 10000));

        // The list asks for ten at a time; scrolling down shows the oldest share too.
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.albumList_listView);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 13, 10000));
        rows.setSelection(12);
        assertTrue(waitFor(() -> shows(list, "Shared 12"), 10000));
    }

    @Test
    public void squareScreenShowsEveryList() {
        RuntimeEnvironment.setQualifiers("+square");
        for (int i = 1; i <= 4; i++) {
            addAlbum(server.store.testUser, "List " + i, itemsOf(server.store.testUser).get(0));
        }
        Activity list = host.open(listIntent(1));
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.albumList_listView);
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4, 10000));
        for (int i = 1; i <= 4; i++) {
            rows.setSelection(i - 1);
            String title = "List " + i;
            assertTrue(title, waitFor(() -> shows(list, title), 10000));
        }
    }

    @Test
    public void noListsYetShowsTheGuide() {
        Activity list = host.open(listIntent(1));
        assertTrue(waitFor(() -> shows(list, list.getString(R.string.str_oobe_mylists)), 10000));
    }
}
