package com.draratro.pmo.pmoa.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DashTrialTest extends StandInBase {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println("TRIAL " + ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void trial() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server.store.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn();
        Host host = new Host();
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity a = host.next();
        waitFor(() -> false, 5000);
        System.out.println("TRIAL finishing=" + a.isFinishing() + " top=" + host.run());
        for (String f : new String[]{"mRecallPlaybackData","mIsRecallDataRequested","mRecallPlaybackStarted","mDashboardItems"}) {
            java.lang.reflect.Field fl = DashboardActivity.class.getDeclaredField(f); fl.setAccessible(true);
            System.out.println("TRIAL " + f + "=" + fl.get(a));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor(() -> false, 3000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        dump(a.getWindow().getDecorView(), "");
        ViewGroup table = a.findViewById(jp.co.draratro.tablet.PersonalSpace.R.id.dashboard_item_table);
        table.getChildAt(0).findViewById(jp.co.draratro.tablet.PersonalSpace.R.id.dashboard_tile_cover).performClick();
        Activity c = host.run();
        System.out.println("TRIAL cal " + c);
        for (int k = 0; k < 5; k++) { waitFor(() -> false, 1500); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); }
        c.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        c.getWindow().getDecorView().layout(0,0,320,470);
        dump(c.getWindow().getDecorView(), "");
    }
}
