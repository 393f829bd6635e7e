/*
 * Every test here starts signed in with the shared collections list open, where the test user's
 * only collection at the start is the joined "Party". Each step acts on a screen and then calls
 * host.run() to reach the activity that comes next. create() fills in and submits the
 * create-collection screen, which two tests use. leaveList and the reassignments of list let a
 * test close the list and open it again.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.introduction.SsIntroductionActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsCreateCollectionActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsInviteGuestsActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

import server.Store;

/** The shared collections list: its collections, a new one made from its menu, its introduction. */
public class SsCollectionListTest extends StandInBase {

    /**
     * The list screen under test; a test that reopens the list puts the new activity here.
     */
    private Activity list;

    @Before
    public void signedInOnTheList() throws Exception {
        signIn();
        list = CollectionScreens.openList(host);
    }

    @Test
    public void listShowsTheJoinedCollectionAndATapOpensIt() {
        ListView listView = list.findViewById(R.id.ss_list);
        // At first only the joined "Party" is listed.
        assertTrue(waitFor(() -> listView.getChildCount() == 1, 10000));
        assertEquals("Party", ((TextView) listView.getChildAt(0).findViewById(R.id.collection_title)).getText().toString());

        listView.getChildAt(0).findViewById(R.id.collection_cover).performClick();
        Activity detail = host.run();
        assertTrue(detail instanceof SsCollectionDetailActivity);
        ListView items = detail.findViewById(R.id.ss_detail);
        // The adapter must exist and hold more than two entries before the title is read.
        assertTrue(waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 2, 10000));
        assertEquals("Party", ((TextView) detail.findViewById(R.id.collection_title)).getText().toString());
    }

    /** A collection that the update check found while the list was open is listed on the next visit. */
    @Test
    public void collectionFoundByTheUpdateCheckIsListedOnTheNextVisit() {
        ListView first = list.findViewById(R.id.ss_list);
        assertTrue(waitFor(() -> first.getChildCount() == 1, 10000));
        leaveList();
        // The collection is added while no list screen is open, so only a later visit can pick it
        // up.
        server.store.addCollection(server.store.testUser, "Picnic", "");

        list = CollectionScreens.openList(host);
        // The second visit only settles and leaves; "Picnic" must then show on the third visit,
        // after the second visit's update check has seen it.
        settle();
        leaveList();

        list = CollectionScreens.openList(host);
        ListView listView = list.findViewById(R.id.ss_list);
        assertTrue(waitFor(() -> listView.getChildCount() == 2, 10000));
    }

    private void leaveList() {
        // Finishing the list, running the host and settling lets its teardown and pending work end
        // before the next step.
        list.finish();
        host.run();
        settle();
    }

    /** The user asks for a new collection from the list's menu and names it. */
    private Activity create(String title, String description) {
        Ui.menu(list, "Create collection");
        Activity create = host.run();
        assertTrue(create instanceof SsCreateCollectionActivity);
        ((EditText) create.findViewById(R.id.edit_title)).setText(title);
        ((EditText) create.findViewById(R.id.edit_desc)).setText(description);
        // Both fields are filled before the create button is tapped, so the request carries the
        // title and the description.
        create.findViewById(R.id.btn_create).performClick();
        return create;
    }

    @Test
    public void createdCollectionIsHostedAndOpens() {
        Activity create = create("Picnic", "In the park");
        // The create screen finishes once the request has gone through.
        assertTrue(waitFor(create::isFinishing, 10000));

        Store.Collection created = collection(c -> c.name.equals("Picnic"));
        assertEquals(server.store.testUser.id, created.ownerId);
        assertEquals("In the park", created.description);

        // After creating, the invite-guests screen comes next; "Not now" moves on to the new
        // collection's detail.
        Activity invite = host.run();
        assertTrue(invite instanceof SsInviteGuestsActivity);
        invite.findViewById(R.id.btn_not_now).performClick();
        Activity detail = host.run();
        assertTrue(detail instanceof SsCollectionDetailActivity);
        TextView title = detail.findViewById(R.id.collection_title);
        assertTrue(waitFor(() -> "Picnic".equals(title.getText().toString()), 10000));
    }

    @Test
    public void aCollectionOverTheLimitIsRefused() {
        synchronized (server.store) {
            // The test user now hosts "Mine" and the limit is 1, so a second collection is over
            // the limit.
            server.store.addCollection(server.store.testUser, "Mine", "");
            server.store.maxCollections = 1;
        }
        Activity create = create("Picnic", "");

        // The limit error must show; confirming it finishes the create screen, and no "Picnic" may
        // reach the store.
        assertTrue(waitFor(() -> Ui.shows(create, create.getString(R.string.str_error_ss_createlimit)), 10000));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        assertNull(collection(c -> c.name.equals("Picnic")));
    }

    @Test
    public void introductionPagesThroughToGetStarted() {
        Ui.menu(list, "Introduction");
        Activity intro = host.run();
        assertTrue(intro instanceof SsIntroductionActivity);
        Button back = intro.findViewById(R.id.btn_back);
        Button next = intro.findViewById(R.id.btn_next);
        // The first page hides its back button.
        assertEquals(View.INVISIBLE, back.getVisibility());
        next.performClick();
        // The first "next" shows the back button, the second reaches the last page where "next"
        // reads "Get started", and the third closes the introduction and returns to the list.
        assertTrue(waitFor(() -> back.getVisibility() == View.VISIBLE, 15000));
        next.performClick();
        assertTrue(waitFor(() -> "Get started".contentEquals(next.getText()), 15000));
        next.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(host.run() == list);
    }
}
