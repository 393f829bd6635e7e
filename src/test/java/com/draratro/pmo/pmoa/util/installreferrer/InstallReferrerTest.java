/*
 * Checks when the INSTALL_REFERRER broadcast's referrer is reported to analytics. Reports are
 * counted as log lines under the tag Analytics that contain referrer= followed by REFERRER, as
 * captured by Robolectric's ShadowLog. The referrer is saved for each PreferenceStore.ReferrerUse.
 * The FOR_INSTALL copy is gone after its single report, while the FOR_SIGN_IN copy stays.
 */
package com.draratro.pmo.pmoa.util.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The store's install referrer: kept until the user agrees to the terms, then reported once. */
public class InstallReferrerTest extends StandInBase {

    /**
     * The referrer as the store's broadcast carries it; matching uses this exact text.
     */
    private static final String REFERRER = "utm_source=store&utm_campaign=spring";

    @Before
    public void freshProcess() throws Exception {
        // Empties the captured log so each test counts reports from zero.
        ShadowLog.clear();
    }

    private static List<String> analyticsHitsWithReferrer() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg)
                .filter(m -> m.contains("referrer=" + REFERRER)).collect(Collectors.toList());
    }

    @Test
    public void referrerIsKeptUntilAgreementThenReportedOnce() throws Exception {
        // the store's broadcast after installing, before the first start
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(app, InstallReferrerReceiver.class)
                .putExtra("referrer", REFERRER));
        // saved for the install report, then for the sign-in report
        assertTrue(servicesRunUntil(() -> InstallReferrerHelper.restoreInstallReferrer(app,
                PreferenceStore.ReferrerUse.FOR_SIGN_IN) != null));
        // No report yet, because the user has not agreed.
        assertTrue(analyticsHitsWithReferrer().isEmpty());

        // the user agrees on the get-started screen
        Activity getStarted = host.open(new Intent(app, GetStartedActivity.class));
        getStarted.findViewById(R.id.btn_agree_and_start).performClick();
        // host.run lets the work started by the agree click finish before the reports are counted.
        host.run();

        List<String> hits = analyticsHitsWithReferrer();
        assertEquals(1, hits.size());
        // The single report must be the one sent for the Agree screen.
        assertTrue(hits.get(0).contains("screenName=Agree"));
        assertNull(InstallReferrerHelper.restoreInstallReferrer(app, PreferenceStore.ReferrerUse.FOR_INSTALL));
        // the sign-in report still has its copy
        assertEquals(REFERRER, InstallReferrerHelper.restoreInstallReferrer(app, PreferenceStore.ReferrerUse.FOR_SIGN_IN));
    }

    @Test
    public void referrerArrivingAfterAgreementIsReportedAtOnce() throws Exception {
        // Agreement is stored before the broadcast arrives, so the referrer is reported without
        // waiting for the get-started screen.
        PreferenceStore.setEulaPpAgreed(app);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(app, InstallReferrerReceiver.class)
                .putExtra("referrer", REFERRER));

        // reported, then removed as sent
        assertTrue(servicesRunUntil(() -> analyticsHitsWithReferrer().size() == 1
                && InstallReferrerHelper.restoreInstallReferrer(app, PreferenceStore.ReferrerUse.FOR_INSTALL) == null));
    }
}
