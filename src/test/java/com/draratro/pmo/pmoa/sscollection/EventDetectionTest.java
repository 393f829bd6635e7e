package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.MediaStoreProvider;
import com.draratro.pmo.pmoa.upload.UploadProcess;

import android.app.Activity;
import android.widget.Button;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventCreateCollectionActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionActivity;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.Store;

public class EventDetectionTest extends StandInBase {

    private Host host;

    @Before
    public void signedInWithAnEmptyCameraRoll() throws Exception {
        SelectiveShare.releaseInstance();
        MediaStoreProvider.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        signIn();
        // a returning user: terms agreed, introduction and upload setup seen, storage allowed
        Context app = context();
        PreferenceStore.setEulaPpAgreed(app);
        PreferenceStore.setOobeDisplayed(app);
        AppSettingStore.getInstance(app).setAllSyncSetupDisplayed();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host = new Host();
    }

    @After
    public void clearCameraRoll() {
        MediaStoreProvider.clear();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aBurstOfPhotosBringsTheEventNotification() throws Exception {
        // the phone starts: event detection watches the camera roll
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> host.runServices() > 0, 5000));

        // ten pictures within the hour
        for (int i = 0; i < 10; i++) {
            MediaStoreProvider.add(UploadProcess.photo("EVT_" + i + ".jpg", 64, 48, 0x204080 + i * 0x10));
        }
        context().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> {
            host.runServices();
            return shadowOf(nm).getNotification(5) != null;
        }, 15000));
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("Today's photo album is ready.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the user taps it: the event screen, then the album made from the event's photos
        n.contentIntent.send();
        Activity event = host.run();
        assertTrue(event instanceof EventDetectionActivity);
        event.findViewById(R.id.btn_next).performClick();
        Activity create = host.run();
        assertTrue(create instanceof EventCreateCollectionActivity);
        Button make = create.findViewById(R.id.btn_create_photo_album);
        assertTrue(waitFor(() -> make.isEnabled() && !create.findViewById(R.id.view_splash).isShown(), 10000));
        make.performClick();
        assertTrue(waitFor(create::isFinishing, 10000));
        Store.Collection album = hosted();
        assertTrue(waitFor(() -> {
            host.runServices();
            synchronized (server.store) {
                return album.items.size() == 10;
            }
        }, 20000));
        assertTrue(host.run() instanceof SsCollectionDetailActivity);
    }

    /** The collection the test user hosts (the seed has none). */
    private static Store.Collection hosted() {
        synchronized (server.store) {
            for (Store.Collection c : server.store.collections.values()) {
                if (c.ownerId.equals(server.store.testUser.id)) {
                    return c;
                }
            }
        }
        return null;
    }
}
