/*
 * Reports a sound file fetch: the request, the cache fetch status and the resulting File. Unlike
 * the image and original-data results, it has no web response status.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;

import java.io.File;

public class SoundFileResult {

    public SoundFileRequest             request  = null;
    public FetchFileResult.FetchStatus  result   = FetchFileResult.FetchStatus.UNKNOWN;
    public File                         file     = null;

    public SoundFileResult(SoundFileRequest request, FetchFileResult.FetchStatus result, File file) {
        this.request = request;
        this.result  = result;
        this.file    = file;
    }
}
