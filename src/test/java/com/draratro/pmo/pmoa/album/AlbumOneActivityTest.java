/*
 * Exercises the single-album screen through its menus: renaming, deleting, removing and selecting
 * items, leaving a friend's album, adding items from another list, sharing by e-mail or as photos,
 * and reading a friend's album details. Most tests seed the server's store with addAlbum and open
 * the album from a list screen with openAlbum. They act through menu and tap, then poll the store
 * or the screen with waitFor, because the app's requests finish asynchronously. Kind 1 opens the
 * user's own lists and kind 2 opens friends' lists, where "Trip" is shown. Two tests make the
 * server answer 500 with failNext, to check that the error is reported and that nothing is lost or
 * sent.
 */
package com.draratro.pmo.pmoa.album;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tap;
import static com.draratro.pmo.pmoa.testsupport.Ui.tagged;
import static com.draratro.pmo.pmoa.testsupport.Ui.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.draratro.pmo.pmoa.testsupport.MediaScanner;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class AlbumOneActivityTest extends AlbumsTestBase {

    @Test
    public void renameThroughTheDetailsScreen() {
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");
        assertTrue(waitFor(() -> shows(album, "Holidays"), 10000));

        menu(album, "Edit details");
        // The menu choice starts the details screen. host.run() returns it, and the class check
        // confirms it before its fields are used.
        Activity edit = host.run();
        assertEquals(AlbumEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Summer 2024");
        edit.findViewById(R.id.btn_save).performClick();
        host.run();

        // The album object from the store is polled, so this check passes on the server's rename
        // whatever the screen shows; the next line then checks the screen.
        assertTrue(waitFor(() -> "Summer 2024".equals(stored.name), 10000));
        assertTrue(waitFor(() -> shows(album, "Summer 2024"), 10000));
    }

    @Test
    public void deleteTheAlbum() {
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Delete list");
        tap(album, album.getString(R.string.str_btn_delete));

        // The list is checked as gone on the server and the screen as finishing. The last assert
        // checks that the user's items survive the list's deletion.
        assertTrue(waitFor(() -> !server.store.albums.containsKey(stored.id), 10000));
        assertTrue(waitFor(album::isFinishing, 10000));
        assertFalse(itemsOf(server.store.testUser).isEmpty());
    }

    @Test
    public void removeSelectedItems() {
        java.util.List<Store.Item> mine = itemsOf(server.store.testUser);
        // All of the user's items go into the album. The asserts below index mine by position and
        // expect exactly three items, so selecting the first two leaves only the third.
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Select items");
        tapItem(album, mine.get(0).id);
        tapItem(album, mine.get(1).id);
        menu(album, "Remove from list");
        tap(album, album.getString(R.string.str_btn_remove));

        assertTrue(waitFor(() -> stored.items.size() == 1, 10000));
        assertTrue(stored.items.containsKey(mine.get(2).id));
        // Removing items from a list must not delete them: the user still owns all three.
        assertEquals(3, itemsOf(server.store.testUser).size());
    }

    @Test
    public void tapOnTheCheckboxDeselectsTheItem() {
        java.util.List<Store.Item> mine = itemsOf(server.store.testUser);
        addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Select items");
        tapItem(album, mine.get(0).id);
        // The selected cell shows its checkbox (drawn just above the cover) in its corner, where the user taps.
        assertTrue(waitFor(() -> checkbox(album, mine.get(0).id).getVisibility() == View.VISIBLE, 10000));
        View box = checkbox(album, mine.get(0).id);
        // getLeft and getTop are relative to the parent, so the tap is sent to the parent at the
        // checkbox's centre, the way a finger would touch it.
        Ui.tap((View) box.getParent(), box.getLeft() + box.getWidth() / 2f, box.getTop() + box.getHeight() / 2f);

        assertTrue(waitFor(() -> checkbox(album, mine.get(0).id).getVisibility() == View.GONE, 10000));
    }

    /**
     * Finds the cover tagged with the item id and returns the next child in the same cell. This
     * relies on the checkbox being laid out right after the cover.
     */
    private static View checkbox(Activity album, String itemId) {
        View cover = tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, itemId);
        ViewGroup cell = (ViewGroup) cover.getParent();
        return cell.getChildAt(cell.indexOfChild(cover) + 1);
    }

    @Test
    public void leaveAFriendsAlbum() {
        // The store's first album is taken before any album is added here, and it is opened below
        // as the friend's "Trip".
        Store.Album trip = server.store.albums.values().iterator().next();
        Activity album = openAlbum(2, "Trip");

        menu(album, "Remove list");
        tap(album, album.getString(R.string.str_btn_remove));

        // Leaving a shared album removes only this user from its recipients; the album itself
        // stays on the server.
        assertTrue(waitFor(() -> !trip.recipients.containsKey(server.store.testUser.email), 10000));
        assertTrue(server.store.albums.containsKey(trip.id));
    }

    @Test
    public void addItemsFromAnotherList() {
        java.util.List<Store.Item> mine = itemsOf(server.store.testUser);
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", mine.get(0));
        addAlbum(server.store.testUser, "Best", mine.get(1), mine.get(2));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Add items");
        tapRow(album, album.getString(R.string.str_menu_from_my_collection));
        // "From my collection" opens the album list as a picker. Picking "Best", tapping its third
        // item and pressing the right-hand button adds that item, so Holidays goes from one item
        // to two.
        Activity pick = host.run();
        assertEquals(AlbumListActivity.class, pick.getClass());
        assertTrue(waitFor(() -> shows(pick, "Best"), 10000));
        tapAlbum(pick, "Best");
        Activity best = host.run();
        assertEquals(AlbumOneActivity.class, best.getClass());
        tapItem(best, mine.get(2).id);
        best.findViewById(R.id.albumOneView_btn_right).performClick();
        host.run();

        assertTrue(waitFor(() -> holidays.items.size() == 2, 10000));
        assertTrue(holidays.items.containsKey(mine.get(2).id));
    }

    @Test
    public void shareByEmail() {
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Share by e-mail");
        Activity share = await(com.draratro.pmo.pmoa.common.CommonEditActivity.class);
        // Adding a recipient takes two more screens: a chooser of how to add one, then a
        // single-line entry. Confirming the entry must return to this share screen, which lists
        // the address before the share is sent.
        share.findViewById(R.id.commonEdit_addRecipient).performClick();
        Activity how = host.run();
        tapRow(how, how.getString(R.string.str_action_general_enteremailaddress));
        Activity enter = host.run();
        ((EditText) enter.findViewById(R.id.commonEdit_singleLine)).setText("bob@example.com");
        enter.findViewById(R.id.commonEdit_rightBtn).performClick();
        assertEquals(share, host.run());
        assertTrue(shows(share, "bob@example.com"));
        share.findViewById(R.id.commonEdit_rightBtn).performClick();
        host.run();

        assertTrue(waitFor(() -> holidays.recipients.containsKey("bob@example.com"), 10000));
    }

    @Test
    public void shareSelectedItemsAsPhotosWithExif() throws Exception {
        java.util.List<Store.Item> mine = itemsOf(server.store.testUser);
        addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Select items");
        tapItem(album, mine.get(0).id);
        menu(album, "Share");
        tap(album, album.getString(R.string.str_btn_ok));

        // The app offers the photo to other apps; the user picks one (not this app's own share intake).
        assertTrue(waitFor(() -> sent() != null, 15000));
        assertEquals(android.content.Intent.ACTION_SEND, sent().getAction());
        // The shared file is found through the first path the media scanner recorded. Its EXIF
        // must carry version "0220", and the original time must be the item's recorded time in
        // EXIF's "yyyy:MM:dd HH:mm:ss" form, formatted in the default time zone.
        File shared = new File(MediaScanner.scanned.get(0));
        JpegImageMetadata exif = (JpegImageMetadata) Imaging.getMetadata(shared);
        assertEquals("0220", new String(exif.findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_VERSION).getByteArrayValue(), "US-ASCII"));
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).format(mine.get(0).recorded),
                exif.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL).getStringValue());
    }

    @Test
    public void shareThatCannotDownloadSaysSoAndSendsNothing() {
        java.util.List<Store.Item> mine = itemsOf(server.store.testUser);
        addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        Activity album = openAlbum(1, "Holidays");
        // settle() lets the album's own loading finish first, so the failures set up next fall on
        // the share's item requests.
        settle();
        server.failNext("/api/3.0/items/", 500, 3);

        menu(album, "Select items");
        tapItem(album, mine.get(0).id);
        menu(album, "Share");
        tap(album, album.getString(R.string.str_btn_ok));

        assertTrue(waitFor(() -> "No network connection.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // After the toast, settle() lets the remaining work end before the checks that no share
        // intent went out and no file was left in Downloads.
        settle();
        assertNull(sent());
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertTrue(downloads == null || downloads.length == 0);
    }

    @Test
    public void friendsAlbumDetailsShowOwnerAndSharing() {
        Activity album = openAlbum(2, "Trip");

        menu(album, "Details");
        // The details screen shows the title and member count at once. The owner's name comes in
        // later, so it is waited for.
        Activity info = await(FriendsAlbumInfoActivity.class);
        assertTrue(shows(info, "Trip"));
        assertTrue(shows(info, info.getString(R.string.str_sharing_member_number, 1)));
        assertTrue(waitFor(() -> shows(info, "Alice Friend"), 10000));
    }

    @Test
    public void deleteThatTheServerRefusesKeepsTheAlbum() {
        Store.Album stored = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");
        // While album requests fail with 500, the delete must show the generic try-later message,
        // keep the album on the server and leave the screen open.
        server.failNext("/api/3.0/albums/", 500, 10);

        menu(album, "Delete list");
        tap(album, album.getString(R.string.str_btn_delete));

        assertTrue(waitFor(() -> album.getString(R.string.str_error_general_tryagainlater)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(server.store.albums.containsKey(stored.id));
        assertFalse(album.isFinishing());
    }
}
