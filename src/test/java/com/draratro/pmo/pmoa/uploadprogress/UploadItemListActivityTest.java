package com.draratro.pmo.pmoa.uploadprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.upload.UploadProcess;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/** The manual upload queue screen: statuses, and retry, cancel and open on the user's taps. */
public class UploadItemListActivityTest extends StandInBase {

    private Host host;

    @Before
    public void signedIn() throws Exception {
        UploadProcess.fresh();
        server.reset();
        signIn();
        host = new Host();
        assertTrue(until(() -> !UploadModelHelper.isManualUploading(context())));
    }

    @After
    public void endProcess() throws Exception {
        UploadProcess.fresh();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private boolean until(BooleanSupplier condition) {
        return waitFor(() -> {
            host.runServices();
            return condition.getAsBoolean();
        }, 30000);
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

    private static ArrayList<CommonItemDto> items(File... files) {
        ArrayList<CommonItemDto> list = new ArrayList<>();
        for (File f : files) {
            list.add(CommonItemDto.createFromFilePath(f.getPath(), 1, false, new Date().getTime()));
        }
        return list;
    }

    /** The upload progress screen as the progress notification opens it (through StartupActivity). */
    private static UploadItemListActivity openList() {
        Intent intent = new Intent(context(), UploadItemListActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS");
        return Robolectric.buildActivity(UploadItemListActivity.class, intent).setup().get();
    }

    private static ListView list(UploadItemListActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.uploadItemList_listView);
    }

    /** The file name and status that the row shows. */
    private static String row(UploadItemListActivity activity, int position) {
        ListView list = list(activity);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.uploadItemList_item_fileName)).getText() + ": "
                + ((TextView) row.findViewById(R.id.uploadItemList_item_status)).getText();
    }

    private static void tap(UploadItemListActivity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the item dialog's action list; returns the dialog's message. */
    private static String chooseInDialog(String action) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(R.id.failed_dialog_message)).getText().toString();
        ListView actions = dialog.findViewById(R.id.failed_dialog_list);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (action.equals(actions.getAdapter().getItem(i))) {
                actions.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return message;
            }
        }
        throw new AssertionError("no " + action + " in the dialog");
    }

    @Test
    public void failedUploadIsRetriedFromTheListAndAnUploadedOneOpensTheCalendar() throws Exception {
        File small = UploadProcess.photo("IMG_0010.jpg", 64, 64, 0x3366cc);
        File large = UploadProcess.photo("IMG_0011.jpg", 640, 480, 0xcc3366);
        Store.User me = server.store.testUser;
        me.maxStorage = server.store.usedSpace(me) + small.length() + 10;

        UploadHelper.startUploadItems(context(), items(small, large));
        assertTrue(until(() -> server.store.usedSpace(me) > 0 && !UploadModelHelper.isManualUploading(context())
                && UploadModelHelper.hasErrorManualUploadItem(context())));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0010.jpg: Uploaded", row(activity, 0));
        assertEquals("IMG_0011.jpg: Upload failed", row(activity, 1));

        tap(activity, 1);
        me.maxStorage = 5L << 30;
        assertEquals("There is not enough storage space on the server.", chooseInDialog("Retry"));
        assertTrue(until(() -> live("IMG_0011.jpg") && !UploadModelHelper.isManualUploading(context())));
        assertEquals("IMG_0011.jpg: Uploaded", row(activity, 1));

        tap(activity, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR", next.getAction());
        String uploadedId = next.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_ITEM_ID");
        assertEquals("IMG_0010.jpg", server.store.items.get(uploadedId).fileName);
    }

    @Test
    public void itemWhoseCollectionIsGoneIsAddedToAllOnlyAndCanBeCancelled() throws Exception {
        File photo = UploadProcess.photo("IMG_0012.jpg", 64, 64, 0x33cc66);

        UploadHelper.startUploadItemsToSsCollection(context(), items(photo), "c-gone");
        assertTrue(until(() -> UploadModelHelper.hasErrorManualUploadItem(context())
                && !UploadModelHelper.isManualUploading(context())));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0012.jpg: Upload failed", row(activity, 0));
        tap(activity, 0);
        assertEquals(context().getString(R.string.str_error_ss_ssnotfound) + "\n"
                + context().getString(R.string.str_error_general_addedonlytoall), chooseInDialog("Cancel upload"));

        assertEquals(0, list(activity).getAdapter().getCount());
        assertTrue(live("IMG_0012.jpg"));
    }

    @Test
    public void itemsRefusedForAnExpiredSignInAskTheUserToSignInAgain() throws Exception {
        File photo = UploadProcess.photo("IMG_0013.jpg", 64, 64, 0x6633cc);
        synchronized (server.store) {
            server.store.tokens.clear();
        }

        UploadHelper.startUploadItems(context(), items(photo));
        assertTrue(until(() -> UploadModelHelper.hasErrorManualUploadItem(context())
                && !UploadModelHelper.isManualUploading(context())));

        UploadItemListActivity activity = openList();
        assertEquals("IMG_0013.jpg: Upload failed", row(activity, 0));
        tap(activity, 0);
        assertEquals(context().getString(R.string.str_error_upload_pleasesignin,
                context().getString(R.string.str_common_pm_playmemoriesonline)), chooseInDialog("Cancel upload"));
        assertEquals(0, list(activity).getAdapter().getCount());
    }
}
