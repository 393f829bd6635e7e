package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.album.AlbumEditActivity;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.common.CommonListActivity;
import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.Store;

/** Files shared into the app by another app, and the launcher's other ways in, for a returning user. */
public class SharedFilesTest extends StandInBase {

    private Application app;
    private Host host;

    @Before
    public void returningUser() throws Exception {
        FreshProcess.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        signIn();
        // What an earlier run of the app left: terms agreed, introduction and auto upload setup seen,
        // storage access allowed.
        PreferenceStore.setEulaPpAgreed(app);
        PreferenceStore.setOobeDisplayed(app);
        AppSettingStore.getInstance(app).setAllSyncSetupDisplayed();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host = new Host();
    }

    private File photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
            }
        }
        File file = new File(app.getExternalFilesDir(null), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private Activity start(Intent intent) {
        app.startActivity(intent.setClass(app, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.run();
    }

    @Test
    public void sharedPhotoIsUploaded() throws Exception {
        File file = photo("shared_photo.jpg");
        Activity choose = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertEquals(CommonListActivity.class, choose.getClass());

        ListView choices = choose.findViewById(R.id.commonList_listView);
        assertEquals(4, choices.getAdapter().getCount());
        shadowOf(choices).performItemClick(0);
        host.run();

        assertTrue("not uploaded", waitFor(() -> {
            host.run();
            synchronized (server.store) {
                return server.store.items.values().stream().anyMatch(i -> "shared_photo.jpg".equals(i.fileName)
                        && "complete".equals(i.status));
            }
        }, 20000));
    }

    @Test
    public void sharedPhotoGoesIntoAChosenSharedCollection() throws Exception {
        File file = photo("party_photo.jpg");
        Activity choose = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        shadowOf((ListView) choose.findViewById(R.id.commonList_listView)).performItemClick(3);

        Activity collections = host.run();
        assertEquals(SsCollectionListActivity.class, collections.getClass());
        ListView list = collections.findViewById(R.id.ss_list);
        assertTrue(waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.collection_cover) != null, 5000));
        list.getChildAt(0).findViewById(R.id.collection_cover).performClick();
        host.run();

        Store.Collection party;
        synchronized (server.store) {
            party = server.store.collections.values().stream().filter(c -> c.name.equals("Party")).findFirst().get();
        }
        assertTrue("not in the collection", waitFor(() -> {
            host.run();
            synchronized (server.store) {
                return party.items.keySet().stream().anyMatch(id -> server.store.items.get(id) != null
                        && "party_photo.jpg".equals(server.store.items.get(id).fileName));
            }
        }, 20000));
    }

    @Test
    public void sharedPhotoGoesIntoAChosenAlbum() throws Exception {
        Store.Album garden = new Store.Album();
        synchronized (server.store) {
            garden.id = "album-garden";
            garden.ownerId = server.store.testUser.id;
            garden.name = "Garden";
            server.store.albums.put(garden.id, garden);
        }
        try {
            File file = photo("garden_photo.jpg");
            Activity choose = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
            shadowOf((ListView) choose.findViewById(R.id.commonList_listView)).performItemClick(1);

            Activity albums = host.run();
            assertEquals(AlbumListActivity.class, albums.getClass());
            assertTrue(waitFor(() -> albums.findViewById(R.id.albumList_item_cover) != null, 5000));
            albums.findViewById(R.id.albumList_item_cover).performClick();
            host.run();

            assertTrue("not in the album", waitFor(() -> {
                host.run();
                synchronized (server.store) {
                    return garden.items.keySet().stream().anyMatch(id -> server.store.items.get(id) != null
                            && "garden_photo.jpg".equals(server.store.items.get(id).fileName));
                }
            }, 20000));
        } finally {
            synchronized (server.store) {
                server.store.albums.remove(garden.id);
            }
        }
    }

    @Test
    public void sharedPhotoGoesIntoANewAlbum() throws Exception {
        File file = photo("holiday_photo.jpg");
        Activity choose = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        shadowOf((ListView) choose.findViewById(R.id.commonList_listView)).performItemClick(2);

        Activity edit = host.run();
        assertEquals(AlbumEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Holiday");
        edit.findViewById(R.id.btn_save).performClick();
        host.run();

        assertTrue("no album with the photo", waitFor(() -> {
            host.run();
            synchronized (server.store) {
                return server.store.albums.values().stream().anyMatch(album -> album.name.equals("Holiday")
                        && album.items.keySet().stream().anyMatch(id -> server.store.items.get(id) != null
                                && "holiday_photo.jpg".equals(server.store.items.get(id).fileName)));
            }
        }, 20000));
    }

    @Test
    public void collectionLinkOpensThatCollection() {
        String party;
        synchronized (server.store) {
            party = server.store.collections.values().stream().filter(c -> c.name.equals("Party"))
                    .findFirst().get().id;
        }
        Activity top = start(new Intent(Intent.ACTION_VIEW, Uri.parse("pmoandroidclient://view/collection/ss/" + party)));

        // The launcher hands the link to the dashboard, which opens the collection.
        assertEquals(SsCollectionDetailActivity.class, top.getClass());
        assertTrue(waitFor(() -> shows(top.getWindow().getDecorView(), "Party"), 5000));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
