/*
 * Tests the two ways of inviting guests to a collection the test user hosts. The invite-guests
 * screen, opened from the detail menu, must get one invitation issued in the store and then show
 * its error panel with a retry button. The e-mail invite screen is started directly with the
 * collection id, then takes an address through a dialog, sends it, and the store records it.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.pmo.pmoa.sscollection.member.SsInviteByEmailActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsInviteGuestsActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class SsInviteTest extends StandInBase {

    private Store.Collection mine;

    @Before
    public void signedInWithACollection() throws Exception {
        signIn();
        mine = server.store.addCollection(server.store.testUser, "Mine", "");
    }

    /**
     * The server hands out the invitation URL, but the app can't keep it (CipherUtil's scrambled
     * algorithm): the invite screen shows its error with a retry.
     */
    @Test
    public void inviteGuestsAsksForTheInvitationUrl() {
        Activity detail = CollectionScreens.openDetail(host, mine.id);
        Ui.menu(detail, "Invite guests");
        Activity invite = host.run();
        assertTrue(invite instanceof SsInviteGuestsActivity);
        View error = invite.findViewById(R.id.ss_invite_error);
        // The error panel shows after the request has been made, so the store holds exactly one
        // invitation for the collection.
        assertTrue(waitFor(error::isShown, 10000));
        synchronized (server.store) {
            assertEquals(1, mine.invitations.size());
        }
        // The message shown is the general "try again later" text, and its retry button is
        // visible.
        assertEquals(invite.getString(R.string.str_error_general_tryagainlater),
                ((TextView) invite.findViewById(R.id.ss_invite_error_message)).getText().toString());
        assertTrue(invite.findViewById(R.id.ss_invite_error_retry_btn).isShown());
    }

    @Test
    public void inviteByEmailSendsTheAddress() {
        Activity email = startEmail();
        // Opens the address dialog, types an address into it and confirms it before Send is
        // tapped.
        email.findViewById(R.id.ss_invite_mail_enter_address).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_address)).setText("bob@example.com");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        email.findViewById(R.id.btn_send).performClick();
        // Sending finishes the screen and shows a toast confirming the invitation.
        assertTrue(waitFor(email::isFinishing, 10000));
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            // The recorded addresses are compared by their string form, which must hold exactly
            // the one address sent.
            assertEquals("[bob@example.com]", mine.invitedEmails.toString());
        }
    }

    /** The e-mail screen as the invite screen starts it for the collection. */
    private Activity startEmail() {
        // The collection id goes in under its full key, so the screen works on this collection.
        return host.open(new Intent(app, SsInviteByEmailActivity.class)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mine.id));
    }
}
