/*
 * Checks that automatic upload sends new camera pictures to the server once each, started by the
 * system's connectivity and power-connected broadcasts. It also checks that pictures on the app's
 * ignore lists are skipped, that uploading waits for Wi-Fi on mobile data, and that it still
 * finishes when the server is busy. The @Before signs in, stores the settings that turn auto
 * upload on, and reports a connected Wi-Fi network. Each test adds files to MediaStoreProvider,
 * sends a broadcast and then asserts through uploaded(). uploaded() hands waitFor a check that
 * runs the started services and records their class names in started.
 */
package com.draratro.pmo.pmoa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.core.AutoUploadIntentService;
import com.draratro.pmo.pmoa.util.SQHashUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/** Auto upload ("all sync"): new camera pictures reach the stand-in once, started by the system's broadcasts. */
public class AutoUploadTest extends StandInBase {

    /**
     * Class names of the service intents read by runServices over the whole test.
     * getAllStartedServices is not emptied by reading it, so later calls add earlier names again;
     * the tests only call contains on this list, so the repeats do no harm.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void signedInWithAutoUploadOn() throws Exception {
        signIn();
        // what the all-sync setup screen stores when the user turns auto upload on
        AppSettingStore settings = AppSettingStore.getInstance(app);
        settings.setAllSyncSetupDisplayed();
        settings.setAutoUploadEnabled(true);
        // Wi-Fi from the start lets three of the tests upload at once; the mobile-data test
        // switches the network itself.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replaces the network the ConnectivityManager reports with a connected, available one of the
     * given type, such as TYPE_WIFI or TYPE_MOBILE; it sends no broadcast, so the tests send
     * CONNECTIVITY_ACTION themselves.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the services the app started, noting their classes. */
    private void runServices() {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            started.add(i.getComponent().getClassName());
        }
        // The intents are read before the services run, so a service started during this run is
        // recorded on the next call.
        host.runServices();
    }

    /** Waits until the picture is online and the upload run that sent it has ended. */
    private boolean uploaded(String name) {
        return waitFor(() -> {
            runServices();
            // The count must be exactly 1, so a second upload of the same picture fails the check
            // instead of passing it.
            return liveItemsNamed(name) == 1 && !UploadModelHelper.isAutoUploading(app);
        }, 30000);
    }

    @Test
    public void newCameraPhotoIsUploadedOnceEvenAfterItIsDeletedOnline() throws Exception {
        MediaStoreProvider.add(Photos.camera("DSC_0001.jpg", 320, 240, 0x336699));
        // Calls host.runServices directly, so nothing is added to started; this test never reads
        // it.
        host.runServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(uploaded("DSC_0001.jpg"));

        // the user deletes it online; the next scan (a new picture) must not bring it back
        synchronized (server.store) {
            for (Store.Item it : server.store.items.values()) {
                if ("DSC_0001.jpg".equals(it.fileName)) {
                    it.deleted = true;
                }
            }
        }
        MediaStoreProvider.add(Photos.camera("DSC_0002.jpg", 320, 240, 0x996633));
        // A different trigger from the first upload, so both broadcasts are shown to start a scan.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(uploaded("DSC_0002.jpg"));
        // Zero live items means the copy deleted online stayed deleted and the second scan made no
        // new upload of it.
        assertEquals(0, liveItemsNamed("DSC_0001.jpg"));
    }

    @Test
    public void picturesSharedOrDeletedFromTheAppAreNotUploaded() throws Exception {
        File shared = Photos.camera("SHARE_0001.jpg", 320, 240, 0x669933);
        File deleted = Photos.camera("DSC_0100.jpg", 320, 240, 0x993366);
        runServices();

        // on the UI thread, as Sharer does before handing a picture to another app, and as the
        // content viewer does after deleting an item (uploaded from another device) online
        UploadModelHelper.addIgnoreItemsBySharer(app, new ArrayList<>(Arrays.asList(shared.getPath())));
        // The deleted-items list takes the SQHashUtil.createHash hash of the path, while the
        // sharer list above takes the plain path.
        UploadModelHelper.addIgnoreItemsByDeletedItems(app,
                new ArrayList<>(Arrays.asList(SQHashUtil.createHash(deleted.getPath()))));

        // The files are added to the media store only after both ignore lists are filled, so the
        // scan finds them already listed.
        MediaStoreProvider.add(shared);
        MediaStoreProvider.add(deleted);
        MediaStoreProvider.add(Photos.camera("DSC_0101.jpg", 320, 240, 0x336633));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // DSC_0101.jpg is the control: once it is online the scan has run, so the two zero counts
        // below mean skipped and not just not reached yet.
        assertTrue(uploaded("DSC_0101.jpg"));
        assertEquals(0, liveItemsNamed("SHARE_0001.jpg"));
        assertEquals(0, liveItemsNamed("DSC_0100.jpg"));
    }

    @Test
    public void onMobileDataItWaitsForWifiUnlessTheUserAllowsMobileData() throws Exception {
        MediaStoreProvider.add(Photos.camera("DSC_0200.jpg", 320, 240, 0x333399));
        network(ConnectivityManager.TYPE_MOBILE);
        runServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // settle and another runServices let any service started by the two broadcasts be recorded
        // before the check that auto upload never started.
        settle();
        runServices();
        assertFalse(started.contains(AutoUploadIntentService.class.getName()));

        network(ConnectivityManager.TYPE_WIFI);
        // The picture that waited on mobile data goes up after a single connectivity broadcast on
        // Wi-Fi.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(uploaded("DSC_0200.jpg"));
    }

    @Test
    public void whenTheServerIsBusyItWaitsAsToldThenUploads() throws Exception {
        // With busyWaitMillis at 1000, the upload must still finish within uploaded()'s limit of
        // 30000.
        server.store.busyWaitMillis = 1000;
        MediaStoreProvider.add(Photos.camera("DSC_0300.jpg", 320, 240, 0x339999));
        runServices();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        assertTrue(uploaded("DSC_0300.jpg"));
    }
}
