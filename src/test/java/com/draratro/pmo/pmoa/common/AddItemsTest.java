package com.draratro.pmo.pmoa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.album.AlbumOneActivity;
import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.upload.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Adding items to an album: the add-photo choice, the common select screen and its sources. */
public class AddItemsTest extends AlbumsTestBase {

    @After
    public void noPhotos() {
        MediaStoreProvider.clear();
    }

    private Activity album(String name) {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class)
                .putExtra("INTENT_KEY_START_FROM_ID", 8)
                .putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists)
                .putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1)
                .putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
        Activity albums = open(list);
        assertTrue(waitFor(() -> shows(albums, name), 10000));
        View row = (View) text(albums, name).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
        return album;
    }

    private static View firstClickableCover(View view) {
        if (view instanceof FrameLayout && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickableCover(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void photoFromTheDeviceIsUploadedIntoTheAlbum() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        MediaStoreProvider.add(photo);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = album("Holidays");

        tapMenu(album, "Add items");
        assertTrue(waitFor(() -> shows(album, "From all items"), 2000));
        assertTrue(shows(album, "From my collections"));
        assertFalse("no camera on this device", shows(album, "Take a photo"));
        tapRow(album, "From this device");

        Activity gallery = host.run();
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        View table = gallery.findViewById(R.id.local_gallery_table);
        assertTrue(waitFor(() -> firstClickableCover(table) != null, 5000));
        firstClickableCover(table).performClick();
        gallery.findViewById(R.id.local_gallery_next_btn).performClick();

        assertTrue("not in the album", waitFor(() -> {
            host.run();
            synchronized (server.store) {
                return holidays.items.keySet().stream().anyMatch(id -> server.store.items.get(id) != null
                        && "beach.jpg".equals(server.store.items.get(id).fileName));
            }
        }, 20000));
    }

    @Test
    public void takePhotoOnlyPointsToTheCameraApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity album = album("Holidays");

        tapMenu(album, "Add items");
        tapRow(album, "Take a photo");
        host.next();
        Activity camera = host.next();
        assertEquals(CameraActivity.class, camera.getClass());
        assertEquals("Take a photo with the camera app.", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());

        assertEquals(album, host.run());
    }
}
