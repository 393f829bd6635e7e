package com.draratro.pmo.pmoa.contentviewer.gif;

import android.graphics.Bitmap;

/**
 * Holds the request, one of the GifImageCache.STATUS_* values and the frame bitmap (null unless
 * the status is STATUS_SUCCEEDED).
 */
class GifFrameImageResult {

    public GifFrameImageRequest request = null;
    public int                  status  = GifImageCache.STATUS_UNKNOWN;
    public Bitmap               image   = null;

    public GifFrameImageResult(GifFrameImageRequest request, int status, Bitmap image) {
        this.request = request;
        this.status  = status;
        this.image   = image;
    }
}
