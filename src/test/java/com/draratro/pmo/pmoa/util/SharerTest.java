package com.draratro.pmo.pmoa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.settings.license.LicenseActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Sharing items with another app: each is downloaded, registered with the media store and sent. */
@Config(shadows = SharerTest.SystemMediaScanner.class)
public class SharerTest extends StandInBase {

    /** The system's media scanner: it registers each file and answers with its media URI. */
    @Implements(MediaScannerConnection.class)
    public static class SystemMediaScanner {
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + scanned.size()));
                }
            }
        }
    }

    private LicenseActivity activity;

    /** A screen of the signed-in user with its web connection started, as the sharing screens hold it. */
    private PmoWebImageCache webConnect() throws Exception {
        SystemMediaScanner.scanned.clear();
        signIn();
        activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        PmoWebImageCache webConnect = new PmoWebImageCache(activity);
        webConnect.start();
        return webConnect;
    }

    private String photoOfTestUser() {
        synchronized (server.store) {
            for (Store.Item item : server.store.items.values()) {
                if (item.ownerId.equals(server.store.testUser.id) && item.live() && !item.isVideo()) {
                    return item.id;
                }
            }
        }
        throw new AssertionError("no photo in the seed");
    }

    private static File[] downloads() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void sharedPhotoIsDownloadedAndSentToAnotherApp() throws Exception {
        PmoWebImageCache webConnect = webConnect();
        AtomicBoolean finished = new AtomicBoolean();
        new Sharer().shareFile(activity, webConnect, new ArrayList<>(Arrays.asList(photoOfTestUser())),
                new Sharer.ShareStatusListener() {
                    @Override public void onFinished() { finished.set(true); }
                    @Override public void onCancelled() { }
                });

        // The first share asks once whether to go on.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share photos and videos", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(finished::get, 15000));

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("content://media/external/images/media/" + SystemMediaScanner.scanned.size()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = Files.readAllBytes(new File(SystemMediaScanner.scanned.get(SystemMediaScanner.scanned.size() - 1)).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void failedDownloadShowsAnErrorAndLeavesNoFile() throws Exception {
        PmoWebImageCache webConnect = webConnect();
        int before = downloads().length;
        server.failNext("/api/3.0/items/", 500, 10);
        new Sharer().shareFile(activity, webConnect, new ArrayList<>(Arrays.asList(photoOfTestUser())), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(before, downloads().length);
    }
}
