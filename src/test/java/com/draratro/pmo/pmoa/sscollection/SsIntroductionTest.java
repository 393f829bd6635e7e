package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.draratro.pmo.pmoa.sscollection.introduction.SsIntroductionActivity;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

public class SsIntroductionTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        SelectiveShare.releaseInstance();
        signIn();
    }

    @Test
    public void introductionPagesThroughToGetStarted() {
        Host host = new Host();
        Activity list = Ui.openList(host);
        Ui.menu(list, "Introduction");
        Activity intro = host.run();
        assertTrue(intro instanceof SsIntroductionActivity);
        Button back = intro.findViewById(R.id.btn_back);
        Button next = intro.findViewById(R.id.btn_next);
        assertEquals(View.INVISIBLE, back.getVisibility());
        next.performClick();
        assertTrue(waitFor(() -> back.getVisibility() == View.VISIBLE, 2000));
        next.performClick();
        assertTrue(waitFor(() -> "Get started".contentEquals(next.getText()), 2000));
        next.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(host.run() == list);
    }
}
