/*
 * Drives sign-in through NpLoginActivity's WebView, with the Host acting as the browser that
 * fetches the page and submits its form. One test puts the server into maintenance, checks the
 * message and the splash, then restores service and retries with a tap. The other revokes every
 * token under an open settings screen and checks that the app returns to sign-in. Changes to
 * server.store are made while holding its monitor.
 */
package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through the stand-in's page, its failures and retry, and the way back to it on token expiry. */
public class SignInTest extends StandInBase {

    private void signInOnThePage(Activity login) throws Exception {
        // browse fetches the URL the activity last loaded into the WebView. submitForm then fills
        // the page's first form with the user's email and hands the resulting navigation back to
        // the WebView's client.
        WebView page = login.findViewById(R.id.webview_login);
        host.browse(page);
        host.submitForm(page, "email", server.store.testUser.email);
    }

    @Test
    public void failedServerCheckShowsMessageAndATapRetries() throws Exception {
        Activity login = host.open(new Intent(app, NpLoginActivity.class));
        View splash = login.findViewById(R.id.splash_baseLayout);
        synchronized (server.store) {
            // Set before signing in, so the check that follows a sign-in reports maintenance.
            server.store.appStatus = "maintenance";
        }
        signInOnThePage(login);
        assertTrue(waitFor(() -> "The server is under maintenance. Please try again later."
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The failure leaves the login screen open with its splash showing; that splash is the
        // view a tap restarts from.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertFalse(login.isFinishing());
        synchronized (server.store) {
            server.store.appStatus = "available";
        }

        // A tap on the restart view signs in again.
        splash.performClick();
        // After the tap the page is browsed again from the URL the activity last loaded.
        signInOnThePage(login);
        assertTrue(waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful retry finishes the login screen with RESULT_OK and leaves the user's id
        // stored in the account.
        assertEquals(server.store.testUser.id, AccountManager.getMyUserId(app));
    }

    @Test
    public void expiredTokenLeadsBackToSignInWithAMessage() throws Exception {
        signIn();
        Activity settings = host.open(new Intent(app, SettingsActivity.class));
        // pending is false once no activity is finishing and no activity or service start is
        // queued.
        assertTrue(waitFor(() -> !host.pending(), 15000));
        settle(); // the screen's own first request is done

        // The server forgets the session; the screen's next call comes back 401.
        synchronized (server.store) {
            server.store.tokens.clear();
        }
        settings.findViewById(R.id.actionbar_item_refresh).performClick();
        assertTrue(waitFor(settings::isFinishing, 15000));

        // run settles the finished settings screen and starts the screen the app asked for next.
        Activity next = host.run();
        assertEquals(NpLoginActivity.class, next.getClass());
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }
}
