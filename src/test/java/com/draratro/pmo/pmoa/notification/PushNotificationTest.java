/*
 * Exercises push notifications against the test server: device token registration and handling of
 * incoming messages. push imitates a Play services delivery by starting the app's listener service
 * with RECEIVE extras. shown reads back whatever is posted under the push notification ID. Token
 * checks read the server's recorded deviceTokens, where each entry is a map of the request's
 * method and fields. Message tests sign in first and then assert the action and extras of the
 * notification's tap intent. That intent always targets StartupActivity, except for URL messages,
 * which open an ACTION_VIEW.
 */
package com.draratro.pmo.pmoa.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.notification.pushnotification.PmoGcmListenerService;
import com.draratro.pmo.pmoa.notification.pushnotification.PmoInstanceIdListenerService;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.Map;

import org.junit.Test;

import server.Store;

/** Push notifications: the device token registered with the stand-in, and messages shown and opened. */
public class PushNotificationTest extends StandInBase {

    private android.app.Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Notification.ID_PUSH_NOTIFICATION);
    }

    /** A message from the push service, delivered to the app's listener as Play services does. */
    private void push(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(app, PmoGcmListenerService.class)
                .putExtra("from", "sender");
        // Data is read as key, value pairs. A trailing key without a value is dropped because of
        // the i + 1 bound.
        for (int i = 0; i + 1 < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        app.startService(message);
    }

    private int tokens() {
        // Reads the count under the store's monitor.
        synchronized (server.store) {
            return server.store.deviceTokens.size();
        }
    }

    @Test
    public void deviceTokenIsRegisteredAfterAgreementAndLinkedToTheUserAfterSignIn() throws Exception {
        // a token refresh before the user agreed to the terms registers nothing
        app.startService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(app, PmoInstanceIdListenerService.class));
        // Lets queued service work run, so a registration would have reached the server before the
        // count is checked.
        settle();
        assertEquals(0, tokens());

        // Only after this agreement does a token refresh register a token.
        PreferenceStore.setEulaPpAgreed(app);
        app.startService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(app, PmoInstanceIdListenerService.class));
        assertTrue(servicesRunUntil(() -> tokens() == 1));
        Map<String, String> anonymous = server.store.deviceTokens.get(0);
        assertEquals("POST", anonymous.get("method"));
        // The first registration is a POST with no user_id.
        assertNull(anonymous.get("user_id"));

        signIn();
        // what the sign-in screen starts once the user has signed in
        app.startService(new Intent("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION")
                .setClass(app, com.draratro.pmo.pmoa.notification.pushnotification.PushNotificationService.class));
        assertTrue(servicesRunUntil(() -> tokens() == 2));
        Map<String, String> linked = server.store.deviceTokens.get(1);
        assertEquals("PUT", linked.get("method"));
        assertEquals(server.store.testUser.id, linked.get("user_id"));
        // After sign-in the same device token is re-sent as a PUT carrying the test user's id, so
        // the server holds two records.
        assertEquals(anonymous.get("device_token"), linked.get("device_token"));
    }

    @Test
    public void collectionMessageShowsItsNewestPictureAndOpensTheCollection() throws Exception {
        signIn();
        Store.Collection party = server.store.collections.values().iterator().next();

        // openalbum_id names a collection, and msgid is passed on to the tap intent.
        push("msg", "Alice added photos to Party", "msgid", "m1", "openalbum_id", party.id);

        assertTrue(servicesRunUntil(() -> shown() != null));
        android.app.Notification n = shown();
        assertEquals("Alice added photos to Party", shadowOf(n).getContentText());
        assertNotNull(shadowOf(n).getBigPicture());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL", tap.getAction());
        assertEquals(party.id, tap.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID"));
        assertEquals("m1", tap.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_MSG_ID"));
    }

    @Test
    public void albumAndLinkMessagesOpenTheirTargetsAndSignedOutCollectionMessagesAreDropped() throws Exception {
        // A collection message arriving while signed out posts nothing.
        push("msg", "News", "openalbum_id", "c-any");
        settle();
        assertNull("signed out: nothing to show", shown());

        signIn();
        Store.Album trip = server.store.albums.values().iterator().next();
        // album_id leads to the friends collection detail rather than the collection detail.
        push("msg", "Alice shared Trip", "album_id", trip.id);
        assertTrue(servicesRunUntil(() -> shown() != null));
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_DETAIL", tap.getAction());
        assertEquals(trip.id, tap.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_FRIENDS_COLLECTION_ID"));

        push("msg", "Upload from your camera", "url", "https://example.com/simultaneous");
        // The earlier notification is still posted under the same ID, so the wait is on the tap
        // action changing to ACTION_VIEW, not on a notification appearing.
        assertTrue(servicesRunUntil(() -> Intent.ACTION_VIEW.equals(shadowOf(shown().contentIntent).getSavedIntent().getAction())));
        assertEquals("https://example.com/simultaneous",
                shadowOf(shown().contentIntent).getSavedIntent().getDataString());
        // The message has no title field, yet the notification still gets a non-empty title.
        assertFalse(shadowOf(shown()).getContentTitle().toString().isEmpty());
    }
}
