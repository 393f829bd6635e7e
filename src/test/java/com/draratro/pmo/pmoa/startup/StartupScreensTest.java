/*
 * Walks a new user's first-run screens before sign-in, using the Host to play the system. The
 * launcher opens GetStartedActivity, and agreeing to the terms returns to the launcher, which asks
 * for storage permission. That request is not an app screen, so the Host records it in its
 * external list and keeps it as the target of the next answer. Refusing it shows a dialog whose
 * two buttons are tested separately. A third test follows the EULA link and comes back.
 */
package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.startup.eula.EulaActivity;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The first-run screens before sign-in: get started (terms), storage access, the EULA page (the introduction: NewUserWalkTest). */
public class StartupScreensTest extends StandInBase {

    /** The user agrees to the terms, and the system then asks for storage access: the user refuses. */
    private AlertDialog refuseStorageAccess() {
        host.launch();
        // launch starts only the launcher; run then carries out what it asked for, here the
        // get-started screen.
        Activity getStarted = host.run();
        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        // Agreeing finishes the get-started screen, and run settles it and resumes the launcher on
        // top.
        assertEquals(StartupActivity.class, host.run().getClass());
        // The last external intent must be the permission request, which Host.start recorded
        // because it names no activity of the app.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.external.get(host.external.size() - 1).getAction());
        // The refusal is delivered as RESULT_OK with a denied result, dispatched under the
        // permission-request name so the activity's permission-result handling runs.
        host.answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storage permission is needed", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Permissions > Storage"));
        return dialog;
    }

    @Test
    public void refusedStorageAccessCanBeGivenInTheAppSettings() {
        Ui.press(refuseStorageAccess(), DialogInterface.BUTTON_POSITIVE);

        // The settings screen belongs to the system, so its intent is read from the application's
        // queue rather than run by the Host.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI limits the settings screen to this app's details.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("Tap the Back button to return to the app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageAccessClosesTheApp() {
        AlertDialog dialog = refuseStorageAccess();
        assertEquals("Close app", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Ui.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Close app finishes the screen left on top after the refusal.
        assertTrue(host.top().isFinishing());
    }

    @Test
    public void eulaLinkShowsTheAgreementPage() {
        host.launch();
        Activity getStarted = host.run();
        assertEquals(GetStartedActivity.class, getStarted.getClass());
        TextView agreement = getStarted.findViewById(R.id.txt_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The EULA link is a span inside the agreement text; its position is found by searching
        // for the link string.
        int at = text.toString().indexOf(getStarted.getString(R.string.str_common_pm_eula));
        // The user taps the link.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(agreement);

        Activity eula = host.run();
        assertEquals(EulaActivity.class, eula.getClass());
        WebView page = eula.findViewById(R.id.webview_eula);
        // The agreement comes from the app's bundled assets, not from the network.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/eula/"));

        eula.findViewById(R.id.btn_back).performClick();
        // Back finishes the EULA screen with RESULT_CANCELED. run settles it, and the get-started
        // screen becomes the top again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        assertEquals(getStarted, host.run());
    }
}
