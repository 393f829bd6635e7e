/*
 * Mutable holder for the outcome of one fetch: a fetch status, the server's response status and
 * the downloaded bytes.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;

public class FetchFileResult {

    public FetchStatus fetchStatus;
    public ResponseStatus responseStatus;
    public byte[] binary;

    public enum FetchStatus {
        UNKNOWN,
        SUCCEEDED,
        FAILED,
        CANCELED,
        LOADING,
        PENDING,
        NOT_CACHED,
        FILE_NOT_FOUND,
        IO_ERROR
    }

    /**
     * Both statuses start as UNKNOWN and there are no bytes yet. A fetcher overwrites only the
     * fields its outcome decides.
     */
    public FetchFileResult() {
        super();
        fetchStatus = FetchStatus.UNKNOWN;
        responseStatus = ResponseStatus.UNKNOWN;
        binary = null;
    }
}
