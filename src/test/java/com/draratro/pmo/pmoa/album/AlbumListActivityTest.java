package com.draratro.pmo.pmoa.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class AlbumListActivityTest extends AlbumsTestBase {

    @Test
    public void myListsShowTheUsersAlbumsAndOpenOne() {
        addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).toArray(new Store.Item[0]));
        Activity list = open(listIntent(1));
        assertTrue(waitFor(() -> shows(list, "Holidays"), 10000));

        tapAlbum(list, "Holidays");
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
    }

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
        Activity list = open(listIntent(2));
        assertTrue(waitFor(() -> shows(list, "Trip") && shows(list, "Alice Friend"), 10000));

        // The list asks for ten at a time; scrolling down shows the oldest share too.
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.albumList_listView);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 13, 10000));
        rows.setSelection(12);
        assertTrue(waitFor(() -> shows(list, "Shared 12"), 10000));
    }

    @Test
    public void noListsYetShowsTheGuide() {
        Activity list = open(listIntent(1));
        assertTrue(waitFor(() -> shows(list, list.getString(R.string.str_oobe_mylists)), 10000));
    }
}
