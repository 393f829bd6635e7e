/*
 * Checks that the image cache's avatar path gives back one shared placeholder bitmap while fetches
 * are pending, and another shared one once they have failed. Setup signs in, builds a settings
 * activity to act as the cache's context, and starts the cache. Teardown stops it, so each test
 * runs between start and stop. The test reads two user ids from the server store, requests both
 * avatars, waits for both callbacks, then requests both again.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.Store;

/** Avatars through the app's image cache: the round placeholders come back from its memory cache. */
public class PmoWebImageCacheTest extends StandInBase {

    private Store store;
    private PmoWebImageCache cache;

    @Before
    public void signedInScreen() throws Exception {
        store = server.store;
        signIn();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).get();
        // The activity is only built, not created or resumed; the cache just needs it as a
        // context.
        cache = new PmoWebImageCache(screen);
        cache.start();
    }

    @After
    public void stop() {
        cache.stop();
    }

    @Test
    public void circlePlaceholdersShowAgainFromTheCache() {
        String alice, bob;
        // The lookups run under the store's monitor, the same lock the other tests take around
        // store reads.
        synchronized (store) {
            alice = store.userByEmail("alice@example.com").id;
            bob = store.userByEmail("bob@example.com").id;
        }
        // Both requests carry the same arguments apart from the user id, so the assertSame checks
        // below show that the returned bitmap does not depend on which user is asked for.
        AvatarImageRequest aliceAvatar = new AvatarImageRequest(alice, 64, null, true, null);
        AvatarImageRequest bobAvatar = new AvatarImageRequest(bob, 64, null, true, null);
        List<AvatarImageResult> fetched = new ArrayList<>();

        // neither has an avatar: both rows show the round loading placeholder, then the broken one
        Bitmap loading = cache.requestAvatarImageIfNotCached(aliceAvatar, fetched::add);
        assertNotNull(loading);
        // assertSame, not assertEquals: the second user must get the very same Bitmap instance, so
        // it came from the memory cache rather than being made anew.
        assertSame(loading, cache.requestAvatarImageIfNotCached(bobAvatar, fetched::add));
        // Both callbacks must arrive before the second round. Only the first result is checked for
        // FAILED, since neither user has an avatar.
        assertTrue(waitFor(() -> fetched.size() == 2, 20000));
        assertEquals(FetchStatus.FAILED, fetched.get(0).result);

        // After the failures, a new request for the same avatar returns a bitmap again at once,
        // and the two users again share one instance.
        Bitmap broken = cache.requestAvatarImageIfNotCached(aliceAvatar, fetched::add);
        assertNotNull(broken);
        assertSame(broken, cache.requestAvatarImageIfNotCached(bobAvatar, fetched::add));
    }
}
