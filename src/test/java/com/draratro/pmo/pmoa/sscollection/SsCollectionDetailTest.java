/*
 * Drives the shared collection detail screen against the in-process server's store. Setup creates
 * a collection the test user hosts, filled with the user's own items, and picks the joined
 * collection named "Party" out of the store. Each test acts through the overflow menu and dialog
 * buttons, then waits until both the screen and the store show the result. Every direct read or
 * write of the store sits inside synchronized (server.store). The helpers at the end find a list
 * row by its title, the first tappable view in a row, and the threads now running in an update
 * detector.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

public class SsCollectionDetailTest extends StandInBase {

    /**
     * Collection hosted by the test user; setup puts in every item the test user owns, keyed by
     * item id and stamped with the current time.
     */
    private Store.Collection mine;
    /**
     * Joined collection found by name in setup; it stays null if the store holds no collection
     * named "Party".
     */
    private Store.Collection party;

    @Before
    public void signedInHostingOneAndJoinedOne() throws Exception {
        signIn();
        synchronized (server.store) {
            mine = server.store.addCollection(server.store.testUser, "Mine", "");
            // Only items whose owner id matches the test user go in, and the item-id key means an
            // item is never added twice.
            for (Store.Item it : server.store.items.values()) {
                if (it.ownerId.equals(server.store.testUser.id)) {
                    mine.items.put(it.id, new Date());
                }
            }
            // Overwrites party on each match, so with several collections named "Party" the last
            // one in iteration order wins.
            for (Store.Collection c : server.store.collections.values()) {
                party = "Party".equals(c.name) ? c : party;
            }
        }
    }

    @Test
    public void hostDeletesTheCollection() {
        Activity list = CollectionScreens.openList(host);
        ListView rows = list.findViewById(R.id.ss_list);
        // Two rows are expected: the hosted "Mine" and the joined "Party".
        assertTrue(waitFor(() -> rows.getChildCount() == 2, 10000));
        row(rows, "Mine").findViewById(R.id.collection_cover).performClick();
        Activity detail = host.run();
        // Waiting for the overflow button makes sure the menu exists before Ui.menu tries to open
        // it.
        assertTrue(waitFor(() -> Ui.overflowButton(detail.getWindow().getDecorView()) != null, 10000));
        Ui.menu(detail, "Delete collection");
        // Confirms the delete dialog; the detail screen should then finish on its own.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(detail::isFinishing, 10000));
        synchronized (server.store) {
            assertFalse(server.store.collections.containsKey(mine.id));
        }
        // With the detail gone, the list must be back on top and reload down to the one joined
        // collection.
        assertTrue(host.run() == list);
        assertTrue(waitFor(() -> rows.getChildCount() == 1 && row(rows, "Party") != null, 10000));
    }

    @Test
    public void memberLeavesTheCollection() {
        Activity detail = CollectionScreens.openDetail(host, party.id);
        Ui.menu(detail, "Leave collection");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(detail::isFinishing, 10000));
        synchronized (server.store) {
            assertFalse(party.participants.containsKey(server.store.testUser.id));
        }
    }

    @Test
    public void hostRemovesASelectedItem() {
        Activity detail = CollectionScreens.openDetail(host, mine.id);
        ListView items = detail.findViewById(R.id.ss_detail);
        // The list needs more than two child rows so that the row at index 1 exists and holds an
        // item.
        assertTrue(waitFor(() -> items.getChildCount() > 2, 10000));
        Ui.menu(detail, "Select");
        // In select mode, tapping the row's first clickable view (its cover) marks that item for
        // removal.
        clickables((ViewGroup) items.getChildAt(1)).performClick();
        Ui.menu(detail, "Remove");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The collection opens with 3 items (see the count check in
        // updateDetectorFollowsTheScreen), so removing one leaves 2 in the store and a count label
        // starting with "2".
        assertTrue(waitFor(() -> mine.items.size() == 2, 10000));
        TextView count = detail.findViewById(R.id.collection_items);
        assertTrue(waitFor(() -> count.getText().toString().startsWith("2"), 10000));
    }

    @Test
    public void aDeletedCollectionSaysSoAndCloses() {
        synchronized (server.store) {
            // The collection is removed before the screen opens, so its load finds nothing; the
            // screen must show a dialog and finish once that dialog is confirmed.
            server.store.collections.remove(mine.id);
        }
        Activity detail = host.open(CollectionScreens.detailIntent(mine.id));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
    }

    /** The detector sees an item added elsewhere when the screen comes back, and stops with it. */
    @Test
    public void updateDetectorFollowsTheScreen() throws Exception {
        // Detector threads already alive, so that only the threads this screen starts are counted.
        Set<Thread> before = detectors();
        Activity detail = CollectionScreens.openDetail(host, mine.id);
        TextView count = detail.findViewById(R.id.collection_items);
        assertTrue(waitFor(() -> count.getText().toString().startsWith("3"), 10000));
        Set<Thread> polling = new HashSet<>();
        // polling collects new detector threads across retries and stops once at least one has
        // appeared.
        assertTrue(waitFor(() -> {
            polling.addAll(detectors());
            polling.removeAll(before);
            return !polling.isEmpty();
        }, 10000));

        Ui.menu(detail, "Collection details");
        Activity info = host.run();
        // With the info screen on top, every detector thread the detail started has to end.
        assertTrue(waitFor(() -> polling.stream().noneMatch(Thread::isAlive), 10000));
        // Adds a 64x48 JPEG item and moves modified forward while no detector runs, so the detail
        // can only see the change after it resumes.
        synchronized (server.store) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Store.Item added = server.store.addItem(server.store.testUser, "added.jpg", jpeg.toByteArray(), new Date());
            mine.items.put(added.id, new Date());
            mine.modified = new Date();
        }
        info.finish();
        assertTrue(host.run() == detail);
        // Finishing the info screen brings the detail back, and its count goes from 3 to 4.
        assertTrue(waitFor(() -> count.getText().toString().startsWith("4"), 10000));
    }

    /** The threads working in an update detector right now. */
    private static Set<Thread> detectors() {
        Set<Thread> found = new HashSet<>();
        // Walks every live thread's stack; a thread counts if any frame's class name ends with
        // ".SsUpdateDetector", so nested classes such as SsUpdateDetector$1 do not match, and the
        // set keeps a thread once even if it has several such frames.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().endsWith(".SsUpdateDetector")) {
                    found.add(t.getKey());
                }
            }
        }
        return found;
    }

    /**
     * Returns the first attached child whose collection_title text equals title exactly, or null;
     * rows that are not child views at the moment cannot be found.
     */
    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.collection_title);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of the row that reacts to a tap (an item's cover). */
    private static View clickables(ViewGroup row) {
        // The row itself is left out because it may have a click listener of its own.
        return Ui.find(row, View.class, v -> v != row && v.hasOnClickListeners());
    }
}
