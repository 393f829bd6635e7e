/*
 * Drives Settings and its sub screens as a signed-in user. Each test opens a screen through the
 * host, clicks views as the user would and advances the host to whatever activity that starts. It
 * then checks the server store, the account, or a freshly started copy of the screen. open goes
 * through host.open, while rereads use host.start, and idle drains the main looper so a dialog
 * click takes effect before the next check. The tests cover name editing, choosing an avatar from
 * the media store, signing out, auto and manual upload settings, notification switches and the
 * asset pages.
 */
package com.draratro.pmo.pmoa.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.common.CommonEditActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.settings.license.LicenseActivity;
import com.draratro.pmo.pmoa.settings.trademarks.TrademarksActivity;
import com.draratro.pmo.pmoa.startup.allsyncsetup.AllSyncSetupActivity;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.upload.UploadControlService;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and its sub screens, for a signed-in user. */
public class SettingsTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        // Every test needs an account, so signing in runs before each one.
        signIn();
    }

    /** Opens a screen as another screen would. */
    private Activity open(Class<? extends Activity> screen) {
        return host.open(new Intent(app, screen));
    }

    private static void idle() {
        // Runs whatever is queued on the main looper, so the effects of a dialog click are applied
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedNameIsSavedOnTheServer() {
        Activity settings = open(SettingsActivity.class);
        TextView name = settings.findViewById(R.id.settings_text_username);
        // The name shows up asynchronously, so the test waits for the seeded user's name before
        // editing.
        assertTrue(waitFor(() -> name.getText().toString().equals("Test User"), 15000));

        settings.findViewById(R.id.settings_edit_username).performClick();
        Activity edit = host.run();
        assertEquals(CommonEditActivity.class, edit.getClass());
        EditText first = edit.findViewById(R.id.commonEdit_singleLine);
        EditText last = edit.findViewById(R.id.commonEdit_singleLine2);
        // The edit screen is filled in with the current first name, and setText replaces it
        // instead of appending to it.
        assertEquals("Test", first.getText().toString());
        first.setText("Anna");
        last.setText("Smith");
        edit.findViewById(R.id.commonEdit_rightBtn).performClick();
        // Running the host returns from the edit screen to settings, where the new names must then
        // reach both the label and the server.
        host.run();

        assertTrue(waitFor(() -> name.getText().toString().equals("Anna Smith"), 15000));
        assertEquals("Anna", server.store.testUser.firstName);
        assertEquals("Smith", server.store.testUser.lastName);
    }

    @Test
    public void avatarIsChangedFromAPhotoOnTheDevice() throws Exception {
        // An 80 by 80 red photo is put in the media store so that the gallery has one item to
        // pick.
        MediaStoreProvider.add(Photos.camera("me.jpg", 80, 80, 0xff0000));
        Activity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.settings_avatarImageCover).performClick();
        Activity gallery = host.run();
        assertEquals(LocalGalleryActivity.class, gallery.getClass());
        Ui.pickFirstInGallery(gallery);
        host.run();

        // Only the avatar's arrival on the server is checked, within 10000 ms.
        assertTrue(waitFor(() -> server.store.testUser.avatar != null, 10000));
    }

    @Test
    public void signingOutReturnsToSignIn() {
        Activity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.settings_btn_signout).performClick();
        // The confirmation dialog's positive button must read "Sign out" before it is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Signing out must finish settings, land on the sign-in screen and drop the access token.
        assertTrue(waitFor(settings::isFinishing, 15000));
        assertEquals(NpLoginActivity.class, host.run().getClass());
        assertFalse(AccountManager.getInstance(app).hasAccessToken());
    }

    @Test
    public void autoUploadSettingsAreKept() {
        // The user has been through the first-run auto upload screen (auto upload left off).
        Activity setup = open(AllSyncSetupActivity.class);
        ((Switch) setup.findViewById(R.id.switch_all_sync)).setChecked(false);
        // Done stores the setup choice, so the settings screen below starts with auto upload off.
        setup.findViewById(R.id.btn_done).performClick();
        host.run();

        Activity allSync = open(AllSyncSettingsActivity.class);
        Switch onOff = allSync.findViewById(R.id.allsync_settings_allsync_switch);
        assertFalse(onOff.isChecked());
        // The "when" row stays disabled while auto upload is off, and switching it on enables the
        // row.
        assertFalse(allSync.findViewById(R.id.allsync_settings_allsync_when).isEnabled());
        onOff.performClick();
        assertTrue(allSync.findViewById(R.id.allsync_settings_allsync_when).isEnabled());
        // Turning auto upload on starts the upload control service; peek leaves the intent queued.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(UploadControlService.class.getName(), service.getComponent().getClassName());

        allSync.findViewById(R.id.allsync_settings_allsync_when).performClick();
        AlertDialog when = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the "when" dialog is the choice later shown as "Wi-Fi or mobile
        // network".
        shadowOf(when).clickOnItem(0);
        idle();
        allSync.findViewById(R.id.allsync_settings_allsync_charging).performClick();
        assertEquals("Wi-Fi or mobile network",
                ((TextView) allSync.findViewById(R.id.allsync_settings_allsync_when_desc)).getText().toString());

        // host.start builds a fresh activity, so these checks read the stored settings and not the
        // first screen's views.
        Activity again = host.start(new Intent(app, AllSyncSettingsActivity.class));
        assertTrue(((Switch) again.findViewById(R.id.allsync_settings_allsync_switch)).isChecked());
        assertEquals("Wi-Fi or mobile network",
                ((TextView) again.findViewById(R.id.allsync_settings_allsync_when_desc)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.allsync_settings_allsync_charging_check)).isChecked());
    }

    @Test
    public void manualUploadSizeIsChosenInTheDialog() {
        Activity manual = open(ManualUploadSettingsActivity.class);
        TextView size = manual.findViewById(R.id.manual_upload_settings_conversion_desc);
        assertEquals("Standard size", size.getText().toString());
        assertEquals("No items are waiting for upload.",
                ((TextView) manual.findViewById(R.id.manual_upload_settings_progress_desc)).getText().toString());

        manual.findViewById(R.id.manual_upload_settings_conversion_base).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choice dialog's view is its ListView; clicking item 1 must close the dialog and
        // switch the label to full size.
        ListView choices = (ListView) shadowOf(dialog).getView();
        assertNotNull(choices);
        shadowOf(choices).performItemClick(1);
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("Full size", size.getText().toString());
        // Settings shows the same size, so the choice was stored and not just displayed.
        Activity settings = host.start(new Intent(app, SettingsActivity.class));
        assertEquals("Full size", ((TextView) settings.findViewById(
                R.id.settings_manual_upload_setting_convert_size_text)).getText().toString());
    }

    @Test
    public void notificationSwitchesAreKept() {
        Activity screen = open(NotificationSettingsActivity.class);
        Switch recall = screen.findViewById(R.id.switch_recall_playback);
        boolean wasOn = recall.isChecked();
        // Flipping the switch once must send the new value to the pull notification service.
        recall.performClick();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PullNotificationService.class.getName(), service.getComponent().getClassName());
        // The default given to getBooleanExtra is wasOn, so a missing extra fails the check
        // instead of passing by chance.
        assertEquals(!wasOn, service.getBooleanExtra(
                "com.draratro.pmo.pmoa.notification.pullnotification.INTENT_KEY_PULL_NOTIF_USER_SETTING", wasOn));
        Activity again = host.start(new Intent(app, NotificationSettingsActivity.class));
        assertEquals(!wasOn, ((Switch) again.findViewById(R.id.switch_recall_playback)).isChecked());
    }

    @Test
    public void openingNotificationSettingsShowsTheSwitchesWithoutChangingThem() {
        // Only opening the screen: the switch must show on, and no started service may carry the
        // settings-changed action.
        Activity screen = host.start(new Intent(app, NotificationSettingsActivity.class));
        assertTrue(((Switch) screen.findViewById(R.id.switch_recall_playback)).isChecked());
        // getNextStartedService removes each intent it returns, so the loop drains the queue and
        // stops on null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(PullNotificationService.ACTION_ON_USER_SETTING_CHANGED.equals(started.getAction()));
        }
    }

    @Test
    public void licenseAndTrademarkPagesComeFromTheAssets() {
        Activity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.settings_license).performClick();
        Activity license = host.run();
        assertEquals(LicenseActivity.class, license.getClass());
        assertEquals("file:///android_asset/license.html", shadowOf(findWebView(license)).getLastLoadedUrl());
        // Finishing the license screen and running the host brings settings back to the top before
        // the next tap.
        license.finish();
        host.run();

        settings.findViewById(R.id.settings_trademarks).performClick();
        Activity trademarks = host.run();
        assertEquals(TrademarksActivity.class, trademarks.getClass());
        // Only the start of the trademarks URL is checked; the rest of the file name is left open.
        assertTrue(shadowOf(findWebView(trademarks)).getLastLoadedUrl()
                .startsWith("file:///android_asset/trademarks/Trademarks_"));
    }

    private static WebView findWebView(Activity activity) {
        // The filter accepts every WebView, so whichever one Ui.find returns is used.
        return Ui.find(activity.getWindow().getDecorView(), WebView.class, v -> true);
    }
}
