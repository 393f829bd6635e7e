/*
 * Exercises the ways of adding sharing members on the common edit screen. shareScreen and howToAdd
 * walk from an album's "Share by e-mail" menu to the choice of source. Each test takes one source,
 * answering the permission request and the contacts pick through the host. It then checks the
 * server's recipients, the list screen's result intent, or the toast shown when there is nothing
 * to pick. The list test launches the recently used list directly with its extras, so it needs no
 * album on the server.
 */
package com.draratro.pmo.pmoa.common;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static com.draratro.pmo.pmoa.testsupport.Ui.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.testsupport.ContactsProvider;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Adding sharing members on the common edit screen: typed, from contacts, from recently used. */
public class RecipientsTest extends AlbumsTestBase {

    /** The share screen of one of the user's albums, opened from the album's menu. */
    private Activity shareScreen(String albumName) {
        menu(openAlbum(1, albumName), "Share by e-mail");
        return await(CommonEditActivity.class);
    }

    /**
     * Clicks the add-member button and runs one host step; the new top must be the choice screen,
     * returned so callers can tap a source on it.
     */
    private Activity howToAdd(Activity share) {
        share.findViewById(R.id.commonEdit_addRecipient).performClick();
        Activity how = host.run();
        assertEquals(SelectMailAddressFromActivity.class, how.getClass());
        return how;
    }

    @Test
    public void contactsAddressIsAdded() {
        Store.Album holidays = addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        long bob = ContactsProvider.add("bob@example.com");
        // Denying the permission up front makes the app request it, and that request is the step
        // answered below.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity share = shareScreen("Holidays");

        tapRow(howToAdd(share), share.getString(R.string.str_action_general_selectfromcontacts));
        // The system asks for the contacts permission; the user allows it.
        host.run();
        host.answerPermission(Manifest.permission.READ_CONTACTS, true);
        // After the grant the share screen is back on top, and the contacts pick intent is the
        // last entry in host.external.
        assertEquals(share, host.run());

        // The contacts app opens; the user picks Bob.
        Intent pick = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the contact's Uri built from the id that ContactsProvider returned,
        // so the app reads the address from that contact's row.
        host.answer(Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(bob))));
        assertTrue(shows(share, "bob@example.com"));

        // The right button saves, and the server records the member in the background, hence the
        // poll on the album's recipients.
        share.findViewById(R.id.commonEdit_rightBtn).performClick();
        host.run();
        assertTrue(waitFor(() -> holidays.recipients.containsKey("bob@example.com"), 10000));
    }

    @Test
    public void recentlyUsedAddressCheckedBeforeAPauseIsReturned() {
        // The list of recently used addresses as the share screen opens it.
        Activity recent = host.open(new Intent(app, CommonListActivity.class)
                .putExtra("INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL", app.getString(R.string.str_btn_add))
                .putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS", new String[] {"alice@example.com", "bob@example.com"})
                .putExtra("IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE", true));
        // Tapping checks this row; the pause and resume that follow must not lose the check.
        tapRow(recent, "bob@example.com");
        // The user looks at another app for a moment and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recent);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recent);
        recent.findViewById(R.id.commonList_btnOk).performClick();

        // The result must be RESULT_OK and hold only the checked address, as an array under the
        // list's selected-labels key.
        assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
        assertArrayEquals(new String[] {"bob@example.com"}, shadowOf(recent).getResultIntent()
                .getStringArrayExtra(CommonListActivity.INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS));
    }

    @Test
    public void noRecentlyUsedAddressesSendsTheUserBackToTheChoice() {
        addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity share = shareScreen("Holidays");
        // No address has been used before in this test, so the recently used list has nothing to
        // offer.
        tapRow(howToAdd(share), share.getString(R.string.str_action_general_selectfromrecentlyused));

        // Instead of opening an empty list, the app returns to the choice screen and shows a
        // toast.
        Activity how = host.run();
        assertEquals(SelectMailAddressFromActivity.class, how.getClass());
        assertEquals("There are no recently used addresses.", ShadowToast.getTextOfLatestToast());
    }
}
