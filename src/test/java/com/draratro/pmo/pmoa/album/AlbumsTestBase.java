package com.draratro.pmo.pmoa.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * Signed-in start for the album and viewer tests, and the user's taps on the app's own views:
 * action bar buttons, the overflow menu dialog, list rows.
 */
public abstract class AlbumsTestBase extends StandInBase {

    protected Host host;

    @Before
    public void signedIn() throws Exception {
        server.store.reset();
        signIn();
        host = new Host();
    }

    /** Starts a screen with the intent another screen of the app builds, and lets the host bring it up. */
    protected Activity open(Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.run();
    }

    protected static Store.Album addAlbum(Store.User owner, String name, Store.Item... items) {
        Store store = server.store;
        synchronized (store) {
            Store.Album album = new Store.Album();
            album.id = "a-" + name.toLowerCase().replace(' ', '-');
            album.ownerId = owner.id;
            album.name = name;
            for (Store.Item item : items) {
                album.items.put(item.id, new Date());
            }
            store.albums.put(album.id, album);
            return album;
        }
    }

    protected static List<Store.Item> itemsOf(Store.User owner) {
        synchronized (server.store) {
            List<Store.Item> list = new ArrayList<>();
            for (Store.Item item : server.store.items.values()) {
                if (item.ownerId.equals(owner.id) && item.live()) {
                    list.add(item);
                }
            }
            return list;
        }
    }

    protected static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The shown TextView with exactly this text, in the showing dialog or else the activity. */
    protected static TextView text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        root(activity).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return (TextView) v;
            }
        }
        return null;
    }

    protected static boolean shows(Activity activity, String text) {
        return text(activity, text) != null;
    }

    /** Taps a menu item as the user does: its action bar button, or the overflow button and then the item in the dialog. */
    protected static void tapMenu(Activity activity, String title) {
        View bar = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (v.isShown() && v instanceof ImageButton) {
                v.performClick();
                return;
            }
        }
        ImageButton overflow = overflowButton(bar);
        if (overflow == null) {
            dump(bar, "");
            throw new AssertionError("no menu item " + title);
        }
        overflow.performClick();
        TextView item = text(activity, title);
        if (item == null) {
            dump(bar, "");
            dump(root(activity), "D ");
            throw new AssertionError("no menu item " + title);
        }
        ((View) item.getParent()).performClick();
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " shown=" + v.isShown() + " cd=" + v.getContentDescription()
                + (v instanceof TextView ? " text=" + ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /** The overflow button: the last action bar button without a description (the first is the app icon). */
    private static ImageButton overflowButton(View view) {
        ImageButton last = null;
        if (view instanceof ImageButton && view.isShown() && "".contentEquals(
                view.getContentDescription() == null ? "" : view.getContentDescription())) {
            last = (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton b = overflowButton(((ViewGroup) view).getChildAt(i));
                if (b != null) {
                    last = b;
                }
            }
        }
        return last;
    }

    /** Taps the button of the showing alert dialog that carries this text. */
    protected static void tapDialogButton(Activity activity, String label) {
        TextView button = text(activity, label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
    }
}
