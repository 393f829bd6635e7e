/*
 * Pairs a request with one of the LocalImageFetcher STATUS_ constants and a bitmap. From
 * getRequestStatus the bitmap is a placeholder unless the status is SUCCEEDED, and a FAILED fetch
 * callback carries null, so read status before using the bitmap.
 */
package com.draratro.pmo.pmoa.localgallery.imagefetcher;

import android.graphics.Bitmap;

public class ThumbnailImageResult {

    public ThumbnailImageRequest    request = null;
    public int                      status = LocalImageFetcher.STATUS_UNKNOWN;
    public Bitmap                   thumbnail = null;

    public ThumbnailImageResult(ThumbnailImageRequest request, int status, Bitmap thumbnail) {
        this.request = request;
        this.status = status;
        this.thumbnail = thumbnail;
    }

}
