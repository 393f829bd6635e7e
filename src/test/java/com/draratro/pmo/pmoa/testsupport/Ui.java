package com.draratro.pmo.pmoa.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

import jp.co.draratro.tablet.PersonalSpace.R;

/** What the user sees on the screen and does there: texts, taps on views, the action bar, dialogs, keys. */
public final class Ui {

    private Ui() {
    }

    /** The shown text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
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

    /** What is in front: the showing dialog's window, else the activity's. */
    public static View front(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The shown TextView with exactly this text under the view. */
    public static TextView text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return (TextView) v;
            }
        }
        return null;
    }

    /** The shown TextView with exactly this text, in the showing dialog or else the activity. */
    public static TextView text(Activity activity, String text) {
        return text(front(activity), text);
    }

    public static boolean shows(Activity activity, String text) {
        return text(activity, text) != null;
    }

    /** The first view of this type under the view (the view itself included) that passes the test. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<View> test) {
        if (type.isInstance(view) && test.test(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** In the local gallery: once its pictures show, taps the first (a cell that takes a tap) and then the next button. */
    public static void pickFirstInGallery(Activity gallery) {
        View table = gallery.findViewById(R.id.local_gallery_table);
        assertTrue("no picture", StandInBase.waitFor(() -> find(table, FrameLayout.class, View::hasOnClickListeners) != null, 15000));
        find(table, FrameLayout.class, View::hasOnClickListeners).performClick();
        gallery.findViewById(R.id.local_gallery_next_btn).performClick();
    }

    /** The shown view that carries this tag value (e.g. an item id on a grid cell). */
    public static View tagged(View view, int key, Object value) {
        return find(view, View.class, v -> v.isShown() && value.equals(v.getTag(key)));
    }

    /** The action bar shows its refresh button again: no request of the screen is running. */
    public static boolean loaded(Activity activity) {
        View refresh = activity.findViewById(R.id.actionbar_item_refresh);
        return refresh == null || refresh.isShown();
    }

    /** Taps the action bar's menu item with this title: its button, or the overflow button and then the item. */
    public static void menu(Activity activity, String title) {
        assertTrue("no menu item " + title, StandInBase.waitFor(() -> tryMenu(activity, title), 10000));
    }

    private static boolean tryMenu(Activity activity, String title) {
        View bar = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (v.isShown() && v instanceof ImageButton) {
                v.performClick();
                return true;
            }
        }
        View overflow = overflowButton(bar);
        if (overflow == null) {
            return false;
        }
        Dialog before = ShadowDialog.getLatestDialog();
        overflow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        if (menu == null || menu == before || !menu.isShowing()) {
            return false;
        }
        TextView item = text(menu.getWindow().getDecorView(), title);
        if (item == null) {
            menu.dismiss();
            return false;
        }
        ((View) item.getParent()).performClick();
        return true;
    }

    /**
     * The action bar's overflow button: its last shown button without a title, but not the app icon
     * (the row's first view, untitled too), which alone shows until the screen's menu is built.
     */
    public static ImageButton overflowButton(View view) {
        ImageButton last = null;
        if (view instanceof ImageButton && view.isShown() && ((ViewGroup) view.getParent()).getChildAt(0) != view
                && (view.getContentDescription() == null || view.getContentDescription().length() == 0)) {
            last = (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton b = overflowButton(((ViewGroup) view).getChildAt(i));
                last = b == null ? last : b;
            }
        }
        return last;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on screen. */
    public static void press(int which) {
        press((AlertDialog) ShadowDialog.getLatestDialog(), which);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button or text with this label (in the showing dialog, else the screen). */
    public static void tap(Activity activity, String label) {
        assertTrue("no " + label, StandInBase.waitFor(() -> shows(activity, label), 2000));
        text(activity, label).performClick();
    }

    /** Taps the list row (in the showing dialog, else the screen) that shows this text. */
    public static void tapRow(Activity activity, String label) {
        assertTrue("no row " + label, StandInBase.waitFor(() -> shows(activity, label), 2000));
        View item = text(activity, label);
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** A finger tap at (x, y) in the view: down, up, and the double-tap wait that confirms a single tap. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The device's back key. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
