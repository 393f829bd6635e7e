/*
 * Opens the content viewer on an item of a seeded album and drives its menu actions against the
 * test server. openViewer stores the user's items, the album and the album screen in fields, and
 * each test calls it first. Later polls watch those fields change as the server handles requests.
 * Each check waits on the server's item or album state and, where the screen must follow, on the
 * viewer's text, the album grid's tagged views or the downloaded file.
 */
package com.draratro.pmo.pmoa.contentviewer;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.pressBack;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tagged;
import static com.draratro.pmo.pmoa.testsupport.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.testsupport.MediaScanner;
import com.draratro.pmo.pmoa.common.CommonEditActivity;

import java.util.List;

import org.junit.Test;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class ContentViewerActivityTest extends AlbumsTestBase {

    /**
     * Set by openViewer; the polls below read title, description, orientation and deleted flags
     * straight from these items as the server changes them.
     */
    private List<Store.Item> mine;
    private Store.Album holidays;
    private Activity album;

    /** Opens the user's album "Holidays" (all three seed photos) and taps the item, as the user does. */
    private ContentViewerActivity openViewer(int index) {
        mine = itemsOf(server.store.testUser);
        holidays = addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        album = openAlbum(1, "Holidays");
        tapItem(album, mine.get(index).id);
        ContentViewerActivity viewer = await(ContentViewerActivity.class);
        // The viewer counts as open once it shows the tapped item's file name.
        assertTrue(waitFor(() -> shows(viewer, mine.get(index).fileName), 10000));
        return viewer;
    }

    @Test
    public void editTitleAndDescription() {
        ContentViewerActivity viewer = openViewer(1);

        menu(viewer, "Edit title and description");
        Activity edit = await(CommonEditActivity.class);
        ((EditText) edit.findViewById(R.id.commonEdit_singleLine)).setText("Beach");
        ((EditText) edit.findViewById(R.id.commonEdit_multiLine)).setText("First swim of the year");
        edit.findViewById(R.id.commonEdit_rightBtn).performClick();

        // (the stand-in sets the title, then the description)
        assertTrue(waitFor(() -> { host.run(); return "Beach".equals(mine.get(1).title)
                && "First swim of the year".equals(mine.get(1).description); }, 10000));
        // The viewer's own title only updates after the save, so it is polled separately from the
        // server's state.
        assertTrue(waitFor(() -> shows(viewer, "Beach"), 10000));

        menu(viewer, "Information");
        assertTrue(waitFor(() -> shows(viewer, "First swim of the year"), 15000));
    }

    @Test
    public void rotateRight() {
        ContentViewerActivity viewer = openViewer(0);

        menu(viewer, "Rotate right");

        // 6 is EXIF's orientation value for a 90° clockwise rotation.
        assertTrue(waitFor(() -> mine.get(0).orientation == 6, 10000));
    }

    @Test
    public void removeFromTheListKeepsTheItem() {
        ContentViewerActivity viewer = openViewer(2);

        menu(viewer, "Remove from list");
        tap(viewer, viewer.getString(R.string.str_btn_remove));

        // Removing from the list only takes the item out of this album: it drops from three items
        // to two while the item itself stays live.
        assertTrue(waitFor(() -> holidays.items.size() == 2, 10000));
        assertFalse(holidays.items.containsKey(mine.get(2).id));
        assertTrue(mine.get(2).live());
    }

    @Test
    public void deleteTheItem() {
        ContentViewerActivity viewer = openViewer(2);

        menu(viewer, "Delete");
        tap(viewer, viewer.getString(R.string.str_btn_delete));

        // (the stand-in marks it deleted, then takes it out of the albums; once the answer is in,
        // the viewer shows the item before it)
        assertTrue(waitFor(() -> mine.get(2).deleted && !holidays.items.containsKey(mine.get(2).id)
                && shows(viewer, mine.get(1).fileName) && !shows(viewer, mine.get(2).fileName), 10000));

        // Back in the album, the grid no longer offers the deleted item.
        pressBack(viewer);
        assertEquals(album, host.run());
        // The grid marks each cell with its item id under tag_album_detail_item_id; the album must
        // still show item 0 but have no cell for the deleted item.
        assertTrue(showsFresh(album, () -> tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, mine.get(0).id) != null
                && tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, mine.get(2).id) == null));
    }

    @Test
    public void downloadSavesTheOriginalOnTheDevice() throws Exception {
        ContentViewerActivity viewer = openViewer(1);

        menu(viewer, "Download");
        tap(viewer, viewer.getString(R.string.str_btn_ok));

        assertTrue(waitFor(() -> viewer.getString(R.string.str_status_downloaded)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 15000));
        // The first path handed to the media scanner is taken as the saved file; it must sit in
        // the public Downloads directory and match the server's original bytes.
        java.io.File saved = new java.io.File(MediaScanner.scanned.get(0));
        assertEquals(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                saved.getParentFile());
        assertTrue(java.util.Arrays.equals(mine.get(1).bytes, java.nio.file.Files.readAllBytes(saved.toPath())));
    }
}
