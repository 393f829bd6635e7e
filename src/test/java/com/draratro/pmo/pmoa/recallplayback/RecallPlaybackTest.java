/*
 * Drives the recall flow from start to finish. It adds two items dated a year back beside the
 * store's first item, launches the app to the dashboard and waits for the recall caption. It then
 * taps the recall into the playback screen and a grid picture into the content viewer. The
 * pictures helper walks the view tree recursively to collect the grid's loaded thumbnails. The
 * test then checks the content list the application hands to the viewer.
 */
package com.draratro.pmo.pmoa.recallplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

import server.Store;

/** Recall playback: the dashboard's recall as a grid of pictures, each opening the viewer. */
public class RecallPlaybackTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        // Starting as a returning user is what lets the launch below land on the dashboard, which
        // the test asserts.
        returningUser();
    }

    /** The grid's pictures that show a thumbnail. */
    private static List<ImageView> pictures(View view) {
        List<ImageView> out = new ArrayList<>();
        // An ImageView counts only when its tag is a String (later compared with the item id) and
        // its drawable is a BitmapDrawable, so pictures still showing some other drawable are
        // skipped.
        if (view instanceof ImageView && view.getTag() instanceof String
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            out.add((ImageView) view);
        }
        // The walk is depth-first, so the list follows the order children appear in the tree; a
        // view that is not a ViewGroup adds nothing further.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(pictures(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void dashboardsRecallOpensAsAGridAndItsPictureInTheViewer() {
        // The recall of a library with two more pictures from a year ago (taken within seconds of the seed's,
        // so all three fall on the same day whatever the hour): three in all.
        Store.Item seed = server.store.items.values().iterator().next();
        // 365 days times 86,400,000 ms a day is 31,536,000,000, beyond int range; the long literal
        // makes the whole product long.
        long yearAgo = System.currentTimeMillis() - 365 * 86400000L;
        synchronized (server.store) {
            // Both extra items reuse the seed's bytes, so every picture in the recall decodes from
            // the same image data.
            server.store.addItem(server.store.testUser, "more1.jpg", seed.bytes, new java.util.Date(yearAgo - 1000L));
            server.store.addItem(server.store.testUser, "more2.jpg", seed.bytes, new java.util.Date(yearAgo - 2000L));
        }
        host.launch();
        Activity dashboard = host.run();
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        // passUntil is given up to 15000 ms for the dashboard's recall caption to appear.
        assertTrue(passUntil(() -> Ui.texts(dashboard.findViewById(R.id.dashboard_recall)).contains("1 year(s) ago today"), 15000));

        dashboard.findViewById(R.id.dashboard_recall_image_fore).performClick();
        Activity playback = host.run();
        assertTrue(String.valueOf(playback), playback instanceof RecallPlaybackActivity);
        assertTrue(Ui.texts(playback.getWindow().getDecorView()).contains("1 year(s) ago today"));
        ViewGroup grid = playback.findViewById(R.id.recallPlayback_listView);
        // Three thumbnails: the seed plus the two items added above.
        assertTrue(passUntil(() -> pictures(grid).size() == 3, 15000));

        // Index 1 picks a picture that is not the first, so the check below shows the start index
        // follows the tapped item rather than defaulting to zero.
        ImageView picture = pictures(grid).get(1);
        picture.performClick();
        // peekNextStartedActivity leaves the intent queued, so host.run() below can still bring up
        // the viewer.
        assertEquals(ContentViewerActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        ContentListDto handed = PmoApplication.getPmoApplication().getContentList();
        assertEquals(5, handed.mListType);
        // The handed list's entry at mStartIndex must carry the tapped picture's tag as its id.
        assertEquals(picture.getTag(), handed.mList.get(handed.mStartIndex).mId);
        assertTrue(host.run() instanceof ContentViewerActivity);
    }
}
