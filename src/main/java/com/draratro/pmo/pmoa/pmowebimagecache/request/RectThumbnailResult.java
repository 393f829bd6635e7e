/*
 * Reports the outcome of a RectThumbnailRequest: the request, a cache fetch status, a web response
 * status and the bitmap. The fields start at UNKNOWN and null, and the only constructor overwrites
 * all four, storing the bitmap parameter in image.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

public class RectThumbnailResult {

    public RectThumbnailRequest                 request  = null;
    public FetchFileResult.FetchStatus          result   = FetchFileResult.FetchStatus.UNKNOWN;
    public WebRequestManager.ResponseStatus     response = WebRequestManager.ResponseStatus.UNKNOWN;
    public Bitmap                               image    = null;

    public RectThumbnailResult (RectThumbnailRequest request, FetchFileResult.FetchStatus result, WebRequestManager.ResponseStatus response, Bitmap bitmap) {
        this.request  = request;
        this.result   = result;
        this.response = response;
        this.image    = bitmap;
    }
}
