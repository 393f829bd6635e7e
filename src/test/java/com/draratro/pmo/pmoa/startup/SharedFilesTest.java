/*
 * Runs the launcher's share and link handling for a signed-in user and checks where each choice
 * leads and that the picture reaches the server's store. Each share makes a small camera JPEG and
 * sends it to StartupActivity as ACTION_SEND. It then expects a four-row choice list, clicks one
 * row and lets the Host carry out whatever screens the app started. The upload tests then poll the
 * store until the file name appears in the right place. Row 0 uploads directly, row 1 leads to the
 * album list, row 2 to the album editor and row 3 to the shared collection list.
 */
package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.draratro.pmo.pmoa.album.AlbumEditActivity;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.common.CommonListActivity;
import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

import server.Store;

/** Files shared into the app by another app, and the launcher's other ways in, for a returning user. */
public class SharedFilesTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        // Runs before each test, so every share and link below is handled for a returning user
        // rather than through the first-run screens.
        returningUser();
    }

    /** Another app hands this to the app (its launcher activity takes shares and links). */
    private Activity start(Intent intent) {
        // setClass keeps the intent's action, type, data and extras but routes it to
        // StartupActivity. open starts it through the application with NEW_TASK and runs
        // everything pending, so the result is whatever screen the launcher ended on.
        return host.open(intent.setClass(app, StartupActivity.class));
    }

    /** Another app shares a camera picture with the app; the user picks what to do with it (a row of the choice). */
    private Activity share(String fileName, int choice) throws Exception {
        // The file name is what the later checks look for among the server's items.
        File file = Photos.camera(fileName, 64, 48, 0x408040);
        Activity choose = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        // With the stream extra and an image type, the launcher's first stop is the choice list.
        assertEquals(CommonListActivity.class, choose.getClass());
        ListView choices = choose.findViewById(R.id.commonList_listView);
        assertEquals(4, choices.getAdapter().getCount());
        // The row index picks the destination (0 to 3, as the tests use them); run then starts the
        // screen that choice asked for and returns the new top.
        shadowOf(choices).performItemClick(choice);
        return host.run();
    }

    /** Waits, the app's upload running, until the list (an album's or collection's items) holds the picture. */
    private boolean uploadedInto(Supplier<Map<String, Date>> items, String fileName) {
        // Each poll first lets the host carry out what the app has started, such as screens and
        // upload services, and then reads the items afresh through the supplier. A map that
        // appears only later is therefore seen. The wait gives up after 20000 ms.
        return waitFor(() -> host.run() == host.top() && holdsFile(items.get(), fileName), 20000);
    }

    @Test
    public void sharedPhotoIsUploaded() throws Exception {
        share("shared_photo.jpg", 0);
        // Row 0 opens no further screen; exactly one live item with this name proves the upload
        // happened once and was not duplicated.
        assertTrue(waitFor(() -> host.run() == host.top() && liveItemsNamed("shared_photo.jpg") == 1, 20000));
    }

    @Test
    public void sharedPhotoGoesIntoAChosenSharedCollection() throws Exception {
        Activity collections = share("party_photo.jpg", 3);
        assertEquals(SsCollectionListActivity.class, collections.getClass());
        ListView list = collections.findViewById(R.id.ss_list);
        // The collection rows arrive from the server, so this waits until a first row with its
        // cover view exists before clicking.
        assertTrue(waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.collection_cover) != null, 15000));
        list.getChildAt(0).findViewById(R.id.collection_cover).performClick();
        host.run();

        // The first row is taken to be the Party collection, so that is where the picture must
        // land.
        Store.Collection party = collection(c -> c.name.equals("Party"));
        assertTrue(uploadedInto(() -> party.items, "party_photo.jpg"));
    }

    @Test
    public void sharedPhotoGoesIntoAChosenAlbum() throws Exception {
        // The album is made before the share so the album list has a row to pick.
        Store.Album garden = addAlbum(server.store.testUser, "Garden");
        Activity albums = share("garden_photo.jpg", 1);
        assertEquals(AlbumListActivity.class, albums.getClass());
        assertTrue(waitFor(() -> albums.findViewById(R.id.albumList_item_cover) != null, 15000));
        albums.findViewById(R.id.albumList_item_cover).performClick();
        host.run();

        assertTrue(uploadedInto(() -> garden.items, "garden_photo.jpg"));
    }

    @Test
    public void sharedPhotoGoesIntoANewAlbum() throws Exception {
        Activity edit = share("holiday_photo.jpg", 2);
        assertEquals(AlbumEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Holiday");
        edit.findViewById(R.id.btn_save).performClick();
        host.run();

        // The Holiday album exists only after the server handles the save. Until then the supplier
        // returns an empty map, so the poll keeps waiting instead of failing on null.
        assertTrue(uploadedInto(() -> {
            Store.Album holiday = albumNamed("Holiday");
            return holiday == null ? Map.of() : holiday.items;
        }, "holiday_photo.jpg"));
    }

    @Test
    public void collectionLinkOpensThatCollection() {
        String party = collection(c -> c.name.equals("Party")).id;
        // A VIEW intent with the app's custom scheme and the collection id as its last segment.
        Activity top = start(new Intent(Intent.ACTION_VIEW, Uri.parse("pmoandroidclient://view/collection/ss/" + party)));

        // The launcher hands the link to the dashboard, which opens the collection.
        assertEquals(SsCollectionDetailActivity.class, top.getClass());
        assertTrue(waitFor(() -> Ui.shows(top, "Party"), 15000));
    }
}
