package com.draratro.pmo.pmoa.util.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.upload.UploadProcess;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The store's install referrer: kept until the user agrees to the terms, then reported once. */
public class InstallReferrerTest extends StandInBase {

    private static final String REFERRER = "utm_source=store&utm_campaign=spring";

    private Host host;

    @Before
    public void freshProcess() throws Exception {
        UploadProcess.fresh();
        server.reset();
        host = new Host();
        host.runServices();
        ShadowLog.clear();
    }

    @After
    public void endProcess() throws Exception {
        UploadProcess.fresh();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> analyticsHitsWithReferrer() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg)
                .filter(m -> m.contains("referrer=" + REFERRER)).collect(Collectors.toList());
    }

    @Test
    public void referrerIsKeptUntilAgreementThenReportedOnce() throws Exception {
        // the store's broadcast after installing, before the first start
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(context(), InstallReferrerReceiver.class)
                .putExtra("referrer", REFERRER));
        assertTrue(waitFor(() -> host.runServices() >= 0 && InstallReferrerHelper.restoreInstallReferrer(context(),
                PreferenceStore.ReferrerUse.FOR_INSTALL) != null, 5000));
        assertTrue(analyticsHitsWithReferrer().isEmpty());

        // the user agrees on the get-started screen
        context().startActivity(new Intent(context(), GetStartedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity getStarted = host.run();
        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        host.run();

        List<String> hits = analyticsHitsWithReferrer();
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).contains("screenName=Agree"));
        assertNull(InstallReferrerHelper.restoreInstallReferrer(context(), PreferenceStore.ReferrerUse.FOR_INSTALL));
        // the sign-in report still has its copy
        assertEquals(REFERRER, InstallReferrerHelper.restoreInstallReferrer(context(), PreferenceStore.ReferrerUse.FOR_SIGN_IN));
    }

    @Test
    public void referrerArrivingAfterAgreementIsReportedAtOnce() throws Exception {
        PreferenceStore.setEulaPpAgreed(context());
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(context(), InstallReferrerReceiver.class)
                .putExtra("referrer", REFERRER));

        assertTrue(waitFor(() -> host.runServices() >= 0 && analyticsHitsWithReferrer().size() == 1, 5000));
        assertNull(InstallReferrerHelper.restoreInstallReferrer(context(), PreferenceStore.ReferrerUse.FOR_INSTALL));
    }
}
