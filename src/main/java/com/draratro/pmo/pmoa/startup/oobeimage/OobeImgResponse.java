/*
 * Pairs a cache status from OobeImgCache with the bitmap it describes, both held in public fields.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.graphics.Bitmap;

public class OobeImgResponse {

    public OobeImgCache.CacheStatus status;

    public Bitmap oobeImage;

    public OobeImgResponse(OobeImgCache.CacheStatus status, Bitmap image) {
        this.status = status;
        this.oobeImage = image;
    }
}
