package com.draratro.pmo.pmoa.contentviewer.gif;

import com.draratro.pmo.pmoa.content.ContentDto;

/**
 * One frame of one GIF. content, frameIndex, imageWidth and imageHeight make the cache key;
 * decodeWidth and decodeHeight only size the bitmap restored from the frame file. frameIndex is
 * changed in place by GifView when it prefetches the following frames.
 */
class GifFrameImageRequest {

    public ContentDto content     = null;
    public int        frameIndex  = 0;
    public int        imageWidth  = 0;
    public int        imageHeight = 0;
    public int        decodeWidth  = 0;
    public int        decodeHeight = 0;
    public Object     userData    = null;

    public GifFrameImageRequest(ContentDto content, int frameIndex, int imageWidth, int imageHeight, int decodeWidth, int decodeHeight, Object userData) {
        this.content      = content;
        this.frameIndex   = frameIndex;
        this.imageWidth   = imageWidth;
        this.imageHeight  = imageHeight;
        this.decodeWidth  = decodeWidth;
        this.decodeHeight = decodeHeight;
        this.userData     = userData;
    }
}
