package com.draratro.pmo.pmoa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The upload picker that the dashboard's add-photo choice opens: pick on the device, upload, show the calendar. */
public class UploadManagerActivityTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        signIn();
        // the app's start: its upload service reloads the saved queue before the user can add to it
        settle();
    }

    @Test
    public void photoPickedOnTheDeviceIsUploadedAndTheCalendarShown() throws Exception {
        MediaStoreProvider.add(Photos.camera("DSC_0300.jpg", 64, 48, 0x3399cc));
        // the dashboard's add-photo choice "from this device"
        Activity gallery = host.open(new Intent(app, UploadManagerActivity.class)
                .putExtra("INTENT_KEY_START_FROM_ID", 8)
                .putExtra("INTENT_KEY_SELECT_FROM_ID", 3));
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        Ui.pickFirstInGallery(gallery);

        Activity top = host.run();
        assertEquals(app.getString(R.string.str_status_uploadstart), ShadowToast.getTextOfLatestToast());
        assertEquals(CalendarActivity.class, top.getClass());
        assertTrue(waitFor(() -> {
            host.run();
            return liveItemsNamed("DSC_0300.jpg") == 1;
        }, 20000));
    }
}
