/*
 * Checks that a slideshow started from the content viewer advances on its own, and that leaving it
 * puts the viewer on the slide it reached. watch drives the app's clock in quarter-second steps so
 * that timers and fetches run in order.
 */
package com.draratro.pmo.pmoa.contentviewer;

import static com.draratro.pmo.pmoa.testsupport.Ui.menu;
import static com.draratro.pmo.pmoa.testsupport.Ui.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.contentviewer.slideshow.SlideShowActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class SlideShowActivityTest extends AlbumsTestBase {

    /** Lets the slideshow run for this long on its clock, the app's fetches completing at each step. */
    private void watch(int seconds) {
        // Four steps per second: 20 seconds gives 80 steps of 250 ms.
        for (int i = 0; i < seconds * 4; i++) {
            passTime(Duration.ofMillis(250));
        }
    }

    @Test
    public void slideshowMovesOnAndTheViewerFollows() {
        List<Store.Item> mine = itemsOf(server.store.testUser);
        addAlbum(server.store.testUser, "Holidays", mine.toArray(new Store.Item[0]));
        Activity album = openAlbum(1, "Holidays");
        tapItem(album, mine.get(0).id);
        ContentViewerActivity viewer = await(ContentViewerActivity.class);
        assertTrue(waitFor(() -> shows(viewer, mine.get(0).fileName), 10000));

        menu(viewer, "Slideshow");
        SlideShowActivity show = await(SlideShowActivity.class);
        watch(20);
        // Tapping the foreground image ends the show; the viewer's pager must then be past item 0,
        // the one it opened on.
        show.findViewById(R.id.content_slideshow_image_fore).performClick();

        assertEquals(viewer, host.run());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewpager);
        assertTrue(pager.getCurrentItem() > 0);
    }
}
