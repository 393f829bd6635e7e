/*
 * Describes one thumbnail fetch: the content item, the target size in pixels and an opaque
 * userData object. The constructor's w and h are stored as dstWidth and dstHeight.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.content.ContentDto;

public class RectThumbnailRequest {

    public ContentDto content   = null;
    public int        dstWidth  = 0;
    public int        dstHeight = 0;
    public Object     userData  = null;

    public RectThumbnailRequest(ContentDto content, int w, int h, Object userData) {
        this.content  = content;
        this.dstWidth = w;
        this.dstHeight= h;
        this.userData = userData;
    }
}
