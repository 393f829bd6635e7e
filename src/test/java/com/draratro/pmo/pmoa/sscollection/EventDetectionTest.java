/*
 * Runs the event-detection flow. A boot broadcast starts the watcher, and a burst of camera photos
 * in the media store should then raise the event notification. Tapping it leads through the event
 * screen to the album creator and finally to a collection holding the photos. The second test
 * opens the album creator directly, deselects one of three photos, covers the screen with another
 * activity and comes back, then checks the album gets only two. servicesRunUntil runs started
 * services between checks, and collection picks the store's collection matching the given
 * predicate.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;

import android.app.Activity;
import android.widget.Button;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventCreateCollectionActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionActivity;
import com.draratro.pmo.pmoa.settings.license.LicenseActivity;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;

import server.Store;

public class EventDetectionTest extends StandInBase {

    @Test
    public void aBurstOfPhotosBringsTheEventNotification() throws Exception {
        returningUser();
        // the phone starts: event detection watches the camera roll
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Photos are added only after running services reports more than zero, meaning the boot
        // broadcast has started something to watch them.
        assertTrue(waitFor(() -> host.runServices() > 0, 15000));

        // ten pictures within the hour
        for (int i = 0; i < 10; i++) {
            // Each name and colour vary by index, so the ten images are distinct files.
            MediaStoreProvider.add(Photos.camera("EVT_" + i + ".jpg", 64, 48, 0x204080 + i * 0x10));
        }
        // Notifying a change on the external images URI tells content observers that the camera
        // roll changed.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses the app's own event-detection id, from its notification class rather
        // than Android's Notification.
        assertTrue(servicesRunUntil(() -> shadowOf(nm).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_EVENT_DETECTION) != null));
        Notification n = shadowOf(nm).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_EVENT_DETECTION);
        assertEquals("Today's photo album is ready.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the user taps it: the event screen, then the album made from the event's photos
        n.contentIntent.send();
        Activity event = host.run();
        assertTrue(event instanceof EventDetectionActivity);
        event.findViewById(R.id.btn_next).performClick();
        Activity create = host.run();
        assertTrue(create instanceof EventCreateCollectionActivity);
        Button make = create.findViewById(R.id.btn_create_photo_album);
        // The create button is pressed only once it is enabled and the splash view is no longer
        // shown.
        assertTrue(waitFor(() -> make.isEnabled() && !create.findViewById(R.id.view_splash).isShown(), 10000));
        make.performClick();
        assertTrue(waitFor(create::isFinishing, 10000));
        // the collection the test user hosts (the seed has none)
        Store.Collection album = collection(c -> c.ownerId.equals(server.store.testUser.id));
        assertTrue(servicesRunUntil(() -> {
            synchronized (server.store) {
                // The album is read under the store's lock and must end up with all ten photos.
                return album.items.size() == 10;
            }
        }));
        // After creation the host must land on the new collection's screen.
        assertTrue(host.run() instanceof SsCollectionDetailActivity);
    }

    /** A photo the user took out of the album stays out after another screen covered this one. */
    @Test
    public void aPhotoLeftOutStaysOutAfterAnotherScreenCoveredIt() throws Exception {
        returningUser();
        for (int i = 0; i < 3; i++) {
            MediaStoreProvider.add(Photos.camera("EVT_" + i + ".jpg", 64, 48, 0x204080 + i * 0x10));
        }
        Activity create = host.open(new Intent(app, EventCreateCollectionActivity.class));
        Button make = create.findViewById(R.id.btn_create_photo_album);
        assertTrue(waitFor(() -> make.isEnabled() && !create.findViewById(R.id.view_splash).isShown(), 10000));
        // Tapping the first photo leaves it out of the album.
        create.findViewById(R.id.img_photo_1).performClick();

        // Opening and finishing another screen puts the creator behind it and back before the
        // album is made.
        host.open(new Intent(app, LicenseActivity.class)).finish();
        // == checks identity: the same creator instance must be on top again.
        assertTrue(host.run() == create);
        make.performClick();
        assertTrue(waitFor(create::isFinishing, 10000));
        Store.Collection album = collection(c -> c.ownerId.equals(server.store.testUser.id));
        assertTrue(servicesRunUntil(() -> {
            synchronized (server.store) {
                return album.items.size() == 2;
            }
        }));
        // settle() lets remaining work run, and the count is checked again so that a late third
        // item would fail the test.
        settle();
        synchronized (server.store) {
            assertEquals(2, album.items.size());
        }
    }
}
