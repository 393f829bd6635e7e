/*
 * Checks StartupActivity's first routing decision for several ways of starting the app.
 * Host.launch and Host.start create only the launcher without running what it asks for. Each test
 * can therefore read the single next-started intent through Robolectric's shadow. The cases are a
 * fresh launch, the logout-by-expiry action, a share of an unsupported file and an outdated app
 * version.
 */
package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's routing: what it opens for each way the app is started. */
public class StartupActivityTest extends StandInBase {

    /**
     * Takes the next recorded started-activity intent and returns its class name, or null when the
     * launcher started nothing. Callers compare it with Class.getName.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensGetStartedForANewUser() {
        // Launches through the manifest's launcher intent with no saved state, as a new user
        // would.
        Activity activity = host.launch();

        assertEquals(GetStartedActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void expiredSessionGoesStraightToSignIn() {
        Intent intent = new Intent(app, StartupActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_LOGOUT_BY_EXPIRED");
        Activity activity = host.start(intent);

        assertEquals(NpLoginActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void sharingOnlyUnsupportedFilesEndsWithAMessage() throws Exception {
        // A text file in the cache directory stands in for a shared file whose format the app
        // cannot upload.
        File text = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a photo".getBytes("UTF-8"));
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(app, StartupActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text));
        Activity activity = host.start(intent);

        // The message counts the one rejected item. With nothing left to upload, no screen follows
        // and the launcher finishes itself.
        assertEquals("1 item could not be uploaded because the format is not supported.",
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outdatedAppAsksForUpdateAndCloses() {
        // A previous version check left a minimum version above this app's.
        PreferenceStore.saveLatestAvailableAppVersion(app, 999999);
        Activity activity = host.launch();

        assertNull(nextStarted(activity));
        // The failure dialog is the app's own layout, with a message view and a list of choices;
        // row 1 is Close app.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(R.id.failed_dialog_message);
        assertEquals(app.getString(R.string.str_error_general_appnotavailable), message.getText().toString());
        ListView choices = dialog.findViewById(R.id.failed_dialog_list);
        assertEquals("Close app", choices.getAdapter().getItem(1));
        shadowOf(choices).performItemClick(1);

        // Choosing Close app finishes the launcher.
        assertTrue(activity.isFinishing());
    }
}
