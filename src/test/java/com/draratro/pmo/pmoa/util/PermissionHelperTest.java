package com.draratro.pmo.pmoa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The storage permission that the app asks for at launch, and its explanation when refused. */
public class PermissionHelperTest extends StandInBase {

    @Test
    public void refusedStoragePermissionLeadsToTheAppSettings() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.setEulaPpAgreed(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();

        // The system asks the user, who refuses.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Storage permission is needed", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Permissions > Storage"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        assertEquals("Tap the Back button to return to the app.", ShadowToast.getTextOfLatestToast());
    }
}
