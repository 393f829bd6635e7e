package com.draratro.pmo.pmoa.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
