package com.draratro.pmo.pmoa.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first-run screens before sign-in: get started (terms), the EULA page, the introduction. */
public class StartupScreensTest extends StandInBase {

    private Host host;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
        server.reset();
        host = new Host();
    }

    @Test
    public void refusingStoragePermissionExplainsAndCloses() {
        host.launch();
        Activity getStarted = host.run();
        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        Activity startup = host.run();
        assertEquals(StartupActivity.class, startup.getClass());

        // The system asks for storage access; the user refuses.
        host.answer(Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { PackageManager.PERMISSION_DENIED }));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Close app", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.isFinishing());
    }

    @Test
    public void eulaLinkShowsTheAgreementPage() {
        host.launch();
        Activity getStarted = host.run();
        assertEquals(GetStartedActivity.class, getStarted.getClass());
        TextView agreement = getStarted.findViewById(R.id.txt_agreement);
        Spanned text = (Spanned) agreement.getText();
        int at = text.toString().indexOf(getStarted.getString(R.string.str_common_pm_eula));
        // The user taps the link.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(agreement);

        Activity eula = host.run();
        assertEquals(EulaActivity.class, eula.getClass());
        WebView page = eula.findViewById(R.id.webview_eula);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/eula/"));

        eula.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        assertEquals(getStarted, host.run());
    }

    @Test
    public void introductionShowsThreePagesThenFinishes() {
        IntroductionActivity intro = org.robolectric.Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        View splash = intro.findViewById(R.id.view_splash);
        assertTrue("OOBE images never came", waitFor(() -> splash.getVisibility() == View.GONE, 10000));

        ViewPager pager = intro.findViewById(R.id.viewpager_introduction);
        Button back = intro.findViewById(R.id.btn_back);
        Button next = intro.findViewById(R.id.btn_next);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Skip", back.getText().toString());

        next.performClick();
        assertTrue(waitFor(() -> pager.getCurrentItem() == 1, 2000));
        assertEquals("Back", back.getText().toString());
        next.performClick();
        assertTrue(waitFor(() -> pager.getCurrentItem() == 2, 2000));
        next.performClick();

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }
}
