package com.draratro.pmo.pmoa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The upload picker that the dashboard's add-photo choice opens: pick on the device, upload, show the calendar. */
public class UploadManagerActivityTest extends StandInBase {

    private Host host;

    @Before
    public void signedIn() throws Exception {
        UploadProcess.fresh();
        MediaStoreProvider.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        server.reset();
        signIn();
        host = new Host();
        assertTrue(waitFor(() -> host.runServices() >= 0 && !UploadModelHelper.isManualUploading(context()), 10000));
    }

    @After
    public void endProcess() throws Exception {
        UploadProcess.fresh();
        MediaStoreProvider.clear();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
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

    private static boolean live(String fileName) {
        synchronized (server.store) {
            for (Store.Item it : server.store.items.values()) {
                if (fileName.equals(it.fileName) && it.live()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void photoPickedOnTheDeviceIsUploadedAndTheCalendarShown() throws Exception {
        MediaStoreProvider.add(UploadProcess.photo("DSC_0300.jpg", 64, 48, 0x3399cc));
        // the dashboard's add-photo choice "from this device"
        context().startActivity(new Intent(context(), UploadManagerActivity.class)
                .putExtra("INTENT_KEY_START_FROM_ID", 8)
                .putExtra("INTENT_KEY_SELECT_FROM_ID", 3)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        Activity gallery = host.run();
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        View table = gallery.findViewById(R.id.local_gallery_table);
        assertTrue(waitFor(() -> firstClickableCover(table) != null, 5000));
        firstClickableCover(table).performClick();
        gallery.findViewById(R.id.local_gallery_next_btn).performClick();

        Activity top = host.run();
        assertEquals(context().getString(R.string.str_status_uploadstart), ShadowToast.getTextOfLatestToast());
        assertEquals(CalendarActivity.class, top.getClass());
        assertTrue(waitFor(() -> {
            host.run();
            return live("DSC_0300.jpg");
        }, 20000));
    }
}
