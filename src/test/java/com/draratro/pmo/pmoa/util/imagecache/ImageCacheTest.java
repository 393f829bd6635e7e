package com.draratro.pmo.pmoa.util.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The app's shared image cache: a memory cache sized in bytes over a disk cache. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest extends StandInBase {

    /** Queues a flush behind the cache's other tasks (the open among them) and waits for it. */
    private static void awaitCacheTasks(ImageCache cache) {
        AtomicBoolean done = new AtomicBoolean();
        new ImageCacheTask(cache).startFlushCacheTask(() -> done.set(true));
        assertTrue(waitFor(done::get, 5000));
    }

    @Test
    public void thumbnailOnDiskOutlivesTheMemoryCache() throws Exception {
        ImageCache cache = ImageCache.getInstance();
        awaitCacheTasks(cache);
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(0xFF3366CC);

        cache.setBitmapToMemCache("thumb:1", thumb);
        cache.setBitmapToDiskCache("thumb:1", thumb);
        ImageCache.evictAllFromMemCache();

        assertNull(cache.getBitmapFromMemCache("thumb:1"));
        Bitmap fromDisk = cache.getBitmapFromDiskCache("thumb:1");
        assertEquals(40, fromDisk.getWidth());
        assertEquals(0xFF3366CC, fromDisk.getPixel(20, 15));

        // Signing out cleans the cache: the disk entry goes, and the next getInstance reopens it.
        new ImageCacheTask(cache).startCleanCacheTask(null);
        cache = ImageCache.getInstance();
        awaitCacheTasks(cache);
        assertNull(cache.getBitmapFromDiskCache("thumb:1"));
    }

    @Test
    public void memoryCacheDropsTheLeastRecentlyUsedOverItsByteBudget() throws Exception {
        ImageCache cache = ImageCache.getInstance();
        ImageCache.evictAllFromMemCache();
        // The budget is 40% of the app's heap class; each of these takes a third of it.
        int heapBytes = com.draratro.pmo.pmoa.util.DeviceUtil.getMaxHeapMegaBytes(
                org.robolectric.RuntimeEnvironment.getApplication()) * 1024 * 1024;
        int side = (int) Math.sqrt(heapBytes * 40L / 100 / 3 / 4);
        Bitmap a = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Bitmap d = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

        cache.setBitmapToMemCache("a", a);
        cache.setBitmapToMemCache("b", b);
        cache.setBitmapToMemCache("c", c);
        cache.getBitmapFromMemCache("a");
        cache.setBitmapToMemCache("d", d);

        assertNotNull(cache.getBitmapFromMemCache("a"));
        assertNull(cache.getBitmapFromMemCache("b"));
        assertNotNull(cache.getBitmapFromMemCache("d"));
        ImageCache.evictAllFromMemCache();
    }
}
