package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.pmo.pmoa.startup.eula.EulaActivity;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.startup.introdcution.IntroductionActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first-run screens before sign-in: get started (terms), the EULA page, the introduction. */
public class StartupScreensTest extends StandInBase {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<StartupActivity> launch() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(StartupActivity.class, launch).setup();
    }

    /** Opens the screen the activity started, as the system does, and returns its controller. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The finished screen's result goes back to the screen below it, which then comes to the front. */
    private static void returnResult(Activity finished, ActivityController<? extends Activity> below) {
        assertTrue(finished.isFinishing());
        Intent started = shadowOf(below.get()).peekNextStartedActivityForResult() == null
                ? new Intent() : shadowOf(below.get()).getNextStartedActivityForResult().intent;
        below.pause().stop();
        shadowOf(below.get()).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        below.restart().start().resume();
    }

    @Test
    public void agreeingToTheTermsLeadsToTheIntroduction() {
        ActivityController<StartupActivity> startup = launch();
        GetStartedActivity getStarted = follow(startup.get(), GetStartedActivity.class).get();

        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(getStarted).getResultCode());
        returnResult(getStarted, startup);

        // The system asks for the storage permission; the user allows it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(startup.get()).getLastRequestedPermission().requestedPermissions[0]);
        startup.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startup.get().onRequestPermissionsResult(shadowOf(startup.get()).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        startup.resume();

        follow(startup.get(), IntroductionActivity.class);
    }

    @Test
    public void refusingStoragePermissionExplainsAndCancelCloses() {
        ActivityController<StartupActivity> startup = launch();
        GetStartedActivity getStarted = follow(startup.get(), GetStartedActivity.class).get();
        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        returnResult(getStarted, startup);

        startup.pause();
        startup.get().onRequestPermissionsResult(shadowOf(startup.get()).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        startup.resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close app", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.get().isFinishing());
    }

    @Test
    public void eulaLinkShowsTheAgreementPage() {
        GetStartedActivity getStarted = follow(launch().get(), GetStartedActivity.class).get();
        TextView agreement = getStarted.findViewById(R.id.txt_agreement);
        Spanned text = (Spanned) agreement.getText();
        String eula = getStarted.getString(R.string.str_common_pm_eula);
        int at = text.toString().indexOf(eula);
        ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
        links[0].onClick(agreement);

        EulaActivity eulaPage = follow(getStarted, EulaActivity.class).get();
        WebView page = eulaPage.findViewById(R.id.webview_eula);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/eula/"));

        eulaPage.findViewById(R.id.btn_back).performClick();
        assertTrue(eulaPage.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eulaPage).getResultCode());
    }

    @Test
    public void introductionShowsThreePagesThenFinishes() {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(context(), IntroductionActivity.class)).setup().get();
        View splash = intro.findViewById(R.id.view_splash);
        assertTrue("OOBE images never came", waitFor(() -> splash.getVisibility() == View.GONE, 10000));

        ViewPager pager = intro.findViewById(R.id.viewpager_introduction);
        Button back = intro.findViewById(R.id.btn_back);
        Button next = intro.findViewById(R.id.btn_next);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Skip", back.getText().toString());

        next.performClick();
        waitFor(() -> pager.getCurrentItem() == 1, 2000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Back", back.getText().toString());

        next.performClick();
        waitFor(() -> pager.getCurrentItem() == 2, 2000);
        assertEquals(2, pager.getCurrentItem());
        next.performClick();

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }
}
