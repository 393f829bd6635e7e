/*
 * Checks manual uploads started through UploadHelper: to an album, to a collection, after a
 * process restart, and as a reduced copy once a photo is over the account's threshold. Each test
 * queues a file, then waits with until(), which runs the started services before every check.
 * Every service intent read this way is kept in started. Results are read from server.store, from
 * the app's broadcasts and notifications, and from the intents in started.
 */
package com.draratro.pmo.pmoa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.Store;

/** Manual upload: pictures queued from a screen reach the stand-in's library and their album or collection. */
public class ManualUploadTest extends StandInBase {

    /**
     * Every service intent read by runServices, kept with its action so startedWithAction can
     * match both class and action; it can hold repeats, since getAllStartedServices is not cleared
     * here.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        signIn();
        // the app's start: its upload service reloads the saved queue before the user can add to it
        settle();
    }

    /** Runs the services the app started (as the system does), noting their intents. */
    private void runServices() {
        started.addAll(shadowOf(app).getAllStartedServices());
        host.runServices();
    }

    /**
     * The services run before each check, so a condition that waits for an upload also drives the
     * services that perform it.
     */
    private boolean until(BooleanSupplier condition) {
        return waitFor(() -> {
            runServices();
            return condition.getAsBoolean();
        }, 30000);
    }

    /**
     * Returns the store item for the first key of an album's or collection's item map. The tests
     * call it only after that map's size is 1; on an empty map, next() throws
     * NoSuchElementException.
     */
    private static Store.Item onlyItemIn(java.util.Map<String, Date> items) {
        // Locked because the store's item map is shared with the server's request handling.
        synchronized (server.store) {
            return server.store.items.get(items.keySet().iterator().next());
        }
    }

    /**
     * True when a recorded intent targets this service class with exactly this action. An intent
     * with no action never matches, because equals is called on the argument.
     */
    private boolean startedWithAction(Class<?> service, String action) {
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(service.getName()) && action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the earliest manual-upload-succeeded broadcast that Robolectric recorded for the
     * application, or null if there is none; a later upload's broadcast is never returned while an
     * earlier one exists.
     */
    private static Intent uploadSucceeded() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_A_MANUAL_UPLOAD_SUCCEEDED".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void photoQueuedFromAnAlbumReachesTheAlbum() throws Exception {
        Store.Album album = addAlbum(server.store.testUser, "Mine");
        File photo = Photos.camera("IMG_0001.jpg", 320, 240, 0x3366cc);

        UploadHelper.startUploadItemsToMyCollection(app, Photos.asItems(photo), album.id);

        // album.items is read here without the store lock; this size check only decides when
        // onlyItemIn, which does lock, may run.
        assertTrue(until(() -> album.items.size() == 1));
        Store.Item uploaded = onlyItemIn(album.items);
        assertEquals("IMG_0001.jpg", uploaded.fileName);
        // A size equal to the file's length shows the photo went up whole, unlike the reduced copy
        // in the last test.
        assertEquals(photo.length(), uploaded.fileSize);
        assertTrue(uploaded.live());
        // the run ends with the "uploaded" notification and tells the recall widget
        assertTrue(until(() -> startedWithAction(RecallWidgetControlService.class,
                RecallWidgetControlService.ACTION_FINISHED_UPLOAD)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID_UPLOAD belongs to the app's own Notification class, hence the full name beside
        // android.app.Notification.
        Notification progress = shadowOf(nm).getNotification(com.draratro.pmo.pmoa.notification.Notification.ID_UPLOAD);
        assertEquals(app.getString(R.string.str_status_uploaded), shadowOf(progress).getContentText());
    }

    @Test
    public void photoQueuedFromACollectionReachesTheCollection() throws Exception {
        Store.Collection collection = server.store.addCollection(server.store.testUser, "Ours", "");
        File photo = Photos.camera("IMG_0002.jpg", 320, 240, 0xcc6633);

        UploadHelper.startUploadItemsToSsCollection(app, Photos.asItems(photo), collection.id);

        assertTrue(until(() -> collection.items.size() == 1));
        Store.Item uploaded = onlyItemIn(collection.items);
        assertEquals("IMG_0002.jpg", uploaded.fileName);
        // the open screens (PmoBaseActivity) hear of each upload
        assertTrue(until(() -> uploadSucceeded() != null));
        Intent told = uploadSucceeded();
        // The extras carry the new item's server id and the collection id, which ties this notice
        // to this exact upload.
        assertEquals(uploaded.id, told.getStringExtra("INTENT_KEY_UPLOAD_NEW_ITEM_ID"));
        assertEquals(collection.id, told.getStringExtra("INTENT_KEY_UPLOAD_SS_COLLECTION_ID"));
    }

    @Test
    public void queuedPhotosSurviveAProcessRestart() throws Exception {
        Store.Collection collection = server.store.addCollection(server.store.testUser, "Later", "");
        File photo = Photos.camera("IMG_0004.jpg", 320, 240, 0x6633cc);

        UploadHelper.startUploadItemsToSsCollection(app, Photos.asItems(photo), collection.id);
        // the process ends once the queue is saved (the model then asks its service to upload),
        // before the upload runs
        assertTrue(waitFor(() -> {
            // Only reads the started intents and never runs them, so nothing uploads before the
            // restart; it looks for UploadControlService with the manual extra set to true.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                if (i.getComponent().getClassName().equals(UploadControlService.class.getName())
                        && i.getBooleanExtra("com.draratro.pmo.pmoa.upload.KEY_START_INTENT_SERVICE_IS_MANUAL", false)) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // Clears the recorded intents so the start request made before the restart is not seen
        // again after it.
        shadowOf(app).clearStartedServices();
        restartProcess();
        signIn();

        // the next start of the app (its application starts UploadControlService)
        UploadControlService.createUploadControlService(app);
        // Nothing is queued again after the restart, so an item reaching the collection can only
        // come from the queue saved before it.
        assertTrue(until(() -> collection.items.size() == 1));
        assertNotNull(onlyItemIn(collection.items));
    }

    @Test
    public void photoOverTheAccountsLimitIsSentAsAReducedCopy() throws Exception {
        File photo = Photos.camera("IMG_0007.jpg", 4000, 3000, 0x3366cc);
        // One byte under the file's length, so the 4000 x 3000 photo is just over the account's
        // threshold.
        server.store.testUser.imageContentThreshold = (int) photo.length() - 1;
        signIn();

        UploadHelper.startUploadItems(app, Photos.asItems(photo));

        // The wait needs the store to grow by exactly one item and the manual run to have ended.
        int before = server.store.items.size();
        assertTrue(until(() -> server.store.items.size() == before + 1
                && !UploadModelHelper.isManualUploading(app)));
        Store.Item uploaded;
        synchronized (server.store) {
            // Taking the entry at index before relies on the items map keeping insertion order, so
            // the new item comes after the earlier ones.
            uploaded = new ArrayList<>(server.store.items.values()).get(before);
        }
        assertEquals("IMG_0007.jpg", uploaded.fileName);
        assertTrue(uploaded.live());
        // original false, a smaller size and a width of 1920 together show a reduced copy was
        // sent: 4000 wide scaled down to 1920.
        assertFalse(uploaded.original);
        assertTrue(uploaded.fileSize < photo.length());
        assertEquals(1920, uploaded.width);
    }
}
