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

    /** The intent the dashboard's "my lists" (kind 1) and "friends" (kind 2) tiles build. */
    static Intent listIntent(int kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class);
        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID",
                kind == 1 ? R.string.str_common_pm_mylists : R.string.str_common_pm_friends);
        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", kind);
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
        return intent;
    }

    /** Taps the cover of the album row that shows this title. */
    static void tapAlbum(Activity list, String title) {
        View row = (View) text(list, title).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
    }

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
