/*
 * Checks what the application does when it starts, and the test-mode screens. The @Before step
 * drains the services queued by the sandbox's own start, so each test sees only the services
 * started by its own onCreate call. startedServices drains the queue again and labels each service
 * by its class name plus its action, if it has one. Tests set preferences and files before calling
 * app.onCreate(), so that the start reads them.
 */
package com.draratro.pmo.pmoa.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.developer.DeveloperSettingsActivity;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.tester.TestActivity;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.UploadControlService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

/** The application's start (data migration by version, the services it starts) and the test-mode screens. */
public class ApplicationTest extends StandInBase {

    @Before
    public void applicationStarted() throws Exception {
        while (shadowOf(app).getNextStartedService() != null) {
            // services asked for by the sandbox's own start of the application
        }
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A null action adds nothing, so a service started without one is listed by its bare
            // class name, which is the form the first test looks for.
            started.add(i.getComponent().getClassName() + (i.getAction() == null ? "" : " " + i.getAction()));
        }
        return started;
    }

    @Test
    public void firstStartRecordsTheVersionAndStartsItsServices() {
        // A fresh install: nothing stored yet.
        PreferenceStore.clearAllPreferences(app);
        app.onCreate();

        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(UploadControlService.class.getName()));
        assertTrue(started.toString(), started.contains(PullNotificationService.class.getName()
                + " com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_FIRSTLAUNCHED"));
        assertEquals(5400, PreferenceStore.restoreLastLaunchedAppVersion(app));
    }

    @Test
    public void updateFromOldVersionSkipsTheIntroductionForAKnownUser() {
        // What version 5.3 left: terms agreed and a signed-in user's cache.
        PreferenceStore.saveLastLaunchedAppVersion(app, 5300);
        PreferenceStore.setEulaPpAgreed(app);
        // mkdirs returns false if the directory already exists or cannot be made, so this assert
        // also fails on a leftover directory.
        assertTrue(new File(app.getFilesDir(), "u1/settings").mkdirs());
        app.onCreate();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.launch();
        assertEquals(NpLoginActivity.class, host.run().getClass());
    }

    @Test
    public void testModeScreensOpenByIntent() throws Exception {
        signIn();
        // An installed app is signed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
        Activity developer = host.start(new Intent(app, DeveloperSettingsActivity.class));
        PreferenceFragment settings = (PreferenceFragment) developer.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // The developer settings are a PreferenceFragment placed in android.R.id.content. Entries
        // are looked up by key, and the API server entry must name the test server's base URL.
        assertTrue(settings.findPreference("app_name").getTitle().toString().startsWith("Name: "));
        assertTrue(settings.findPreference("api_server").getSummary().toString().contains(server.baseUrl()));

        Activity test = host.start(new Intent(app, TestActivity.class));
        // The package line is matched exactly, including its four leading spaces.
        assertEquals("    Package: jp.co.draratro.tablet.PersonalSpace",
                ((TextView) test.findViewById(R.id.test_app_package)).getText().toString());
    }
}
