package com.draratro.pmo.pmoa.util.imagecache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of bitmaps whose size is counted in bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
