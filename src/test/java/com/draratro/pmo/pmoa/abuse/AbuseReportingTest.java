/*
 * Robolectric tests that report a friend's album against the test server. Each test signs in,
 * opens the friend album information screen for the album named Trip, and follows its report link
 * to AbuseReportingActivity. The tests then check the toast, that the screen finishes, and what
 * server.store recorded.
 */
package com.draratro.pmo.pmoa.abuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draratro.pmo.pmoa.album.AlbumDto;
import com.draratro.pmo.pmoa.album.FriendsAlbumInfoActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.Map;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Reporting a friend's album from its information screen. */
public class AbuseReportingTest extends StandInBase {

    private Store.Album trip;

    /**
     * Runs before each test, so every test starts signed in and with trip set.
     */
    @Before
    public void signedIn() throws Exception {
        signIn();
        trip = albumNamed("Trip");
    }

    /** The friend's album information screen, as the album screen opens it, then its report link. */
    private Activity openReport() {
        AlbumDto album = new AlbumDto();
        album.mId = trip.id;
        album.mOwnerId = trip.ownerId;
        album.mTitle = trip.name;
        // The album goes in the same intent extra the album screen uses, and the click on the
        // report link starts the report screen.
        host.open(new Intent(app, FriendsAlbumInfoActivity.class)
                .putExtra("INTENT_KEY_ALBUM_DTO_FROM_ALBUM_ONE_TO_FRIEND_ALBUM_INFO", album))
                .findViewById(R.id.fc_abuse_reporting_txt).performClick();
        // host.run() should return the activity that the click started; the class assertion fails
        // the test otherwise.
        Activity report = host.run();
        assertEquals(AbuseReportingActivity.class, report.getClass());
        return report;
    }

    @Test
    public void reportReachesTheServer() {
        Activity report = openReport();
        View send = report.findViewById(R.id.abuse_submission);
        EditText details = report.findViewById(R.id.edittext_abuse_hate);
        // Until a reason box is ticked, sending stays disabled. Ticking the hate box both shows
        // its details field and enables the send button.
        assertFalse(send.isEnabled());
        assertEquals(View.GONE, details.getVisibility());

        ((CheckBox) report.findViewById(R.id.checkbox_abuse_hate)).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(send.isEnabled());
        details.setText("insulting captions");
        send.performClick();

        // The screen finishing is the sign that the reply came back; 15000 ms allows for the round
        // trip.
        assertTrue(waitFor(report::isFinishing, 15000));
        assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
        // Holds the store's lock while reading, so this read is ordered with any writer that locks
        // the same object.
        synchronized (server.store) {
            assertEquals(1, server.store.abuseReports.size());
            Map<String, String> sent = server.store.abuseReports.get(0);
            assertEquals(trip.id, sent.get("albumId"));
            // The text is matched as any value, so the test does not depend on the key it was sent
            // under.
            assertTrue(sent.toString(), sent.containsValue("insulting captions"));
        }
    }

    @Test
    public void serverErrorIsReportedAndTheScreenCloses() {
        Activity report = openReport();
        ((CheckBox) report.findViewById(R.id.checkbox_abuse_other)).performClick();
        // Set before the click, so the report request itself is the one that fails with status
        // 500.
        server.failNext("/api/3.0/application/pmo/abuse", 500, 4);
        report.findViewById(R.id.abuse_submission).performClick();

        assertTrue(waitFor(report::isFinishing, 10000));
        assertEquals("An error occurred. Please try again later.", ShadowToast.getTextOfLatestToast());
        // The screen closes on failure too, so the empty store is what tells this case apart from
        // a success.
        assertTrue(server.store.abuseReports.isEmpty());
    }
}
