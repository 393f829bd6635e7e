/*
 * Opens a video item in the player and checks that its VideoView is given the server's streaming
 * address. It also checks that, once the media is prepared, playback starts and the thumbnail and
 * loading spinner are hidden. Robolectric's VideoView does no real playback, so the test calls the
 * prepared listener itself.
 */
package com.draratro.pmo.pmoa.contentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.contentviewer.video.VideoViewerActivity;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

public class VideoViewerActivityTest extends AlbumsTestBase {

    @Test
    public void videoPlaysFromItsStreamingUrl() {
        Store.Item video;
        synchronized (server.store) {
            video = server.store.addItem(server.store.testUser, "clip.mp4", new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'}, new Date());
        }
        VideoViewerActivity player = play(video, VideoViewerActivity.class);
        VideoView videoView = (VideoView) player.findViewById(R.id.video_viewer_main);
        ShadowVideoView shadow = shadowOf(videoView);
        assertTrue(waitFor(() -> shadow.getVideoURIString() != null, 10000));
        // The URI is set asynchronously, so it is polled first; its path must begin with the media
        // path for this item's id.
        assertTrue(shadow.getVideoURIString().startsWith(server.baseUrl() + "/media/" + video.id + "/"));

        // The media player is ready: the thumbnail and spinner give way and playback starts.
        shadow.getOnPreparedListener().onPrepared(null);
        // Idling the main looper for a second lets the UI work posted after onPrepared run before
        // the states are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.video_viewer_thumbnail).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.video_viewer_loading).getVisibility());
    }
}
