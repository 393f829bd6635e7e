package com.draratro.pmo.pmoa.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.FreshProcess;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The device and user side of the dashboard, calendar, recall and widget tests. */
public final class Screens {

    private Screens() {
    }

    /**
     * A returning user on a touch screen: a new process, signed in to the stand-in (fresh seed),
     * terms and introduction done, photo access granted.
     */
    public static void returningUser(server.StandInServer server) throws Exception {
        FreshProcess.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StandInBase.signIn();
        PreferenceStore.setEulaPpAgreed(app);
        PreferenceStore.setOobeDisplayed(app);
        AppSettingStore.getInstance(app).setAllSyncSetupDisplayed();
    }

    /**
     * Lets time pass on the device until the condition holds or `millis` of real time have passed
     * (the app's background threads work in real time; the main looper's clock runs ahead of it
     * in steps, so the app's delayed steps come due); returns whether the condition held.
     */
    public static boolean passUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lays the activity's window out at a phone's size, as the screen does before drawing. */
    public static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The shown text views under the view, in order. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the action bar's menu item with this title: its button, or the overflow menu's entry. */
    public static void menu(Activity activity, String title) {
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!found.isEmpty()) {
            found.get(0).performClick();
            return;
        }
        overflowButton(decor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog overflow = ShadowDialog.getLatestDialog();
        overflow.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ViewParent row = found.get(0).getParent();
        ((View) row).performClick();
    }

    private static View overflowButton(View view) {
        View found = null;
        if (view instanceof ImageButton && "".contentEquals(String.valueOf(view.getContentDescription()))) {
            found = view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = overflowButton(((ViewGroup) view).getChildAt(i));
                found = v == null ? found : v;
            }
        }
        return found;
    }
}
