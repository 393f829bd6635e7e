/*
 * Drives the manual upload queue screen. Tests queue uploads that fail because of a storage limit,
 * a missing collection or cleared tokens, wait with servicesRunUntil for the run to end with an
 * error item, then open the list the way the progress notification does. The helpers idle the main
 * looper before reading rows or tapping them, and chooseInDialog answers the item dialog by an
 * action's label. A last test draws a HorizontalProgressBar into a bitmap to check how far it
 * fills.
 */
package com.draratro.pmo.pmoa.uploadprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.view.HorizontalProgressBar;

import java.io.File;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/** The manual upload queue screen: statuses, and retry, cancel and open on the user's taps. */
public class UploadItemListActivityTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        signIn();
        // the app's start: its upload service reloads the saved queue before the user can add to it
        settle();
    }

    /** The upload progress screen as the progress notification opens it (through StartupActivity). */
    private UploadItemListActivity openList() {
        Intent intent = new Intent(app, UploadItemListActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS");
        return (UploadItemListActivity) host.start(intent);
    }

    private ListView list(UploadItemListActivity activity) {
        // Idling the main looper first finishes pending adapter updates and layout before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.uploadItemList_listView);
    }

    /** The file name and status that the row shows. */
    private String row(UploadItemListActivity activity, int position) {
        ListView list = list(activity);
        // getChildAt counts only visible rows, so the position is shifted by the first visible
        // position; a row scrolled out of view gives null and throws.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Gives a string such as "IMG_0010.jpg: Uploaded", the form the tests compare against.
        return ((TextView) row.findViewById(R.id.uploadItemList_item_fileName)).getText() + ": "
                + ((TextView) row.findViewById(R.id.uploadItemList_item_status)).getText();
    }

    private void tap(UploadItemListActivity activity, int position) {
        ListView list = list(activity);
        // Unlike row, this uses position directly as the child index, which is correct only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the item dialog's action list; returns the dialog's message. */
    private String chooseInDialog(String action) {
        // Takes the latest dialog Robolectric recorded, so it must be called right after the tap
        // that opens one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, because choosing an action may close the dialog.
        String message = ((TextView) dialog.findViewById(R.id.failed_dialog_message)).getText().toString();
        ListView actions = dialog.findViewById(R.id.failed_dialog_list);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Matches the adapter's items, so action must equal a shown label such as "Retry" or
            // "Cancel upload".
            if (action.equals(actions.getAdapter().getItem(i))) {
                // A null view: the click is driven by position and id only.
                actions.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return message;
            }
        }
        // Throws instead of returning null, so a missing action fails with its name.
        throw new AssertionError("no " + action + " in the dialog");
    }

    @Test
    public void failedUploadIsRetriedFromTheListAndAnUploadedOneOpensTheCalendar() throws Exception {
        File small = Photos.camera("IMG_0010.jpg", 64, 64, 0x3366cc);
        File large = Photos.camera("IMG_0011.jpg", 640, 480, 0xcc3366);
        Store.User me = server.store.testUser;
        // Leaves room for the small file plus 10 bytes, so the small one fits and the 640 x 480
        // one is refused for lack of storage.
        me.maxStorage = server.store.usedSpace(me) + small.length() + 10;

        UploadHelper.startUploadItems(app, Photos.asItems(small, large));
        // Waits for the small file's bytes, the end of the run and an error item together, so both
        // rows below already show their final status.
        assertTrue(servicesRunUntil(() -> server.store.usedSpace(me) > 0 && !UploadModelHelper.isManualUploading(app)
                && UploadModelHelper.hasErrorManualUploadItem(app)));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0010.jpg: Uploaded", row(activity, 0));
        assertEquals("IMG_0011.jpg: Upload failed", row(activity, 1));

        tap(activity, 1);
        // Raised to 5L << 30 = 5368709120 bytes only after the tap, while the dialog still shows
        // the storage error.
        me.maxStorage = 5L << 30;
        assertEquals("There is not enough storage space on the server.", chooseInDialog("Retry"));
        assertTrue(servicesRunUntil(() -> liveItemsNamed("IMG_0011.jpg") == 1 && !UploadModelHelper.isManualUploading(app)));
        assertEquals("IMG_0011.jpg: Uploaded", row(activity, 1));

        tap(activity, 0);
        // Tapping an uploaded row starts StartupActivity with the show-calendar action and the
        // item's id, not the calendar itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR", next.getAction());
        String uploadedId = next.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_ITEM_ID");
        assertEquals("IMG_0010.jpg", server.store.items.get(uploadedId).fileName);
    }

    @Test
    public void itemWhoseCollectionIsGoneIsAddedToAllOnlyAndCanBeCancelled() throws Exception {
        File photo = Photos.camera("IMG_0012.jpg", 64, 64, 0x33cc66);

        // No collection in the store has the id c-gone, so the item fails for its collection; the
        // dialog text and the final live count show it still reached the library.
        UploadHelper.startUploadItemsToSsCollection(app, Photos.asItems(photo), "c-gone");
        assertTrue(servicesRunUntil(() -> UploadModelHelper.hasErrorManualUploadItem(app)
                && !UploadModelHelper.isManualUploading(app)));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0012.jpg: Upload failed", row(activity, 0));
        tap(activity, 0);
        // The message is the not-found string and the added-only-to-all string joined by a
        // newline.
        assertEquals(app.getString(R.string.str_error_ss_ssnotfound) + "\n"
                + app.getString(R.string.str_error_general_addedonlytoall), chooseInDialog("Cancel upload"));

        // Cancelling removes the row, while the copy already uploaded to the library stays, as one
        // live item.
        assertEquals(0, list(activity).getAdapter().getCount());
        assertTrue(liveItemsNamed("IMG_0012.jpg") == 1);
    }

    @Test
    public void itemsRefusedForAnExpiredSignInAskTheUserToSignInAgain() throws Exception {
        File photo = Photos.camera("IMG_0013.jpg", 64, 64, 0x6633cc);
        synchronized (server.store) {
            // All tokens are cleared under the store lock, so requests made with the app's current
            // sign-in no longer match a stored token.
            server.store.tokens.clear();
        }

        UploadHelper.startUploadItems(app, Photos.asItems(photo));
        assertTrue(servicesRunUntil(() -> UploadModelHelper.hasErrorManualUploadItem(app)
                && !UploadModelHelper.isManualUploading(app)));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0013.jpg: Upload failed", row(activity, 0));
        tap(activity, 0);
        // The sign-in message is formatted with the service's name string as its argument.
        assertEquals(app.getString(R.string.str_error_upload_pleasesignin,
                app.getString(R.string.str_common_pm_playmemoriesonline)), chooseInDialog("Cancel upload"));
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowsProgressBarHalfwayIsFilledHalfway() {
        // the bar of an uploading row, 200 px wide, at 50 %
        HorizontalProgressBar bar = new HorizontalProgressBar(app);
        // Laid out by hand to 200 x 4 because the bar is in no window; NATIVE graphics mode makes
        // draw produce real pixels.
        bar.layout(0, 0, 200, 4);
        bar.setProgress(50);
        Bitmap shot = Bitmap.createBitmap(200, 4, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));

        int fore = app.getResources().getColor(R.color.progress_bar_fore);
        // At 50 percent the fill covers pixels 0 to 99, so x 99 is the last filled pixel and x 150
        // is in the empty half; y 2 is mid-height.
        assertEquals(fore, shot.getPixel(99, 2));
        assertNotEquals(fore, shot.getPixel(150, 2));
    }
}
