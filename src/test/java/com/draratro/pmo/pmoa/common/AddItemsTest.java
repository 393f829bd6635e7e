package com.draratro.pmo.pmoa.common;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.Ui;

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
        MediaStoreProvider.add(Photos.camera("beach.jpg", 64, 48, 0x3366cc));
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Add items");
        assertTrue(waitFor(() -> shows(album, "From all items"), 15000));
        assertTrue(shows(album, "From my collections"));
        assertFalse("no camera on this device", shows(album, "Take a photo"));
        tapRow(album, "From this device");

        Activity gallery = host.run();
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        View table = gallery.findViewById(R.id.local_gallery_table);
        assertTrue(waitFor(() -> Ui.galleryCell(table) != null, 15000));
        Ui.galleryCell(table).performClick();
        gallery.findViewById(R.id.local_gallery_next_btn).performClick();

        assertTrue("not in the album", waitFor(() -> host.run() == host.top() && holdsFile(holidays.items, "beach.jpg"), 20000));
    }

    @Test
    public void takePhotoOnlyPointsToTheCameraApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = openAlbum(1, "Holidays");

        menu(album, "Add items");
        tapRow(album, "Take a photo");
        host.next();
        Activity camera = host.next();
        assertEquals(CameraActivity.class, camera.getClass());
        assertEquals("Take a photo with the camera app.", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());

        assertEquals(album, host.run());
    }
}
