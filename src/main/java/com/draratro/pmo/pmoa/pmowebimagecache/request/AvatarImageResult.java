/*
 * Pairs an AvatarImageRequest with the outcome of its fetch: a cache fetch status, a web response
 * status and the bitmap. The fields start at UNKNOWN and null, and the only constructor overwrites
 * all four with its arguments, storing the bitmap parameter in avatar.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

public class AvatarImageResult {

    public AvatarImageRequest                   request  = null;
    public FetchFileResult.FetchStatus          result   = FetchFileResult.FetchStatus.UNKNOWN;
    public WebRequestManager.ResponseStatus     response = WebRequestManager.ResponseStatus.UNKNOWN;
    public Bitmap                               avatar   = null;

    public AvatarImageResult (AvatarImageRequest request, FetchFileResult.FetchStatus result, WebRequestManager.ResponseStatus response, Bitmap bitmap) {
        this.request  = request;
        this.result   = result;
        this.response = response;
        this.avatar   = bitmap;
    }
}
