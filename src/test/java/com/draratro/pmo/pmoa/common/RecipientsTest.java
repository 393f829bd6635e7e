package com.draratro.pmo.pmoa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.album.AlbumOneActivity;
import com.draratro.pmo.pmoa.album.AlbumsTestBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Adding sharing members on the common edit screen: typed, from contacts, from recently used. */
public class RecipientsTest extends AlbumsTestBase {

    @Before
    public void contacts() {
        ContactsProvider.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    /** The share screen of one of the user's albums, opened from the album's menu. */
    private Activity shareScreen(String albumName) {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class)
                .putExtra("INTENT_KEY_START_FROM_ID", 8)
                .putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists)
                .putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1)
                .putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
        Activity albums = open(list);
        assertTrue(waitFor(() -> shows(albums, albumName), 10000));
        android.view.View row = (android.view.View) text(albums, albumName).getParent();
        while (row.findViewById(R.id.albumList_item_cover) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.albumList_item_cover).performClick();
        Activity album = host.run();
        assertEquals(AlbumOneActivity.class, album.getClass());
        tapMenu(album, "Share by e-mail");
        return await(CommonEditActivity.class);
    }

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
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity share = shareScreen("Holidays");

        tapRow(howToAdd(share), share.getString(R.string.str_action_general_selectfromcontacts));
        // The system asks for the contacts permission; the user allows it.
        host.run();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        host.answer(Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.READ_CONTACTS })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
        assertEquals(share, host.run());

        // The contacts app opens; the user picks Bob.
        Intent pick = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(bob))));
        assertTrue(shows(share, "bob@example.com"));

        share.findViewById(R.id.commonEdit_rightBtn).performClick();
        host.run();
        assertTrue(waitFor(() -> holidays.recipients.containsKey("bob@example.com"), 10000));
    }

    @Test
    public void noRecentlyUsedAddressesSendsTheUserBackToTheChoice() {
        addAlbum(server.store.testUser, "Holidays", itemsOf(server.store.testUser).get(0));
        Activity share = shareScreen("Holidays");
        tapRow(howToAdd(share), share.getString(R.string.str_action_general_selectfromrecentlyused));

        Activity how = host.run();
        assertEquals(SelectMailAddressFromActivity.class, how.getClass());
        assertEquals("There are no recently used addresses.", ShadowToast.getTextOfLatestToast());
    }
}
