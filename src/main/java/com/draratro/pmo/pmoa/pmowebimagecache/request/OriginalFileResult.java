/*
 * Reports the outcome of an OriginalFileRequest: the request itself, a cache fetch status, a web
 * response status and the resulting File. The only constructor sets all four fields, so the
 * UNKNOWN and null starting values remain only if a caller passes them in.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

import java.io.File;

public class OriginalFileResult {

    public OriginalFileRequest                request  = null;
    public FetchFileResult.FetchStatus        result   = FetchFileResult.FetchStatus.UNKNOWN;
    public WebRequestManager.ResponseStatus   response = WebRequestManager.ResponseStatus.UNKNOWN;
    public File                               file   = null;

    public OriginalFileResult (OriginalFileRequest request, FetchFileResult.FetchStatus result, WebRequestManager.ResponseStatus response, File file) {
        this.request  = request;
        this.result   = result;
        this.response = response;
        this.file     = file;
    }
}
