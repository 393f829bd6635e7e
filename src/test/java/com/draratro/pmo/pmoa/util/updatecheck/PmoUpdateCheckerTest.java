package com.draratro.pmo.pmoa.util.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The version gate: the minimum version that the server's file names stops an older app. */
public class PmoUpdateCheckerTest extends StandInBase {

    @Test
    public void minimumVersionFromTheServerStopsTheNextLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A signed-in user whose app was installed two days ago.
        signIn();
        PreferenceStore.setEulaPpAgreed(app);
        PreferenceStore.setOobeDisplayed(app);
        AppSettingStore.getInstance(app).setAllSyncSetupDisplayed();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        server.store.minAppVersion = info.versionCode + 1;

        Host host = new Host();
        host.launch();
        assertTrue(host.run() instanceof DashboardActivity);
        // The dashboard fetched the minimum version in the background.
        assertTrue(waitFor(() -> PreferenceStore.restoreLatestAvailableAppVersion(app) == info.versionCode + 1, 10000));

        new Host().launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version of the app is available", shadowOf(dialog).getTitle().toString());
        // The user has agreed to the terms, so the measurement SDK got the screen, with the user's visitor id.
        String visitor = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(server.store.testUser.id.getBytes("UTF-8"))));
        assertTrue(ShadowLog.getLogsForTag("ADMS").stream()
                .anyMatch(l -> l.msg.startsWith("state UI-ERR-NEEDUPDATE ") && l.msg.contains("visitor=" + visitor + " ")));
    }
}
