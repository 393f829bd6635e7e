package com.draratro.pmo.pmoa.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CalTrialTest extends StandInBase {
    static Object f(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) { try { java.lang.reflect.Field fl = c.getDeclaredField(name); fl.setAccessible(true); return fl.get(o); } catch (NoSuchFieldException e) { c = c.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void trial() throws Exception {
        server.store.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        signIn();
        Host host = new Host();
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity c = host.next();
        for (int k = 0; k < 4; k++) { waitFor(() -> false, 1500); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); }
        Object resolver = f(c, "mCalendarItemResolver");
        Object cal = f(resolver, "mCalendar");
        System.out.println("TRIAL cal=" + cal + " fields:");
        for (java.lang.reflect.Field fl : cal.getClass().getDeclaredFields()) { fl.setAccessible(true); if (!java.lang.reflect.Modifier.isStatic(fl.getModifiers())) System.out.println("TRIAL   " + fl.getName() + "=" + fl.get(cal)); }
        Object ad = f(c, "mCalendarListAdapter");
        System.out.println("TRIAL groups=" + ((android.widget.ExpandableListAdapter) ad).getGroupCount());
        System.out.println("TRIAL progress=" + c.findViewById(jp.co.draratro.tablet.PersonalSpace.R.id.loadingProgress).getVisibility());
        android.widget.ExpandableListView lv = c.findViewById(jp.co.draratro.tablet.PersonalSpace.R.id.calendarListView);
        System.out.println("TRIAL lv count=" + lv.getCount() + " children=" + lv.getChildCount() + " first=" + lv.getFirstVisiblePosition() + " adapterCount=" + lv.getAdapter().getCount() + " lastW=" + f(ad, "mLastViewWidth"));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        for (int k = 0; k < 4; k++) { waitFor(() -> false, 1000); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); }
        System.out.println("TRIAL after expand count=" + lv.getCount() + " children=" + lv.getChildCount());
        DashTrialTest.dump(lv, "");
        try { View g = ((android.widget.ExpandableListAdapter) ad).getGroupView(0, false, null, lv); System.out.println("TRIAL g0=" + g); if (g != null) DashTrialTest.dump(g, "g "); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
