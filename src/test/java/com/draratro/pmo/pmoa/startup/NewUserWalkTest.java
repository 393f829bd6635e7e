/*
 * Walks a new user's first start by taps and typed text, and checks the class of each screen the
 * host runs next. The system permission request is answered through the host, and the sign-in page
 * in the WebView is filled and submitted through the host as well. At the end, the stored account
 * id and app settings must match what was done along the way.
 */
package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.startup.allsyncsetup.AllSyncSetupActivity;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.startup.introdcution.IntroductionActivity;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;

/** A new user's first start, by taps and typed text: terms, introduction, sign-in, auto upload, dashboard. */
public class NewUserWalkTest extends StandInBase {

    @Test
    public void newUserReachesTheDashboard() throws Exception {
        host.launch();

        Activity screen = host.run();
        assertEquals(GetStartedActivity.class, screen.getClass());
        // Agreeing is expected to trigger the system's storage permission request.
        screen.findViewById(R.id.btn_agree_and_start).performClick();

        // The system asks for storage access; the user allows it.
        host.run();
        // The last intent sent outside the app must be the permission request, and the user grants
        // it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                host.external.get(host.external.size() - 1).getAction());
        host.answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, true);

        screen = host.run();
        assertEquals(IntroductionActivity.class, screen.getClass());
        View splash = screen.findViewById(R.id.view_splash);
        // The splash must be gone before the page buttons are tapped.
        assertTrue(waitFor(() -> splash.getVisibility() == View.GONE, 10000));
        // Three "next" taps, each followed by idling the main looper, go through the introduction
        // to the sign-in screen.
        for (int page = 0; page < 3; page++) {
            screen.findViewById(R.id.btn_next).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        screen = host.run();
        assertEquals(NpLoginActivity.class, screen.getClass());
        WebView login = screen.findViewById(R.id.webview_login);
        // Loads the sign-in page in the WebView and submits the test user's e-mail; a successful
        // sign-in finishes this screen.
        host.browse(login);
        assertTrue(host.page(login).contains("Sign in"));
        host.submitForm(login, "email", server.store.testUser.email);
        Activity signIn = screen;
        assertTrue("sign-in did not finish", waitFor(signIn::isFinishing, 10000));

        screen = host.run();
        assertEquals(AllSyncSetupActivity.class, screen.getClass());
        // The signed-in account now holds the test user's id.
        assertEquals(server.store.testUser.id, AccountManager.getMyUserId(screen));
        Switch allSync = screen.findViewById(R.id.switch_all_sync);
        // Turning auto upload off here must leave it off in the settings, together with the record
        // that the setup screen was shown.
        allSync.setChecked(false);
        screen.findViewById(R.id.btn_done).performClick();

        screen = host.run();
        assertEquals(DashboardActivity.class, screen.getClass());
        AppSettingStore settings = AppSettingStore.getInstance(screen);
        assertTrue(settings.hasAllSyncSetupDisplayed());
        assertEquals(false, settings.isAutoUploadEnbled());
    }
}
