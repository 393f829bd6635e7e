/*
 * Tests the collection info screen, reached through the detail screen's "Collection details" menu
 * entry, for a collection the test user hosts with one guest joined in setup. One test renames the
 * collection and removes the guest, and checks both the screen and the store. The other leaves and
 * comes back while a member reload is still open, and expects no error toast. openInfo gives both
 * tests the same route and checks the screen's type.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.sscollection.member.SsCollectionInfoActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class SsCollectionInfoTest extends StandInBase {

    private Store.Collection mine;
    private Store.User guest;

    @Before
    public void signedInHostingACollectionWithAGuest() throws Exception {
        signIn();
        synchronized (server.store) {
            mine = server.store.addCollection(server.store.testUser, "Mine", "Old words");
            guest = server.store.userByEmail("guest@example.com");
            // After this join, the members list holds exactly one guest row between its header and
            // footer.
            server.store.join(mine, guest, server.store.testUser.id);
        }
    }

    @Test
    public void hostRenamesAndExpelsAGuest() {
        Activity info = openInfo();
        ListView guests = info.findViewById(R.id.ss_info_list_view);
        // header + one guest + footer
        assertTrue(waitFor(() -> guests.getChildCount() == 3, 10000));
        settle();
        // Once loading has settled no toast may have been shown, which would otherwise be how a
        // load error surfaces.
        assertNull(ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.btn_edit_title).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_title)).setText("Renamed");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        TextView title = info.findViewById(R.id.txt_title);
        assertTrue(waitFor(() -> "Renamed".equals(title.getText().toString()), 10000));
        synchronized (server.store) {
            // The store must hold the new name as well, not only the label.
            assertEquals("Renamed", mine.name);
        }

        // Child 0 is the header, so child 1 is the guest's row.
        guests.getChildAt(1).findViewById(R.id.btn_remove_member).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // With the guest removed, only the header and footer remain: 2 children.
        assertTrue(waitFor(() -> guests.getChildCount() == 2, 10000));
        synchronized (server.store) {
            assertFalse(mine.participants.containsKey(guest.id));
        }
    }

    /**
     * Back on the screen while a refresh of the members is still on its way: no error, and the
     * guests come in when it arrives.
     */
    @Test
    public void resumingWhileTheMembersReloadShowsNoError() {
        Activity info = openInfo();
        ListView guests = info.findViewById(R.id.ss_info_list_view);
        // the refresh button is back (the screen's requests are done) before the store is held
        assertTrue(waitFor(() -> guests.getChildCount() == 3 && Ui.loaded(info), 10000));
        // Everything in this block runs while the test holds the store lock, so any server request
        // that needs that lock waits until the block ends.
        synchronized (server.store) {
            Ui.menu(info, "Refresh");
            // Opening the invite screen, finishing it and running the host again makes the info
            // screen resume while the refresh is still unanswered.
            info.findViewById(R.id.btn_invite_guests).performClick();
            host.run().finish();
            host.run();
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        // Once the lock is released the reload arrives and the guest row is back.
        assertTrue(waitFor(() -> guests.getChildCount() == 3, 10000));
    }

    private Activity openInfo() {
        Activity detail = CollectionScreens.openDetail(host, mine.id);
        Ui.menu(detail, "Collection details");
        Activity info = host.run();
        assertTrue(info instanceof SsCollectionInfoActivity);
        return info;
    }
}
