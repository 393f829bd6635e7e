package com.draratro.pmo.pmoa.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

/**
 * Signed-in start for the album and viewer tests, and the user's taps on the app's own views:
 * action bar buttons, the overflow menu dialog, list rows.
 */
public abstract class AlbumsTestBase extends StandInBase {

    /** The system's media scanner: registers each file and answers with a media URI (Robolectric's never answers). */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        public static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + scanned.size()));
                }
            }
        }
    }

    protected Host host;

    /** A JPEG photo of one colour, as a camera would save it. */
    protected static byte[] jpeg(int width, int height, int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb ^ (x * 3 + y));
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Before
    public void signedIn() throws Exception {
        signIn();
        host = new Host();
        MediaScanner.scanned.clear();
    }

    /** Starts a screen with the intent another screen of the app builds, and lets the host bring it up. */
    protected Activity open(Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.run();
    }

    /** The intent the dashboard's "my lists" (kind 1) and "friends" (kind 2) tiles build. */
    protected static Intent listIntent(int kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class);
        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID",
                kind == 1 ? R.string.str_common_pm_mylists : R.string.str_common_pm_friends);
        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", kind);
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
        return intent;
    }

    /** Taps the cover of the album row that shows this title. */
    protected static void tapAlbum(Activity list, String title) {
        View row = (View) text(list, title).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
    }

    /** Opens an album from the list screen of this kind (1 mine, 2 friends') by tapping its cover. */
    protected Activity openAlbum(int kind, String title) {
        Activity list = open(listIntent(kind));
        assertTrue(waitFor(() -> shows(list, title), 10000));
        tapAlbum(list, title);
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
        // As the user sees it: the items are on screen and the action bar's loading indicator
        // has stopped (the album's own details come in alongside the items).
        assertTrue(waitFor(() -> anyTagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id)
                && loaded(album), 10000));
        return album;
    }

    /** The action bar shows its refresh button again: no request of the screen is running. */
    protected static boolean loaded(Activity activity) {
        View refresh = activity.findViewById(R.id.actionbar_item_refresh);
        return refresh == null || refresh.isShown();
    }

    private static boolean anyTagged(View view, int key) {
        if (view.isShown() && view.getTag(key) != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (anyTagged(((ViewGroup) view).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps an item cell of the album grid. */
    protected static void tapItem(Activity album, String itemId) {
        assertTrue(waitFor(() -> tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, itemId) != null, 10000));
        tagged(album.getWindow().getDecorView(), R.id.tag_album_detail_item_id, itemId).performClick();
    }

    /** Waits (the app's requests run in the background) until the host shows a screen of this class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T await(Class<T> screen) {
        if (!waitFor(() -> screen.isInstance(host.run()), 10000)) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but the top is " + host.top());
        }
        return (T) host.top();
    }

    /** The share intent the app asked the system to send, before the host would start anything for it. */
    protected static Intent sent() {
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && (Intent.ACTION_SEND.equals(next.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) ? next : null;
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
            throw new AssertionError("no menu item " + title);
        }
        overflow.performClick();
        waitFor(() -> shows(activity, title), 2000);
        TextView item = text(activity, title);
        if (item == null) {
            throw new AssertionError("no menu item " + title);
        }
        ((View) item.getParent()).performClick();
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

    /** The shown view that carries this tag value (e.g. an item id on a grid cell). */
    protected static View tagged(View view, int key, Object value) {
        if (view.isShown() && value.equals(view.getTag(key))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = tagged(((ViewGroup) view).getChildAt(i), key, value);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the list row (in the showing dialog, else the screen) that shows this text. */
    protected static void tapRow(Activity activity, String label) {
        waitFor(() -> shows(activity, label), 2000);
        TextView row = text(activity, label);
        if (row == null) {
            throw new AssertionError("no row " + label);
        }
        View item = row;
        while (!(item.getParent() instanceof android.widget.ListView)) {
            item = (View) item.getParent();
        }
        android.widget.ListView list = (android.widget.ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** A finger tap at (x, y) in the view: down, up, and the double-tap wait that confirms a single tap. */
    protected static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Waits until the screen shows what `fresh` checks; a screen drawn from its cache first offers
     * the fresh data in the "tap to refresh" banner, which the user taps.
     */
    protected static boolean showsFresh(Activity activity, java.util.function.BooleanSupplier fresh) {
        String banner = "New items. Tap to refresh.";
        // Judged once the screen's requests are done (its loading indicator has stopped); the
        // banner is tapped whenever it shows.
        return waitFor(() -> {
            if (loaded(activity) && !fresh.getAsBoolean() && shows(activity, banner)) {
                text(activity, banner).performClick();
            }
            return loaded(activity) && fresh.getAsBoolean();
        }, 15000);
    }

    /** The device's back key. */
    protected static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    /** Taps the button of the showing alert dialog that carries this text. */
    protected static void tapDialogButton(Activity activity, String label) {
        waitFor(() -> shows(activity, label), 2000);
        TextView button = text(activity, label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
    }
}
