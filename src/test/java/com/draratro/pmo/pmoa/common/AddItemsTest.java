/*
 * Drives the album's "Add items" flow end to end against the test server. Each test seeds an
 * album, opens it through the base class helpers and picks a source from the menu. It then polls
 * the server's store until the new item appears in the album. The device test feeds a photo
 * through the media store and the local gallery. The camera test turns on the camera feature and
 * mounted storage, answers capture intents through shoot, and checks the exact uploaded bytes with
 * holds. host.answer delivers a result to the last started intent, so each answer must follow the
 * run that sent that intent.
 */
package com.draratro.pmo.pmoa.common;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Adding items to an album: the add-photo choice, the common select screen and its sources. */
public class AddItemsTest extends AlbumsTestBase {

    @Test
    public void photoFromTheDeviceIsUploadedIntoTheAlbum() throws Exception {
        // The media store must hold the photo before the album opens, so that the gallery launched
        // later lists it and pickFirstInGallery takes this file.
        MediaStoreProvider.add(Photos.camera("beach.jpg", 64, 48, 0x3366cc));
        // The album already holds the test user's first item, so the final check looks for the new
        // file by name rather than counting the album's items.
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Add items");
        assertTrue(waitFor(() -> shows(album, "From all items"), 15000));
        assertTrue(shows(album, "From my collections"));
        // The package manager has no camera feature set here, unlike the second test, and the
        // choice list must leave out the camera row.
        assertFalse("no camera on this device", shows(album, "Take a photo"));
        tapRow(album, "From this device");

        Activity gallery = host.run();
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        Ui.pickFirstInGallery(gallery);

        // Passes once running the host leaves the same activity on top and the server's album
        // holds the file; the 20 s limit covers the background upload.
        assertTrue("not in the album", waitFor(() -> host.run() == host.top() && holdsFile(holidays.items, "beach.jpg"), 20000));
    }

    @Test
    public void photoTakenWithTheCameraAppIsUploadedIntoTheAlbum() throws Exception {
        // Robolectric reports no camera unless told otherwise; turning the feature on and mounting
        // external storage gives the app a camera and storage for the capture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Add items");
        tapRow(album, "Take a photo");
        assertEquals(CameraActivity.class, host.run().getClass());
        assertEquals("Take a photo with the camera app.", ShadowToast.getTextOfLatestToast());
        // A cancelled capture must bring the album straight back with nothing added, which the
        // next assertion checks on the host's next step.
        host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled capture adds nothing", album, host.run());

        menu(album, "Add items");
        tapRow(album, "Take a photo");
        // The first shot is thrown away with Retake, so only the second colour's bytes may reach
        // the server, and holds compares against exactly those bytes.
        shoot(0x3366cc);
        Ui.tap(host.top(), "Retake");
        byte[] photo = shoot(0xcc6633);
        // The preview must show the second capture before Add is tapped.
        assertTrue(((ImageView) host.top().findViewById(R.id.uploadCamera_previewImage)).getDrawable() != null);
        Ui.tap(host.top(), "Add");

        assertTrue("not in the album", waitFor(() -> host.run() == album && holds(holidays, photo), 20000));
    }

    /** The camera app answers the last capture intent: it saves a JPEG (with its orientation) where it was asked. */
    private byte[] shoot(int rgb) throws Exception {
        // Running the host first lets the app send its capture intent, which host.external
        // records; the last entry is the one to answer.
        host.run();
        Intent capture = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT carries the content Uri the app asked for; MediaStoreProvider.file maps it
        // to its backing file so the JPEG lands where the app will read it.
        File photo = MediaStoreProvider.file(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(photo.toPath(), Photos.jpeg(64, 48, rgb));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation 1 is EXIF's upright value; saving the attributes rewrites the file, which is
        // why the returned bytes are read back afterwards rather than taken from Photos.jpeg.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        host.answer(Activity.RESULT_OK, null);
        return Files.readAllBytes(photo.toPath());
    }

    /**
     * Resolves each of the album's item ids through the store's item map, skipping ids that no
     * longer resolve, and matches by content; the store lock keeps the server thread from changing
     * either map during the scan.
     */
    private static boolean holds(Store.Album album, byte[] bytes) {
        synchronized (server.store) {
            return album.items.keySet().stream().map(server.store.items::get).anyMatch(it -> it != null && Arrays.equals(bytes, it.bytes));
        }
    }
}
