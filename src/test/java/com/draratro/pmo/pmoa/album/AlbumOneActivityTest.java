package com.draratro.pmo.pmoa.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class AlbumOneActivityTest extends AlbumsTestBase {

    private Activity openAlbum(int kind, String title) {
        Activity list = open(AlbumListActivityTest.listIntent(kind));
        assertTrue(waitFor(() -> shows(list, title), 10000));
        AlbumListActivityTest.tapAlbum(list, title);
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
        return album;
    }

    @Test
    public void renameThroughTheDetailsScreen() {
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");
        assertTrue(waitFor(() -> shows(album, "Holidays"), 10000));

        tapMenu(album, "Edit details");
        Activity edit = host.run();
        assertEquals(AlbumEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Summer 2024");
        edit.findViewById(R.id.btn_save).performClick();
        host.run();

        assertTrue(waitFor(() -> "Summer 2024".equals(stored.name), 10000));
        assertTrue(waitFor(() -> shows(album, "Summer 2024"), 10000));
    }

    @Test
    public void deleteTheAlbum() {
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");
        assertTrue(waitFor(() -> shows(album, "Holidays"), 10000));

        tapMenu(album, "Delete list");
        tapDialogButton(album, album.getString(R.string.str_btn_delete));

        assertTrue(waitFor(() -> !server.store.albums.containsKey(stored.id), 10000));
        assertTrue(waitFor(album::isFinishing, 10000));
        assertFalse(itemsOf(server.store.testUser).isEmpty());
    }
}
