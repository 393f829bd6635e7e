package com.draratro.pmo.pmoa.sscollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.view.ViewParent;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowDialog;

/** The user's taps on the app's own action bar and dialogs. */
final class Ui {

    private Ui() {
    }

    /** Taps the action bar's menu item with this title: its button, or the overflow menu's entry. */
    static void menu(Activity activity, String title) {
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!found.isEmpty()) {
            found.get(0).performClick();
            return;
        }
        overflowButton(decor).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Dialog overflow = ShadowDialog.getLatestDialog();
        overflow.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ViewParent row = found.get(0).getParent();
        ((View) row).performClick();
    }

    /** The action bar's overflow button: the last untitled image button of the bar. */
    static View overflowButton(View view) {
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

    /** Presses a button of the alert dialog on screen. */
    static void press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
    }
}
