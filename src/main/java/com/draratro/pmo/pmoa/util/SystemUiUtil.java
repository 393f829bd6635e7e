/*
 * Static helpers that hide the status bar, action bar and navigation bar of an activity. Hiding
 * the action bar takes two steps: step 1 requests window features, which Android accepts only
 * before the content view is set, and step 2 hides the ActionBar object once it exists. Both
 * action-bar steps log and ignore a null activity, while the other helpers use their argument
 * directly.
 */
package com.draratro.pmo.pmoa.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SystemUiUtil {

    private static final String TAG = SystemUiUtil.class.getSimpleName();

    public static void hideStatusBar(Activity activity) {

        PmoLog.d(TAG);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @SuppressLint("NewApi")
    public static void hideActionBarStep1(Activity activity) {

        PmoLog.v(TAG);

        if (activity == null) {
            PmoLog.e(TAG, "activity == null");
        }
        else {
            // requestFeature must run before setContentView, or Android throws
            // AndroidRuntimeException.
            activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public static void hideActionBarStep2(Activity activity) {

        PmoLog.d(TAG);

        if (activity == null) {
            PmoLog.e(TAG, "activity == null");
        }
        else {
            ActionBar actionBar = activity.getActionBar();
            // getActionBar returns null when the window has no action bar, and then nothing is
            // hidden.
            if (!(actionBar == null)) {
                actionBar.hide();
            }
        }
    }

    @SuppressLint("NewApi")
    public static void hideNavigationBar(View view) {

        PmoLog.d(TAG);

        // On API 19 and above, immersive sticky mode hides the bars and lets a swipe bring them
        // back briefly. API 16–18 dims the bars and goes fullscreen, and older versions only dim
        // them.
        if (Build.VERSION.SDK_INT >= 19) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= 16) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }


    @SuppressLint("NewApi")
    public static void disableNavigationBar(View view) {

        PmoLog.d(TAG);

        // Only dims the system bars; it does not hide them.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
