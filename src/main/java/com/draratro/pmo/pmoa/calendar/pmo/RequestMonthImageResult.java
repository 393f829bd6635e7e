/*
 * Result of a month image request. It carries the originating RequestMonthImage, so the caller can
 * match it by type and user data, along with the file fetch status, the web response status and
 * the bitmap, all set by the constructor.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

public class RequestMonthImageResult {

    public RequestMonthImage request = null;
    public FetchFileResult.FetchStatus result = FetchFileResult.FetchStatus.UNKNOWN;
    public WebRequestManager.ResponseStatus response = WebRequestManager.ResponseStatus.UNKNOWN;
    public Bitmap image = null;

    public RequestMonthImageResult(final RequestMonthImage request,
            final FetchFileResult.FetchStatus result,
            final WebRequestManager.ResponseStatus response,
            final Bitmap image) {
        this.request = request;
        this.result = result;
        this.response = response;
        this.image = image;
    }
}
