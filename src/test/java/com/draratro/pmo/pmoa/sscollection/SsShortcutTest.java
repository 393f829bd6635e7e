/*
 * Tests the upload shortcut notification of a hosted collection. turnShortcutOn flips the switch
 * on the collection's info screen, waits for the notification with the upload-shortcut id, then
 * closes every screen. Each test then works from that notification alone: tapping it to upload new
 * photos, pressing its close button, or clearing it and sending a boot broadcast. Notifications
 * are read through Robolectric's shadow of the NotificationManager.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

public class SsShortcutTest extends StandInBase {

    private Store.Collection mine;
    private NotificationManager notifications;

    @Before
    public void returningUserHostingACollection() throws Exception {
        returningUser();
        mine = server.store.addCollection(server.store.testUser, "Mine", "");
        // Kept so that the tests can look up posted notifications by id through shadowOf.
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void shortcutUploadsNewPhotosToItsCollection() throws Exception {
        Notification shortcut = turnShortcutOn();
        // The ticker text names the collection.
        assertEquals("Add photos to Mine", shortcut.tickerText.toString());

        // Two new 64x48 camera photos are put in the media store before the tap, so the picker
        // should list exactly two.
        MediaStoreProvider.add(Photos.camera("SC_1.jpg", 64, 48, 0x306090));
        MediaStoreProvider.add(Photos.camera("SC_2.jpg", 64, 48, 0x903060));
        // Sending the content intent opens the detail screen, which then shows a photo picker
        // dialog.
        shortcut.contentIntent.send();
        Activity detail = host.run();
        assertTrue(detail instanceof SsCollectionDetailActivity);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.grid_photos) != null, 10000));
        View body = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        GridView grid = body.findViewById(R.id.grid_photos);
        assertTrue(waitFor(() -> grid.getChildCount() == 2, 10000));
        // Selecting the first photo is what enables the Add button.
        grid.getChildAt(0).findViewById(R.id.img_photo).performClick();
        Button add = body.findViewById(R.id.btn_add);
        assertTrue(add.isEnabled());
        add.performClick();
        // The upload runs in services, which are run until the collection holds the one selected
        // item.
        assertTrue(servicesRunUntil(() -> {
            synchronized (server.store) {
                return mine.items.size() == 1;
            }
        }));
    }

    @Test
    public void closeButtonEndsTheShortcut() throws Exception {
        Notification shortcut = turnShortcutOn();
        FrameLayout shade = new FrameLayout(app);
        // The notification's RemoteViews are applied into a throwaway FrameLayout so that its
        // close button can be clicked as if it were on screen.
        View shown = shortcut.contentView.apply(app, shade);
        shown.findViewById(R.id.btn_close).performClick();
        // Closing must remove the notification with the upload-shortcut id.
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT) == null, 15000));
    }

    @Test
    public void shortcutComesBackAfterARestart() throws Exception {
        turnShortcutOn();
        // Clearing every notification stands for what a restart loses; the boot broadcast must
        // then make the services post the shortcut again.
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(servicesRunUntil(() -> shadowOf(notifications).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT) != null));
    }

    /** The host switches the upload shortcut on in the collection's details. */
    private Notification turnShortcutOn() {
        Activity detail = CollectionScreens.openDetail(host, mine.id);
        Ui.menu(detail, "Collection details");
        Activity info = host.run();
        android.widget.Switch onOff = info.findViewById(R.id.switch_ss_shortcut);
        onOff.performClick();
        assertTrue(servicesRunUntil(() -> shadowOf(notifications).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT) != null));
        // Both screens are finished and the host run so that no activity is left on top; the
        // assertNull below checks this.
        info.finish();
        detail.finish();
        host.run();
        assertNull(host.top());
        return shadowOf(notifications).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_SS_UPLOAD_SHORTCUT);
    }
}
