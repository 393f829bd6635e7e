package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's taps on the app's own action bar and dialogs. */
final class Ui {

    private Ui() {
    }

    /** Taps the action bar's menu item with this title: its button, or the overflow menu's entry. */
    static void menu(Activity activity, String title) {
        assertTrue("no menu item " + title, StandInBase.waitFor(() -> tryMenu(activity, title), 10000));
    }

    private static boolean tryMenu(Activity activity, String title) {
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!found.isEmpty()) {
            found.get(0).performClick();
            return true;
        }
        View overflow = overflowButton(decor);
        if (overflow == null) {
            return false;
        }
        Dialog before = ShadowDialog.getLatestDialog();
        overflow.performClick();
        shadowOf(activity.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        if (menu == null || menu == before || !menu.isShowing()) {
            return false;
        }
        menu.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            menu.dismiss();
            return false;
        }
        ((View) found.get(0).getParent()).performClick();
        return true;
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

    /** The collection list, as the dashboard opens it. */
    static Activity openList(Host host) {
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), SsCollectionListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.run();
    }

    /** A collection's screen (as the list opens it), once its action bar is built. */
    static Activity openDetail(Host host, String collectionId) {
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), SsCollectionDetailActivity.class)
                        .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity detail = host.run();
        assertTrue(StandInBase.waitFor(() -> overflowButton(detail.getWindow().getDecorView()) != null, 10000));
        return detail;
    }

    /** Presses a button of the alert dialog on screen. */
    static void press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }
}
