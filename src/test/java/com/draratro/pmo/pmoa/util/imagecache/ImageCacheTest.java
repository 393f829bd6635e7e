/*
 * Checks ImageCache's disk layer: a thumbnail stays on disk after the memory cache is emptied, a
 * clean removes it, and a failed write leaves the key usable. awaitCacheTasks queues a flush
 * through ImageCacheTask and waits for its callback. The tests call it after getInstance, so the
 * cache's queued open has finished before the cache is used.
 */
package com.draratro.pmo.pmoa.util.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The app's shared image cache: thumbnails kept on disk beyond the memory cache, cleaned on sign-out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest extends StandInBase {

    /** Queues a flush behind the cache's other tasks (the open among them) and waits for it. */
    private static void awaitCacheTasks(ImageCache cache) {
        AtomicBoolean done = new AtomicBoolean();
        new ImageCacheTask(cache).startFlushCacheTask(() -> done.set(true));
        assertTrue(waitFor(done::get, 15000));
    }

    @Test
    public void thumbnailOnDiskOutlivesTheMemoryCache() throws Exception {
        ImageCache cache = ImageCache.getInstance();
        awaitCacheTasks(cache);
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // An opaque colour, so the pixel read back can be compared exactly.
        thumb.eraseColor(0xFF3366CC);

        cache.setBitmapToMemCache("thumb:1", thumb);
        cache.setBitmapToDiskCache("thumb:1", thumb);
        // The eviction is static, so it empties the memory cache for every instance and only the
        // disk copy is left.
        ImageCache.evictAllFromMemCache();

        assertNull(cache.getBitmapFromMemCache("thumb:1"));
        Bitmap fromDisk = cache.getBitmapFromDiskCache("thumb:1");
        assertEquals(40, fromDisk.getWidth());
        // Reads the centre pixel (20, 15) of the 40 x 30 bitmap.
        assertEquals(0xFF3366CC, fromDisk.getPixel(20, 15));

        // Signing out cleans the cache: the disk entry goes, and the next getInstance reopens it.
        new ImageCacheTask(cache).startCleanCacheTask(null);
        cache = ImageCache.getInstance();
        awaitCacheTasks(cache);
        assertNull(cache.getBitmapFromDiskCache("thumb:1"));
    }

    @Test
    public void aFailedDiskWriteLeavesTheEntryWritable() throws Exception {
        ImageCache cache = ImageCache.getInstance();
        awaitCacheTasks(cache);
        Bitmap released = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        released.recycle();
        try {
            // Writing a recycled bitmap must throw IllegalStateException; fail is reached only if
            // it does not.
            cache.setBitmapToDiskCache("thumb:2", released);
            fail("a recycled bitmap was written");
        } catch (IllegalStateException expected) {
        }

        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(0xFF3366CC);
        // The same key must still be writable and readable after the failed write.
        cache.setBitmapToDiskCache("thumb:2", thumb);
        assertEquals(0xFF3366CC, cache.getBitmapFromDiskCache("thumb:2").getPixel(20, 15));
    }
}
