/*
 * Serializable record of a decoded GIF's pixel size and per-frame delays, kept on disk so a later
 * decode of the same content version can skip decoding.
 */
package com.draratro.pmo.pmoa.contentviewer.gif;

import java.io.Serializable;
import java.util.ArrayList;

class GifInfoCache implements Serializable {

    private static final long serialVersionUID = 1L;

    public int mImageWidth = 0;
    public int mImageHeight = 0;
    public ArrayList<Integer> mGifDelays = null;


    public GifInfoCache(int imageWidth, int imageHeight, ArrayList<Integer> gifDelays) {
        mImageWidth  = imageWidth;
        mImageHeight = imageHeight;
        mGifDelays   = gifDelays;
    }

}
