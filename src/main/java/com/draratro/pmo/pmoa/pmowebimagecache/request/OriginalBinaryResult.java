/*
 * Reports the outcome of an OriginalBinaryRequest: the request itself, a cache fetch status, a web
 * response status and the raw bytes. The only constructor sets all four fields, so the UNKNOWN and
 * null starting values remain only if a caller passes them in.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

public class OriginalBinaryResult {

    public OriginalBinaryRequest                request  = null;
    public FetchFileResult.FetchStatus          result   = FetchFileResult.FetchStatus.UNKNOWN;
    public WebRequestManager.ResponseStatus     response = WebRequestManager.ResponseStatus.UNKNOWN;
    public byte[]                               binary   = null;

    public OriginalBinaryResult (OriginalBinaryRequest request, FetchFileResult.FetchStatus result, WebRequestManager.ResponseStatus response, byte[] binary) {
        this.request  = request;
        this.result   = result;
        this.response = response;
        this.binary   = binary;
    }
}
